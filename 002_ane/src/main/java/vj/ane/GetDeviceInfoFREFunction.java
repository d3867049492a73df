/*
 * Handles the GetDeviceInfo call from ActionScript. With no arguments it builds the device-info
 * string through DeviceInfo and wraps it in an FREObject; otherwise it logs and returns null.
 */
package vj.ane;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.adobe.fre.FREWrongThreadException;

/**
 * ActionScript側からデバイス情報を取得する処理の実体のクラス
 */
public class GetDeviceInfoFREFunction implements FREFunction
{
    private static final String TAG = "GetDeviceInfoFREFunction";

    /**
     * デバイス情報を取得する
     *
     * @param context ランタイムとのコンテキスト
     * @param args    引数
     * @return デバイス情報の文字列
     */
    @Override
    public FREObject call(FREContext context, FREObject[] args)
    {
        Logger.d(TAG, "[GetDeviceInfo]");
        // Any argument count other than zero is rejected, and the caller then receives null, the
        // same result as when wrapping the string throws.
        if (args.length == 0) {
            DeviceInfo di = new DeviceInfo();
            String resultStr = di.getInfo();
            try {
                return FREObject.newObject(resultStr);
            } catch (FREWrongThreadException e) {
                Logger.d(TAG, "FREWrongThreadException : " + e.toString());
            }
        } else {
            Logger.d(TAG, "argments error");
        }
        return null;
    }
}
