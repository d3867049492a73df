/*
 * AIR native function, called with no arguments, that starts session tracking for the calling
 * activity's application and returns null to the script. Each call creates and registers a
 * separate listener.
 */
package vj.ane.nex8;

import android.app.Application;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import vj.ane.Logger;

public class InitActivityLifecycleFREFunction implements FREFunction {

	private static final String TAG = "InitActivityLifecycleFREFunction";
	
	public FREObject call(FREContext context, FREObject[] args) {
		Logger.d(TAG, "[InitActivityLifecycle]");
		Application app = context.getActivity().getApplication();
		// The listener is not stored, so only the registered callbacks keep it reachable.
		ActivityLifecycle lc = new ActivityLifecycle();
		lc.init(app);
		return null;
	}
}
