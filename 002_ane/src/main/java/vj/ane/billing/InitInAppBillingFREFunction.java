/*
 * Handles the ActionScript init call for billing. With exactly one argument, it reads that
 * argument as a string and logs it as a license key. It starts no helper and dispatches no event.
 */
package vj.ane.billing;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREInvalidObjectException;
import com.adobe.fre.FREObject;
import com.adobe.fre.FRETypeMismatchException;
import com.adobe.fre.FREWrongThreadException;

import vj.ane.Logger;

public class InitInAppBillingFREFunction implements FREFunction {
	private static final String TAG = "InitInAppBillingFREFunction";

	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		Logger.d(TAG, "[InitInAppBilling]");

		// A read failure is only printed, so "Success" is logged even then. A wrong argument count
		// logs an error. Both paths return null.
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

			Logger.d(TAG, "Init InAppBilling: Success");
		} else {
			Logger.d(TAG, "Init InAppBilling: arguments error");
		}
		return null;
	}
}
