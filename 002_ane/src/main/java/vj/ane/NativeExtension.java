/*
 * Serves as the extension's entry point for the AIR runtime and as a static toolbox shared by the
 * rest of the extension. The runtime gets its single cached VJContext from createContext and
 * releases it with dispose. The storage helpers query StatFs for total and available bytes,
 * choosing the API by SDK level. The waiting-dialog methods keep one ProgressDialog and two
 * independent disable flags in static fields, which the FRE functions use to show, hide, set and
 * read them.
 */
package vj.ane;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

import java.io.File;

/**
 * ANEのエントリポイント
 */
public class NativeExtension implements FREExtension {
    /**
     * Global debug switch: Logger writes nothing unless this is true as well as its own loggable
     * flag.
     */
    public static final Boolean DEBUG = true;

    public static final char SEPARATE_CHAR = 0x0A; //'\n'

    private static final String TAG = "NativeExtension";

    public static final String VERSION_STRING = "Ver 1.0.0";

    /**
     * Single context shared across createContext calls; dispose clears it, so a later
     * createContext builds a new one.
     */
    public static FREContext context_;

    public static final String PROGRESS_FILE_NAME = "data.dat";

    public static final String STATUS_PROGRESS = "progress";
    public static final String STATUS_CANCEL = "cancel";
    public static final String STATUS_COMPLETE = "complete";
    public static final String STATUS_ERROR = "error";
    public static final String STATUS_NETWORK_ERROR = "network error";
    public static final String STATUS_FILE_NOT_FOUND = "file not found";
    public static final String STATUS_TIME_OUT = "time out";
    public static final String STATUS_OUT_OF_DISK_SPACE = "out of disk space";
    public static final String STATUS_OUT_OF_DISK_SPACE_CRITICAL = "out of disk space critical";

    public static final String STORAGE_TYPE_INTERNAL = "INTERNAL";
    public static final String STORAGE_TYPE_EXTERNAL = "EXTERNAL";

    public static final String PROGRESS_DOWNLOAD_BEGAN = "DOWNLOAD BEGAN";
    public static final String PROGRESS_DOWNLOAD_SUCCESS = "DOWNLOAD SUCCESS";
    public static final String PROGRESS_INSTALL_SUCCESS = "INSTALL SUCCESS";

    public static final String DMM_ID = "dmmid";

    public static final String BILLING_CAN_MAKE_PURCHASE = "canMakePurchase";
    public static final String BILLING_PREFINISH_TO_PURCHASE = "preFinishToPurchase";
    public static final String BILLING_POSTFINISH_TO_PURCHASE = "postFinishToPurchase";
    public static final String BILLING_FAILED_TO_PURCHASE = "failedToPurchase";
    public static final String BILLING_GET_TRANSACTION_REMAIN = "getTransactionRemain";
    public static final String BILLING_FAILED_TO_POSTFINISH = "failedToPostFinish";
    public static final String BILLING_COMPLETE_RESUME_TO_PURCHASE = "completeResumeToPurchase";
    public static final String BILLING_RESUME_TO_PURCHASE = "resumeToPurchase";

    /**
     * Holds the dialog currently shown, or null. Null is what lets showWaitingDialog create a new
     * dialog, so it is reset whenever the dialog is dismissed.
     */
    private static ProgressDialog waitingDialog_ = null;
    private static Activity activityForWaitingDialog_ = null;
    /**
     * This flag and the next are independent: this one is set through setWaitingDialogDisabled,
     * the next through setWaitingDialogDisabledExt from the ActionScript path. The dialog is
     * suppressed while either is true.
     */
    private static boolean waitingDialogDisabled_ = false;
    private static boolean waitingDialogDisabledExt_ = false;

    /**
     * ANEとしての処理の開始。
     */
    @Override
    public void initialize() {
    }

    /**
     * Contextを作成する。<br/>
     * 独自のContextを作成、所持する場合はこのメソッドで生成する。
     */
    @Override
    public FREContext createContext(String extId) {
        // Creates the context lazily, so repeated calls return the same VJContext instance.
        if (context_ == null) {
            context_ = new VJContext();
        }
        return context_;
    }

    /**
     * ANEとしての処理の終了。
     */
    @Override
    public void dispose() {
        if (context_ != null) {
            // VJContext.dispose does nothing, so releasing here amounts to dropping the static
            // reference.
            context_.dispose();
            context_ = null;
        }
    }

    /**
     * ストレージの総容量を取得する。
     *
     * @param path ストレージの位置
     * @return ストレージの総容量
     */
    @SuppressWarnings("deprecation")
    public static long getTotalMem(File path) {
        long size = 0;
        StatFs statFs = new StatFs(path.getAbsolutePath());
        try {
            // getTotalBytes exists from API 18; older devices multiply block count by block size
            // instead.
            if (Build.VERSION.SDK_INT >= 18) {
                size = getTotalBytes(statFs);
            } else {
                size = getTotalBytesDeprecated(statFs);
            }
        } catch (IllegalArgumentException e) {
            // On IllegalArgumentException the method returns 0, so callers cannot tell a failed
            // query from an empty volume.
            Logger.d(TAG, "can't get a size", e);
        }
        return size;
    }

    @TargetApi(18)
    private static long getTotalBytes(StatFs fs) {
        return fs.getTotalBytes();
    }

