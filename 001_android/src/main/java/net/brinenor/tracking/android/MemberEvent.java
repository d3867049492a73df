/*
 * Base for events about a member: it adds the member's profile and account fields to the query
 * BaseEvent builds, and appends the member to the string form.
 */
package net.brinenor.tracking.android;

class MemberEvent extends BaseEvent {
	private final Member member;

	public MemberEvent(int type, String configId, String appVersion, String referrer, Member member) {
		super(type, configId, appVersion, referrer);
		this.member = member;
	}

	@Override public String toString() {
		StringBuilder builder = new StringBuilder(super.toString());
		builder.append(", ").append(member);
		return builder.toString();
	}

	/**
	 * The member must be non-null here. The three int fields are passed to addInt every time;
	 * occupation, residence and hashed account id are added only when non-null.
	 */
	@Override protected final String buildQuery() {
		return new QueryBuilder(super.buildQuery())
				.addInt("_sx", member.getSexCode())
				.addInt("_gn", member.getGenerationCode())
				.addInt("_bt", member.getBirthTime())
				.addIfNotNull("_oc", member.getOccupation())
				.addIfNotNull("_pf", member.getResidence())
				.addIfNotNull("_ac", member.getHashedAccountId())
				.toQueryString();
	}
}
