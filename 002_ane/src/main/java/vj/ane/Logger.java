package vj.ane;

import android.util.Log;

/**
 * ロガー
 */
public class Logger {
    /**
     * Every line goes out under this one tag. A per-call tag only appears as a message prefix when
     * WITH_TAG is true.
     */
    private static final String TAG = "VJ";
    private static final String CALLER_INFO_FORMAT = "@[%s:%s]";

    /**
     * true:デバッグログ出力可能, false:デバッグログ出力不可
     */
    private static boolean IS_LOGGABLE = true;

    /**
     * true:タグを表示する, false:タグを表示しない
     */
    private static boolean WITH_TAG = false;

    /**
     * true:呼び出し元を表示する, false:呼び出し元を表示しない
     */
    private static boolean WITH_CALLER_INFO = false;

    /**
     * VERBOSEレベルのログ出力
     *
     * @param tag ログタグ
     * @param msg ログメッセージ
     * @param err エラー
     */
    public static void v(String tag, String msg, Throwable err) {
        output(Log.VERBOSE, tag, msg, err);
    }

    /**
     * VERBOSEレベルのログ出力
     *
     * @param msg ログメッセージ
     * @param err エラー
     */
    public static void v(String msg, Throwable err) {
        // The overloads without a tag pass null, so they never get a tag prefix.
        v(null, msg, err);
    }

    /**
     * VERBOSEレベルのログ出力
     *
     * @param tag ログタグ
     * @param msg ログメッセージ
     */
    public static void v(String tag, String msg) {
        v(tag, msg, null);
    }

    /**
     * VERBOSEレベルのログ出力
     *
     * @param msg ログメッセージ
     */
    public static void v(String msg) {
        v(null, msg, null);
    }

    /**
     * DEBUGレベルのログ出力
     *
     * @param tag ログタグ
     * @param msg ログメッセージ
     * @param err エラー
     */
    public static void d(String tag, String msg, Throwable err) {
        output(Log.DEBUG, tag, msg, err);
    }

    /**
     * DEBUGレベルのログ出力
     *
     * @param msg ログメッセージ
     * @param err エラー
     */
    public static void d(String msg, Throwable err) {
        d(null, msg, err);
    }

    /**
     * DEBUGレベルのログ出力
     *
     * @param tag ログタグ
     * @param msg ログメッセージ
     */
    public static void d(String tag, String msg) {
        d(tag, msg, null);
    }

    /**
     * DEBUGレベルのログ出力
     *
     * @param msg ログメッセージ
     */
    public static void d(String msg) {
        d(null, msg, null);
    }

    /**
     * INFOレベルのログ出力
     *
     * @param tag ログタグ
     * @param msg ログメッセージ
     * @param err エラー
     */
    public static void i(String tag, String msg, Throwable err) {
        output(Log.INFO, tag, msg, err);
    }

    /**
     * INFOレベルのログ出力
     *
     * @param msg ログメッセージ
     * @param err エラー
     */
    public static void i(String msg, Throwable err) {
        i(null, msg, err);
    }

    /**
     * INFOレベルのログ出力
     *
     * @param tag ログタグ
     * @param msg ログメッセージ
     */
    public static void i(String tag, String msg) {
        i(tag, msg, null);
    }

    /**
     * INFOレベルのログ出力
     *
     * @param msg ログメッセージ
     */
    public static void i(String msg) {
        i(null, msg, null);
    }

    /**
     * WARNレベルのログ出力
     *
     * @param tag ログタグ
     * @param msg ログメッセージ
     * @param err エラー
     */
    public static void w(String tag, String msg, Throwable err) {
        output(Log.WARN, tag, msg, err);
    }

    /**
     * WARNレベルのログ出力
     *
     * @param msg ログメッセージ
     * @param err エラー
     */
    public static void w(String msg, Throwable err) {
        w(null, msg, err);
    }

    /**
     * WARNレベルのログ出力
     *
     * @param tag ログタグ
     * @param msg ログメッセージ
     */
    public static void w(String tag, String msg) {
        w(tag, msg, null);
    }

    /**
     * WARNレベルのログ出力
     *
     * @param msg ログメッセージ
     */
    public static void w(String msg) {
        w(null, msg, null);
    }

    /**
     * ERRORレベルのログ出力
     *
     * @param tag ログタグ
     * @param msg ログメッセージ
     * @param err エラー
     */
    public static void e(String tag, String msg, Throwable err) {
        output(Log.ERROR, tag, msg, err);
    }

    /**
     * ERRORレベルのログ出力
     *
     * @param msg ログメッセージ
     * @param err エラー
     */
    public static void e(String msg, Throwable err) {
        e(null, msg, err);
    }

    /**
     * ERRORレベルのログ出力
     *
     * @param tag ログタグ
     * @param msg ログメッセージ
     */
    public static void e(String tag, String msg) {
        e(tag, msg, null);
    }

    /**
     * ERRORレベルのログ出力
     *
     * @param msg ログメッセージ
     */
    public static void e(String msg) {
        e(null, msg, null);
    }

    /**
     * ログを出力する。
     *
     * @param priority 優先度
     * @param tag      タグ
     * @param msg      メッセージ
     * @param err      例外
     */
    private static void output(int priority, String tag, String msg, Throwable err) {
        if (!isLoggable(priority)) {
            return;
        }

        // 2 KB is only the starting capacity; longer messages still grow the builder.
        StringBuilder msgWith = new StringBuilder(2 * 1024);
        if (WITH_TAG && (tag != null && tag != "")) {
            msgWith.append("[" + tag + "]");
        }
        if (WITH_CALLER_INFO) {
            msgWith.append(getCallerInfo());
        }

        // The space is added only when a tag or caller prefix was written, so plain messages start
        // with the text itself.
        if (((WITH_TAG && (tag != null && tag != "")) || WITH_CALLER_INFO)) {
            msgWith.append(" ");
        }
        msgWith.append(msg);

        if (err != null) {
            // The stack trace follows the message on a new line.
            msgWith.append(getStackTrace(err));
        }

        Log.println(priority, TAG, msgWith.toString());
    }

    /**
     * 呼び出し元情報を返す。
     *
     * @return 呼び出し元情報
     */
    private static String getCallerInfo() {

        StackTraceElement[] stacks = new Throwable().getStackTrace();
        String s;
        // A stack with fewer than four frames gives an empty prefix.
        if (stacks != null && stacks.length >= 4) {
            // Counting up from here, the frames are getCallerInfo, output, the three-argument
            // level method, then its caller. The shorter overloads add one more frame, so frame 3
            // is then the overload itself.
            StackTraceElement caller = stacks[3];
            s = String.format(CALLER_INFO_FORMAT, caller.getFileName(), caller.getLineNumber());
        } else {
            return "";
        }
        return s;
    }

    /**
     * スタックトレースを文字列で取得する。
     *
     * @param err エラー
     * @return スタックトレース
     */
    private static String getStackTrace(Throwable err) {
        if (err == null) {
            // Kept for direct calls; output only calls this when err is not null.
            return "";
        }
        StringBuilder info = new StringBuilder(1024);
        info.append("\n");
        info.append(Log.getStackTraceString(err));
        return info.toString();
    }

    /**
     * ログ出力可能か判定する。
     *
     * @param priority ログの優先度
     * @return true:ログ出力可、false:ログ出力不可
     */
    private static boolean isLoggable(int priority) {
        // The priority is not checked. Either every level is written or none, depending on
        // IS_LOGGABLE and NativeExtension.DEBUG.
        return IS_LOGGABLE && NativeExtension.DEBUG;
    }
}