    @SuppressWarnings("deprecation")
    private static long getTotalBytesDeprecated(StatFs fs) {
        // The cast to long before multiplying matters: 4,000,000 blocks of 4096 bytes gives
        // 16,384,000,000, which would overflow a 32-bit int.
        return (long)fs.getBlockCount() * fs.getBlockSize();
    }

    /**
     * 内部ストレージの総容量を取得する。
     *
     * @return 内部ストレージの総容量
     */
    public static long getInternalTotalMem() {
        return getTotalMem(Environment.getDataDirectory());
    }

    /**
     * 外部ストレージの総容量を取得する。
     *
     * @return 外部ストレージの総容量
     */
    public static long getExternalTotalMem() {
        // No mount check is made here; IsExternalStorageAvailableAndWriteable is the separate test
        // for that.
        return getTotalMem(Environment.getExternalStorageDirectory());
    }

    /**
     * ストレージの利用可能容量を取得する。
     *
     * @param path ストレージの位置
     * @return ストレージの利用可能容量
     */
    @SuppressWarnings("deprecation")
    public static long getUsableMem(File path) {
        long size = 0;
        StatFs statFs = new StatFs(path.getAbsolutePath());
        try {
            if (Build.VERSION.SDK_INT >= 18) {
                // Available bytes are those usable by applications, which can be fewer than the
                // free blocks counted for the root user.
                size = getAvailableBytes(statFs);
            } else {
                size = getAvailableBytesDeprecated(statFs);
            }
        } catch (IllegalArgumentException e) {
            Logger.d(TAG, "can't get a size", e);
        }
        return size;
    }

    @TargetApi(18)
    private static long getAvailableBytes(StatFs fs) {
        return fs.getAvailableBytes();
    }

    @SuppressWarnings("deprecation")
    private static long getAvailableBytesDeprecated(StatFs fs) {
        return (long)fs.getAvailableBlocks() * fs.getBlockSize();
    }

    /**
     * 内部ストレージの利用可能容量を取得する。
     *
     * @return 内部ストレージの利用可能容量
     */
    public static long getInternalUsableMem() {
        return getUsableMem(Environment.getDataDirectory());

    }

    /**
     * 外部ストレージの利用可能容量を取得する。
     *
     * @return 外部ストレージの利用可能容量
     */
    public static long getExternalUsableMem() {
        return getUsableMem(Environment.getExternalStorageDirectory());
    }

    /**
     * SDカードが利用可能か判定する。
     *
     * @return true:利用可、false:利用不可
     */
    public static boolean IsExternalStorageAvailableAndWriteable() {
        boolean externalStorageAvailable;
        boolean externalStorageWriteable;
        String state = Environment.getExternalStorageState();
        // Only a read-write mount yields true. MEDIA_MOUNTED_READ_ONLY marks the storage available
        // but not writeable, so it still returns false, as do all other states.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write the media
            externalStorageAvailable = externalStorageWriteable = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            // We can only read the media
            externalStorageAvailable = true;
            externalStorageWriteable = false;
        } else {
            // Something else is wrong. It may be one of many other states, but all we need to know is we can neither read nor write
            externalStorageAvailable = externalStorageWriteable = false;
        }
        return (externalStorageAvailable && externalStorageWriteable);
    }

    public static void showWaitingDialog(Activity activity) {
        // A second show while a dialog is displayed is a no-op, so shows do not nest: one hide
        // closes the dialog however many shows came before.
        if ((waitingDialog_ == null) && !waitingDialogDisabled_ && !waitingDialogDisabledExt_) {
            Logger.d(TAG, "NativeExtension:showWaitingDialog");
            activityForWaitingDialog_ = activity;
            waitingDialog_ = new ProgressDialog(activityForWaitingDialog_);
            waitingDialog_.setMessage("- Vanishment Day -\n\nplease wait...");
            waitingDialog_.setIndeterminate(true);
            // Because the dialog is not cancelable, the user cannot dismiss it with back; only
            // hideWaitingDialog closes it.
            waitingDialog_.setCancelable(false);
            waitingDialog_.show();
        }
    }

    public static void hideWaitingDialog() {
        if (waitingDialog_ != null) {
            Logger.d(TAG, "NativeExtension:hideWaitingDialog");
            waitingDialog_.dismiss();
            // Clearing both references lets the next showWaitingDialog build a fresh dialog for
            // whatever Activity it is given.
            waitingDialog_ = null;
            activityForWaitingDialog_ = null;
        }
    }

    public static void setWaitingDialogDisabled(boolean value) {
        Logger.d(TAG, "NativeExtension:setWaitingDialogDisabled:value=" + value);
        // Changing a flag does not dismiss a dialog already on screen; it only affects later
        // showWaitingDialog calls.
        waitingDialogDisabled_ = value;
    }

    public static void setWaitingDialogDisabledExt(boolean value) {
        Logger.d(TAG, "NativeExtension:setWaitingDialogDisabledExt:value=" + value);
        waitingDialogDisabledExt_ = value;
    }

    public static boolean getWaitingDialogDisabled() {
        Logger.d(TAG, "getWaitingDialogDisabled");
        // Reports disabled when either flag is set; for example, false from ActionScript plus true
        // from the other setter still reads as true.
        return (waitingDialogDisabled_ || waitingDialogDisabledExt_);
    }
}
