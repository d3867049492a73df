package vj.ane;

import android.app.Activity;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

/**
 * Shows the waiting dialog on the application's Activity, taken from the FREContext, through
 * NativeExtension.showWaitingDialog. That method skips the dialog when one is already up or a
 * disable flag is set.
 */
public class ShowWaitingDialogFREFunction implements FREFunction {
    private static final String TAG = "ShowWaitingDialogFREFunction";

    @Override
    public FREObject call(FREContext context, FREObject[] args) {
        Logger.d(TAG, "[ShowWaitingDialog]");
        Activity mainAppActivity = context.getActivity();
        NativeExtension.showWaitingDialog(mainAppActivity);
        return null;
    }
}
