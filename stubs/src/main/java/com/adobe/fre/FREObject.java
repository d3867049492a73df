/*
 * Stand-in for the AIR runtime's value type (the runtime is a host program, not rebuilt here):
 * a string, int, boolean or double that the runtime passes in and the extension hands back.
 */
package com.adobe.fre;

public class FREObject {
    private final Object value;

    private FREObject(Object value) {
        this.value = value;
    }

    /**
     * Never throws FREWrongThreadException in this stub, unlike AIR, which throws it when called
     * from a thread the runtime is not calling the extension on.
     */
    public static FREObject newObject(String value) throws FREWrongThreadException {
        return new FREObject(value);
    }

    public static FREObject newObject(int value) throws FREWrongThreadException {
        return new FREObject(value);
    }

    public static FREObject newObject(boolean value) throws FREWrongThreadException {
        return new FREObject(value);
    }

    public String getAsString()
            throws FRETypeMismatchException, FREInvalidObjectException, FREWrongThreadException {
        return as(String.class);
    }

    public int getAsInt()
            throws FRETypeMismatchException, FREInvalidObjectException, FREWrongThreadException {
        return as(Integer.class);
    }

    public boolean getAsBool()
            throws FRETypeMismatchException, FREInvalidObjectException, FREWrongThreadException {
        return as(Boolean.class);
    }

    private <T> T as(Class<T> type) throws FRETypeMismatchException, FREInvalidObjectException {
        if (value == null) {
            throw new FREInvalidObjectException("The object holds no value.");
        }
        if (!type.isInstance(value)) {
            throw new FRETypeMismatchException("The object is a " + value.getClass().getSimpleName()
                    + ", not a " + type.getSimpleName() + ".");
        }
        return type.cast(value);
    }

    @Override
    public String toString() {
        return value instanceof String ? "\"" + value + "\"" : String.valueOf(value);
    }
}
