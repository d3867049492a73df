/*
 * Forwards the ActionScript HideWaitingDialog call to NativeExtension.hideWaitingDialog, ignoring
 * any arguments and returning null; when no dialog is shown the call does nothing.
 */
package vj.ane;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

/**
 * ActionScript側のHideWaitingDialog呼び出しを処理するクラス。
 *
 */
public class HideWaitingDialogFREFunction implements FREFunction {
    private static final String TAG = "HideWaitingDialogFREFunction";

    @Override
    public FREObject call(FREContext context, FREObject[] args) {
        Logger.d(TAG, "[HideWaitingDialog]");
        NativeExtension.hideWaitingDialog();
        return null;
    }
}
