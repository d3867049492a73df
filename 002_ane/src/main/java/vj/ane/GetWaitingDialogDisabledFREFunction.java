/*
 * Returns to ActionScript, as a boolean FREObject, whether the waiting dialog is disabled by
 * either of NativeExtension's two flags.
 */
package vj.ane;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.adobe.fre.FREWrongThreadException;

public class GetWaitingDialogDisabledFREFunction implements FREFunction {
    private static final String TAG = "GetWaitingDialogDisabledFREFunction";

    @Override
    public FREObject call(FREContext context, FREObject[] args) {
        Logger.d(TAG, "[GetWaitingDialogDisabled]");
        // Stays null if FREObject creation throws FREWrongThreadException, so the caller then gets
        // null instead of a boolean.
        FREObject object = null;
        try {
            object = FREObject.newObject(NativeExtension.getWaitingDialogDisabled());
        } catch (FREWrongThreadException exception) {
            Logger.d(TAG, "GetWaitingDialogDisabled: exception=" + exception.toString());
        }
        return object;
    }
}
