/*
 * Accepts the SetSessionStatus call from ActionScript and only logs it. Arguments are ignored,
 * null is returned and no state changes.
 */
package vj.ane;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

/**
 * ActionScript側からのSetSessionStatus呼び出しを処理するクラス
 */
public class SetSessionStatusFREFunction implements FREFunction
{
    private static final String TAG = "SetSessionStatusFREFunction";

    /**
     * セッション状態の設定（ログ出力のみで何もしない）
     *
     * @param context ランタイムとのコンテキスト
     * @param args    引数
     * @return 常にnull
     */
    @Override
    public FREObject call(FREContext context, FREObject[] args)
    {
        Logger.d(TAG, "[SetSessionStatus]");

        return null;
    }
}
