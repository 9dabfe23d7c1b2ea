// Stand-in for the Adobe AIR runtime's com.adobe.fre API (FlashRuntimeExtensions): only what the extension calls.
package com.adobe.fre;

public class FREInvalidObjectException extends Exception {
}
