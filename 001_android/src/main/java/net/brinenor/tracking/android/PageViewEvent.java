/*
 * Records a page view event of type 13 that carries a URL scheme, appended as the _sc parameter
 * after the base event's query.
 */
package net.brinenor.tracking.android;

final class PageViewEvent extends BaseEvent {
    private static final int TYPE = 13;
    private final String urlScheme;

    PageViewEvent(String configId, String appVersion, String referrer, String urlScheme) {
        super(PageViewEvent.TYPE, configId, appVersion, referrer);
        this.urlScheme = urlScheme;
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder();

        sb.append("[Page View] ").append(super.toString());
        sb.append(", {");
        sb.append("urlScheme: ").append(this.urlScheme);
        sb.append("}");

        return sb.toString();
    }

    @Override
    protected final String buildQuery() {
        return new QueryBuilder(super.buildQuery())
            .addIfNotEmpty("_sc", this.urlScheme)
            .toQueryString();
    }
}
