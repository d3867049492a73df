/*
 * App-open event that adds a notification state to the base query under "_j". The state comes from
 * AppOpsManager by reflection: the op code is read from the OP_POST_NOTIFICATION field, then
 * checkOpNoThrow is invoked for the calling uid and the package name. Each failed step logs a
 * warning and falls back to STATE_UNKNOWN, so the method returns only 0, 1 or 2.
 */
package net.brinenor.tracking.android;

import android.app.AppOpsManager;
import android.content.Context;
import android.os.Binder;
import android.os.Build;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

final class OpenedApplicationEvent extends BaseEvent {
	private static final int OPENED_TYPE = 10;

	private static final int NO_OP_CODE = -1;
	private static final int STATE_UNKNOWN = 0;
	private static final int STATE_ENABLED = 1;
	private static final int STATE_DISABLED = 2;

	/**
	 * Kept because the state is read inside buildQuery, so it reflects the moment the query is
	 * built, not construction.
	 */
	private final Context context;

	OpenedApplicationEvent(Context context, String configId, String appVersion, String referrer) {
		super(OPENED_TYPE, configId, appVersion, referrer);
		this.context = context;
	}

	@Override public final String toString() {
		return "[Opened application] " + super.toString();
	}

	@Override protected final String buildQuery() {
		return new QueryBuilder(super.buildQuery())
				.addInt("_j", getNotificationState())
				.toQueryString();
	}

	private int getNotificationState() {
		int version = Build.VERSION.SDK_INT;
		// AppOpsManager exists only from KITKAT on, so earlier versions report STATE_UNKNOWN.
		if (version < Build.VERSION_CODES.KITKAT) {
			return STATE_UNKNOWN;
		}

		AppOpsManager opsMan = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
		Class<AppOpsManager> managerClass = AppOpsManager.class;

		int opCode = NO_OP_CODE;
		try {
			Field opField = managerClass.getDeclaredField("OP_POST_NOTIFICATION");
			if (opField != null) {
				try {
					opCode = (Integer) opField.get(opsMan);
				} catch (IllegalAccessException e) {
					Logger.logWarning("Failed to get notification state.", e);
				}
			}
		} catch (NoSuchFieldException e) {
			Logger.logWarning("Failed to get notification state.", e);
		}

		// Still -1 when the field is missing or unreadable, so the state cannot be checked.
		if (opCode == NO_OP_CODE) {
			return STATE_UNKNOWN;
		}

		Method checkOpMethod = null;
		try {
			checkOpMethod = managerClass.getMethod("checkOpNoThrow", Integer.TYPE, Integer.TYPE, String.class);
		} catch (NoSuchMethodException e) {
			Logger.logWarning("Failed to get notification state.", e);
		}

		if (checkOpMethod == null) {
			return STATE_UNKNOWN;
		}

		int uid = Binder.getCallingUid();
		// Starting from MODE_ERRORED means a failed invoke falls through the switch to
		// STATE_UNKNOWN.
		int result = AppOpsManager.MODE_ERRORED;
		try {
			result = (int) checkOpMethod.invoke(opsMan, opCode, uid, context.getPackageName());
		} catch (IllegalAccessException | InvocationTargetException e) {
			Logger.logWarning("Failed to get notification state.", e);
		}

		int state;
		// Example: MODE_ALLOWED gives 1 and MODE_IGNORED gives 2; MODE_ERRORED or any other mode
		// gives 0.
		switch(result) {
			case AppOpsManager.MODE_ALLOWED :
				state = STATE_ENABLED;
				break;
			case AppOpsManager.MODE_IGNORED :
				state = STATE_DISABLED;
				break;
			default :
				state = STATE_UNKNOWN;
		}

		return state;
	}
}
