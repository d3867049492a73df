/*
 * Builds a flat JSON-style object string from the static android.os.Build fields, one
 * string-valued key per field, which GetDeviceInfoFREFunction hands back to the ActionScript side.
 */
package vj.ane;

import android.os.Build;

/**
 * デバイス情報を取得する
 */
public class DeviceInfo
{
    private static final String TAG = "GetDeviceInfo";

    /**
     * コンストラクタ
     */
    DeviceInfo()
    {
    }

    /**
     * デバイスの情報を取得する
     *
     * @return json形式のデバイス情報
     */
    public String getInfo()
    {
        Logger.d(TAG, "GetDeviceInfo");
        // Every value, including the numeric TIME, is written inside double quotes, and only the
        // last pair omits the trailing comma before the closing brace.
        String info = "{"
                + "\"BOARD\":\"" + Build.BOARD + "\","
                + "\"BOOTLOADER\":\"" + Build.BOOTLOADER + "\","
                + "\"BRAND\":\"" + Build.BRAND + "\","
                + "\"DEVICE\":\"" + Build.DEVICE + "\","
                + "\"DISPLAY\":\"" + Build.DISPLAY + "\","
                + "\"FINGERPRINT\":\"" + Build.FINGERPRINT + "\","
                + "\"HARDWARE\":\"" + Build.HARDWARE + "\","
                + "\"HOST\":\"" + Build.HOST + "\","
                + "\"ID\":\"" + Build.ID + "\","
                + "\"MANUFACTURER\":\"" + Build.MANUFACTURER + "\","
                + "\"MODEL\":\"" + Build.MODEL + "\","
                + "\"PRODUCT\":\"" + Build.PRODUCT + "\","
                + "\"SERIAL\":\"" + Build.SERIAL + "\","
                + "\"TAGS\":\"" + Build.TAGS + "\","
                + "\"TIME\":\"" + Build.TIME + "\","
                + "\"TYPE\":\"" + Build.TYPE + "\","
                + "\"USER\":\"" + Build.USER + "\""
                + "}";
        return info;
    }
}
