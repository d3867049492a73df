package net.brinenor.tracking.android;

// Itemを持つイベント
class ItemizedEvent extends BaseEvent {
	private final Item[] items;
	
	ItemizedEvent(int timing, String actionName,
			String receiptNo, String ab, Item[] items) {
		super(timing, actionName, receiptNo, ab);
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
