/*
 * Billing stand-in (the billing service is not rebuilt here): a billing call that failed.
 */
package vj.ane.billing.util;

public class IabException extends Exception {
    public IabException(IabResult result) {
        super(result.toString());
    }
}
