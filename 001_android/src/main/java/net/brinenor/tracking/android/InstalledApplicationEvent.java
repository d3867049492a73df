/*
 * Install event: a BaseEvent of type 2 that adds no query fields and puts a label before its
 * string form.
 */
package net.brinenor.tracking.android;

final class InstalledApplicationEvent extends BaseEvent {
	private static final int INSTALLED_TYPE = 2;

	InstalledApplicationEvent(String configId, String appVersion, String referrer) {
		super(INSTALLED_TYPE, configId, appVersion, referrer);
	}

	@Override public final String toString() {
		return "[Installed application] " + super.toString();
	}
}
