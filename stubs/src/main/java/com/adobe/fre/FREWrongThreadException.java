/*
 * Stand-in for the AIR runtime's exception of this name (the runtime is a host program, not
 * rebuilt here).
 */
package com.adobe.fre;

public class FREWrongThreadException extends Exception {
    public FREWrongThreadException(String message) {
        super(message);
    }
}
