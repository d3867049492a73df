/*
 * Records an item search event of type 106 that carries a keyword, appended as the _ek parameter
 * after the base event's query.
 */
package net.brinenor.tracking.android;

final class SearchItemEvent extends BaseEvent {
    private static final int TYPE = 106;
    private final String keyword;

    SearchItemEvent(String configId, String appVersion, String referrer, String keyword) {
        super(SearchItemEvent.TYPE, configId, appVersion, referrer);
        // A null keyword becomes "", and because buildQuery uses addIfNotNull, _ek is always sent,
        // e.g. "_ek=" when there is no keyword.
        if (keyword != null) {
            this.keyword = keyword;
        } else {
            this.keyword = "";
        }
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder();

        sb.append("[Search item] ").append(super.toString());
        sb.append(", {");
        sb.append("keyword: ").append(this.keyword);
        sb.append("}");

        return sb.toString();
    }

    @Override
    protected final String buildQuery() {
        return new QueryBuilder(super.buildQuery())
            .addIfNotNull("_ek", this.keyword)
            .toQueryString();
    }
}
