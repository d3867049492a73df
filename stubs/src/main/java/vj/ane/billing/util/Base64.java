/*
 * Billing stand-in's Base64 (the billing helper is not rebuilt here): hands on to java.util.Base64.
 */
package vj.ane.billing.util;

public class Base64 {
    public static String encode(byte[] source) {
        return java.util.Base64.getEncoder().encodeToString(source);
    }
}
