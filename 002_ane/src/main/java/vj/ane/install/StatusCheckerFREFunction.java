/*
 * Exposes StatusChecker to ActionScript: called with no arguments, it returns the progress file's
 * text as an ActionScript string.
 */
package vj.ane.install;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.adobe.fre.FREWrongThreadException;

import vj.ane.Logger;

public class StatusCheckerFREFunction implements FREFunction {
	private static final String TAG = "StatusCheckerFREFunction";

	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		Logger.d(TAG, "[StatusChecker]");

		if(args.length == 0){
			StatusChecker sc = new StatusChecker();
			String resultStr = sc.check(context.getActivity());
			try {
				// If wrapping fails on the wrong thread, or arguments were given, the caller
				// receives null.
				return FREObject.newObject(resultStr);
			} catch (FREWrongThreadException e) {
				Logger.d(TAG, "FREWrongThreadException : "+e.toString());
			}
		}else{
			Logger.d(TAG, "argments error");
		}
		
		return null;
	}

}
