/*
 * Starts InAppBillingActivity in consume mode for one SKU. It reads two string arguments, a
 * license key and a SKU id, then calls readyToCreate and launches the activity with both values
 * and MODE_CONSUME as intent extras. The result of the consume never comes back through this
 * function. It arrives later as status events that the activity dispatches.
 */
package vj.ane.billing;

import android.app.Activity;
import android.content.Intent;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREInvalidObjectException;
import com.adobe.fre.FREObject;
import com.adobe.fre.FRETypeMismatchException;
import com.adobe.fre.FREWrongThreadException;

import vj.ane.Logger;

public class ConsumeFREFunction implements FREFunction {
	private static final String TAG = "ConsumeFREFunction";

	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		Logger.d(TAG, "[Consume]");

		if (args.length == 2) {
			// Both start empty. If reading an argument throws, the activity is still launched and
			// gets an empty string for any value that was not read.
			String licenseKey = "";
			String skuId = "";
			try {
				licenseKey = args[0].getAsString();
				Logger.d(TAG, "    licenseKey:" + licenseKey);

				skuId = args[1].getAsString();
				Logger.d(TAG, "    skuId=" + skuId);
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (FRETypeMismatchException e) {
				e.printStackTrace();
			} catch (FREInvalidObjectException e) {
				e.printStackTrace();
			} catch (FREWrongThreadException e) {
				e.printStackTrace();
			}

			// This runs before startActivity. It sets the waiting-dialog flag that the activity's
			// onDestroy clears, so each launch pairs one set with one clear.
			InAppBillingActivity.readyToCreate();
			Activity mainActivity = context.getActivity();
			Intent intent = new Intent(mainActivity, InAppBillingActivity.class);
			// The activity reads these keys: the license key and mode in onCreate, and the SKU in
			// the consume branch of its setup callback.
			intent.putExtra(InAppBillingActivity.DATA_LICENSE_KEY, licenseKey);
			intent.putExtra(InAppBillingActivity.DATA_MODE, InAppBillingActivity.MODE_CONSUME);
			intent.putExtra(InAppBillingActivity.DATA_SKU_ID, skuId);
			mainActivity.startActivity(intent);
		} else {
			Logger.d(TAG, "Consume: arguments error");
		}

		// It always returns null. Callers listen for the "postFinishToPurchase" or
		// "failedToPostFinish" events instead.
		return null;
	}
}
