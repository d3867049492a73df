/*
 * Stand-in for the AIR runtime's exception of this name (the runtime is a host program, not
 * rebuilt here).
 */
package com.adobe.fre;

public class FREInvalidObjectException extends Exception {
    public FREInvalidObjectException(String message) {
        super(message);
    }
}
