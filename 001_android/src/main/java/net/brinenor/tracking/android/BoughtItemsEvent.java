/*
 * Records a purchase event of type 105 that adds an order id and four prices to the itemized base
 * event. buildQuery starts from the parent's query and then appends the purchase fields, so item
 * and common fields come before the order and price parameters.
 */
package net.brinenor.tracking.android;

final class BoughtItemsEvent extends ItemizedEvent {
    private static final int TYPE = 105;
    private final String order;
    private final double amountPrice;    
    private final double discountPrice;    
    private final double shippingPrice;    
    private final double taxPrice;

    BoughtItemsEvent(String configId, String appVersion, String referrer, String order, double amountPrice, double discountPrice, double shippingPrice, double taxPrice, Item... items) {
        super(BoughtItemsEvent.TYPE, configId, appVersion, referrer, items);
        this.order = order;
        this.amountPrice = amountPrice;
        this.discountPrice = discountPrice;
        this.shippingPrice = shippingPrice;
        this.taxPrice = taxPrice;
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder();

        sb.append("[Bought items] ").append(super.toString());
        sb.append(", {");
        sb.append("order: ").append(this.order).append(", ");
        sb.append("amountPrice: ").append(this.amountPrice).append(", ");
        sb.append("discountPrice: ").append(this.discountPrice).append(", ");
        sb.append("shippingPrice: ").append(this.shippingPrice).append(", ");
        sb.append("taxPrice: ").append(this.taxPrice);
        sb.append("}");

        return sb.toString();
    }

    @Override
    protected final String buildQuery() {
        return new QueryBuilder(super.buildQuery())
                .addIfNotEmpty("_eo", this.order)
                .addDouble("_ez", this.amountPrice)
                .addDouble("_ed", this.discountPrice)
                .addDouble("_ef", this.shippingPrice)
                .addDouble("_et", this.taxPrice)
                .toQueryString();
    }
}
