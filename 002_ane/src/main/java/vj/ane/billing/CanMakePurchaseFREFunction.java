/*
 * Answers an ActionScript "can make purchase" call without checking the billing service. With
 * exactly one argument, it reads the argument as a string and logs it as a license key. It then
 * dispatches the status event "YES" on the shared NativeExtension.context_.
 */
package vj.ane.billing;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREInvalidObjectException;
import com.adobe.fre.FREObject;
import com.adobe.fre.FRETypeMismatchException;
import com.adobe.fre.FREWrongThreadException;

import vj.ane.Logger;
import vj.ane.NativeExtension;

public class CanMakePurchaseFREFunction implements FREFunction {
	private static final String TAG = "CanMakePurchaseFREFunction";

	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		Logger.d(TAG, "[CanMakePurchase]");

		// Any other argument count only logs an error, so no event is sent and the caller gets no
		// answer.
		if (args.length == 1) {
			try {
				String licenseKey = args[0].getAsString();
				Logger.d(TAG, "    licenseKey:" + licenseKey);
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (FRETypeMismatchException e) {
				e.printStackTrace();
			} catch (FREInvalidObjectException e) {
				e.printStackTrace();
			} catch (FREWrongThreadException e) {
				e.printStackTrace();
			}

			// This runs even when reading the argument threw, because each catch only prints the
			// stack trace. The code is "YES" and the level is "canMakePurchase".
			NativeExtension.context_.dispatchStatusEventAsync("YES", "canMakePurchase");
		} else {
			Logger.d(TAG, "CanMakePurchase: arguments error");
		}
		return null;
	}
}
