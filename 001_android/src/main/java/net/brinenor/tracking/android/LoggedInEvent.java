/*
 * Login event: a MemberEvent of type 21, so its query carries the member fields, and toString puts
 * a label first.
 */
package net.brinenor.tracking.android;

final class LoggedInEvent extends MemberEvent {
	private static final int TYPE_LOGGED_IN = 21;

	LoggedInEvent(String configId, String appVersion, String referrer, Member member) {
		super(TYPE_LOGGED_IN, configId, appVersion, referrer, member);
	}

	@Override public final String toString() {
		return "[LoggedIn member] " + super.toString();
	}
}
