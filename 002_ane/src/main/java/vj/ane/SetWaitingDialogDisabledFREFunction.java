/*
 * Sets the ActionScript-controlled disable flag of the waiting dialog from a single boolean
 * argument, through NativeExtension.setWaitingDialogDisabledExt.
 */
package vj.ane;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREInvalidObjectException;
import com.adobe.fre.FREObject;
import com.adobe.fre.FRETypeMismatchException;
import com.adobe.fre.FREWrongThreadException;

public class SetWaitingDialogDisabledFREFunction implements FREFunction {
    private static final String TAG = "SetWaitingDialogDisabledFREFunction";

    @Override
    public FREObject call(FREContext context, FREObject[] args) {
        Logger.d(TAG, "[SetWaitingDialogDisabled]");
        // Exactly one argument is required; with any other count the flag is left unchanged and
        // only a log line is written.
        if (args.length == 1) {
            // Falls back to false when getAsBool throws, so an unreadable or non-boolean argument
            // clears the flag rather than leaving it as it was.
            boolean watingDialogDisable = false;
            try {
                watingDialogDisable = args[0].getAsBool();
                Logger.d(TAG, "    watingDialogDisable=" + watingDialogDisable);
            } catch (IllegalStateException exception) {
                exception.printStackTrace();
            } catch (FRETypeMismatchException exception) {
                exception.printStackTrace();
            } catch (FREInvalidObjectException exception) {
                exception.printStackTrace();
            } catch (FREWrongThreadException exception) {
                exception.printStackTrace();
            }
            NativeExtension.setWaitingDialogDisabledExt(watingDialogDisable);
        } else {
            Logger.d(TAG, "SetWaitingDialogDisabled: arguments error");
        }
        return null;
    }
}
