// Stand-in for the Burstly ads SDK (an ad service that is not rebuilt): only the members the extension calls.
package com.burstly.lib.ui;

public class AdSize {
}
