/*
 * Event that carries items: its query is the base query plus one _item parameter per item, built
 * from that item's encode() output, and toString appends each item after the base text, separated
 * by commas.
 */
package net.brinenor.tracking.android;

// Itemを持つイベント
class ItemizedEvent extends BaseEvent {
	private final Item[] items;
	
	ItemizedEvent(int type, String configId,
			String appVersion, String referrer, Item[] items) {
		super(type, configId, appVersion, referrer);
		this.items = items;
	}
	
	@Override
	public String toString() {
		StringBuilder s = new StringBuilder(super.toString());
		for (Item item : items) {
			s.append(", ");
			s.append(item);
		}
		return s.toString();
	}

	@Override
	protected String buildQuery() {
		QueryBuilder builder = new QueryBuilder(super.buildQuery());
		for (Item item : items) {
			builder.addIfNotEmpty("_item", item.encode());
		}
		return builder.toQueryString();
	}
}
