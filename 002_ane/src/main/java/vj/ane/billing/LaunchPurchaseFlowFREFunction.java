/*
 * Turns an ActionScript call with a license key and SKU id into a purchase request by starting
 * InAppBillingActivity in mode 4, with both values as intent extras. The call always returns null,
 * so the outcome cannot come back through this return value.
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

public class LaunchPurchaseFlowFREFunction implements FREFunction {
	private static final String TAG = "LaunchPurchaseFlowFREFunction";

	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		Logger.d(TAG, "[LaunchPurchaseFlow]");

		// Any argument count other than two only logs. With two, a failed string read leaves that
		// value as "" and the activity still starts.
		if(args.length == 2){
			String licenseKey = "";
			String skuId = "";
			try {
				licenseKey = args[0].getAsString();
				Logger.d(TAG, "    licenseKey:"+licenseKey);
				skuId = args[1].getAsString();	
				Logger.d(TAG, "    skuId="+skuId);
			} catch (IllegalStateException e1) {
				e1.printStackTrace();
			} catch (FRETypeMismatchException e1) {
				e1.printStackTrace();
			} catch (FREInvalidObjectException e1) {
				e1.printStackTrace();
			} catch (FREWrongThreadException e1) {
				e1.printStackTrace();
			}
			
			InAppBillingActivity.readyToCreate();
			Activity activity = context.getActivity();
			Intent intent = new Intent(activity, InAppBillingActivity.class);
			intent.putExtra("licenseKey", licenseKey);
			// 購入モード
			intent.putExtra("mode", 4);
			intent.putExtra("skuid",skuId);
			activity.startActivity(intent);
		}else{
			Logger.d(TAG, "LaunchPurchaseFlow: arguments error");
		}
		
		return null;
	}

}
