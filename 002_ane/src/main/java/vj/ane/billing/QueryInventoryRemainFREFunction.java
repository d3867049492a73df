/*
 * Starts InAppBillingActivity in mode 2 with the caller's license key as the "licenseKey" extra.
 * It follows the same launch path as the purchase function but sends no SKU, and it returns null
 * to the caller in every case.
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

public class QueryInventoryRemainFREFunction implements FREFunction {
	private static final String TAG = "QueryInventoryRemainFREFunction";

	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		Logger.d(TAG, "[QueryInventoryRemain]");

		if(args.length == 1){
			String licenseKey = "";
			try {
				licenseKey = args[0].getAsString();
				Logger.d(TAG, "    licenseKey:"+licenseKey);
				
			} catch (IllegalStateException e1) {
				e1.printStackTrace();
			} catch (FRETypeMismatchException e1) {
				e1.printStackTrace();
			} catch (FREInvalidObjectException e1) {
				e1.printStackTrace();
			} catch (FREWrongThreadException e1) {
				e1.printStackTrace();
			}
			
			// readyToCreate runs before startActivity, so whatever it prepares is in place when
			// the activity is created. A key that failed to read is sent as "".
			InAppBillingActivity.readyToCreate();
			Activity activity = context.getActivity();
			Intent intent = new Intent(activity, InAppBillingActivity.class);
			intent.putExtra("licenseKey", licenseKey);
			// 在庫照会モード
			intent.putExtra("mode", 2);
			activity.startActivity(intent);
		}else{
			Logger.d(TAG, "QueryInventoryRemain: arguments error");
		}
		
		return null;
	}

}
