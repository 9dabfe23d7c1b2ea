// Stand-in for the Adobe AIR runtime's com.adobe.fre API (FlashRuntimeExtensions): only what the extension calls.
// An FREObject holds one ActionScript value; reading it as another type throws, as AIR does.
package com.adobe.fre;

public class FREObject {

    final Object value;

    FREObject(Object value) {
        this.value = value;
    }

    public static FREObject newObject(String value) throws FREWrongThreadException {
        return new FREObject(value);
    }

    public static FREObject newObject(boolean value) throws FREWrongThreadException {
        return new FREObject(value);
    }

    public static FREObject newObject(int value) throws FREWrongThreadException {
        return new FREObject(value);
    }

    public String getAsString() throws FRETypeMismatchException, FREInvalidObjectException, FREWrongThreadException {
        return as(String.class);
    }

    public int getAsInt() throws FRETypeMismatchException, FREInvalidObjectException, FREWrongThreadException {
        return as(Integer.class);
    }

    public boolean getAsBool() throws FRETypeMismatchException, FREInvalidObjectException, FREWrongThreadException {
        return as(Boolean.class);
    }

    public double getAsDouble() throws FRETypeMismatchException, FREInvalidObjectException, FREWrongThreadException {
        // An ActionScript int is a Number too.
        return as(Number.class).doubleValue();
    }

    private <T> T as(Class<T> type) throws FRETypeMismatchException {
        if (!type.isInstance(value)) {
            throw new FRETypeMismatchException("not a " + type.getSimpleName() + ": " + value);
        }
        return type.cast(value);
    }
}
