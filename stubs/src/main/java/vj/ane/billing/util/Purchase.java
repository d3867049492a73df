/*
 * Billing stand-in (the billing service is not rebuilt here): one purchase, with the JSON the
 * service would return for it and a signature over that JSON.
 */
package vj.ane.billing.util;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Purchase {
    private final String orderId;
    private final String packageName;
    private final String sku;
    private final long purchaseTime;
    private final int purchaseState;
    private final String developerPayload;
    private final String token;
    private final String originalJson;
    private final String signature;

    Purchase(String orderId, String packageName, String sku, long purchaseTime, String developerPayload,
            String token) {
        this.orderId = orderId;
        this.packageName = packageName;
        this.sku = sku;
        this.purchaseTime = purchaseTime;
        this.purchaseState = 0;
        this.developerPayload = developerPayload;
        this.token = token;
        try {
            this.originalJson = new JSONObject()
                    .put("orderId", orderId)
                    .put("packageName", packageName)
                    .put("productId", sku)
                    .put("purchaseTime", purchaseTime)
                    .put("purchaseState", purchaseState)
                    .put("developerPayload", developerPayload)
                    .put("purchaseToken", token)
                    .toString();
            // The signature here is a Base64 SHA-256 digest of the JSON, unlike Google Play's RSA
            // signature, so it will not verify against the app's public key.
            this.signature = Base64.encode(MessageDigest.getInstance("SHA-256")
                    .digest(originalJson.getBytes(StandardCharsets.UTF_8)));
        } catch (JSONException | NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getItemType() {
        // Always "inapp" in this stub, unlike the library's Purchase, which can also report
        // "subs".
        return "inapp";
    }

    public String getOrderId() {
        return orderId;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getSku() {
        return sku;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    public String getToken() {
        return token;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    @Override
    public String toString() {
        return "PurchaseInfo(type:inapp):" + originalJson;
    }
}
