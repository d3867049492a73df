/*
 * Records an app close event of type 12 that carries a duration, appended as the _q parameter
 * after the base event's query.
 */
package net.brinenor.tracking.android;

final class ClosedApplicationEvent extends BaseEvent {
    private static final int TYPE = 12;
    private final long duration;

    ClosedApplicationEvent(String configId, String appVersion, String referrer, long duration) {
        super(ClosedApplicationEvent.TYPE, configId, appVersion, referrer);
        this.duration = duration;
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder();

        sb.append("[Closed application] ").append(super.toString());
        sb.append(", {");
        sb.append("duration: ").append(this.duration);
        sb.append("}");

        return sb.toString();
    }

    @Override
    protected final String buildQuery() {
        return new QueryBuilder(super.buildQuery())
            .addLong("_q", this.duration)
            .toQueryString();
    }
}
