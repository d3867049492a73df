/*
 * Supplies the AIR runtime with the table that maps each ActionScript-callable function name to
 * the FREFunction that handles it. The table covers download and status checks, unique-ID storage,
 * in-app billing, the waiting dialog, device info, session status and activity lifecycle setup.
 * NativeExtension.createContext creates one instance of this context and returns it to the
 * runtime, which looks up handlers by these names.
 */
package vj.ane;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;

import java.util.HashMap;
import java.util.Map;

import vj.ane.billing.CanMakePurchaseFREFunction;
import vj.ane.billing.ConsumeFREFunction;
import vj.ane.billing.InitInAppBillingFREFunction;
import vj.ane.billing.LaunchPurchaseFlowFREFunction;
import vj.ane.billing.QueryInventoryRemainFREFunction;
import vj.ane.billing.ResumeToPurchaseFREFunction;
import vj.ane.install.DownloaderFREFunction;
import vj.ane.install.StatusCheckerFREFunction;
import vj.ane.nex8.InitActivityLifecycleFREFunction;
import vj.ane.uniqueid.GetUniqueIdFromStorageFREFunction;
import vj.ane.uniqueid.SetUniqueIdToStorageFREFunction;

/**
 * ANEで使用するcontext.
 */
public class VJContext extends FREContext {
    public static FREContext context_;

    /**
     * @return 関数名と処理の対応表
     */
    @Override
    public Map<String, FREFunction> getFunctions() {
        // A fresh map with new handler instances is built on each call. The keys are the exact
        // strings ActionScript passes, so renaming a key stops the matching ActionScript call from
        // finding its handler.
        Map<String, FREFunction> result = new HashMap<String, FREFunction>();

        result.put("Download", new DownloaderFREFunction());
        result.put("CheckStatus", new StatusCheckerFREFunction());
        result.put("GetUniqueIDFromStorage", new GetUniqueIdFromStorageFREFunction());
        result.put("SetUniqueIDToStorage", new SetUniqueIdToStorageFREFunction());

        result.put("InitInAppBilling", new InitInAppBillingFREFunction());
        result.put("QueryInventoryRemain", new QueryInventoryRemainFREFunction());
        result.put("CanMakePurchase", new CanMakePurchaseFREFunction());
        result.put("LaunchPurchaseFlow", new LaunchPurchaseFlowFREFunction());
        result.put("ResumeToPurchase", new ResumeToPurchaseFREFunction());
        result.put("Consume", new ConsumeFREFunction());

        result.put("ShowWaitingDialog", new ShowWaitingDialogFREFunction());
        result.put("HideWaitingDialog", new HideWaitingDialogFREFunction());
        result.put("SetWaitingDialogDisabled", new SetWaitingDialogDisabledFREFunction());
        result.put("GetWaitingDialogDisabled", new GetWaitingDialogDisabledFREFunction());

        result.put("GetDeviceInfo", new GetDeviceInfoFREFunction());
        result.put("SetSessionStatus", new SetSessionStatusFREFunction());

        result.put("InitActivityLifecycle", new InitActivityLifecycleFREFunction());

        return result;
    }

    /**
     * @return static版のcontext.
     */
    public static FREContext getContext() {
        return context_;
    }

    /**
     * 何もしない...
     */
    @Override
    public void dispose() {
    }

}
