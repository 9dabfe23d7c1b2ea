// Stand-in for the Adobe AIR runtime host: it does what AIR does with the extension. It creates the initializer
// named in the extension descriptor, initializes it, creates a context, binds the app's Activity, calls
// functions by their ActionScript names with plain Java values (String, Integer, Boolean, Double, null) and
// collects the status events the context dispatches.
package com.adobe.fre;

import android.app.Activity;

import com.meldelix.sdk.mobile.ane.extensions.ZDKAneExtension;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class AirHost {

    /** One StatusEvent as ActionScript sees it: code and level. */
    public static final class StatusEvent {
        public final String code;
        public final String level;

        StatusEvent(String code, String level) {
            this.code = code;
            this.level = level;
        }

        @Override
        public String toString() {
            return code + " " + level;
        }
    }

    public final BlockingQueue<StatusEvent> events = new LinkedBlockingQueue<StatusEvent>();
    public final FREExtension extension = new ZDKAneExtension();
    public final FREContext context;
    private final Map<String, FREFunction> functions;

    public AirHost(Activity activity) {
        extension.initialize();
        context = extension.createContext("");
        context.activity = activity;
        context.host = this;
        functions = context.getFunctions();
    }

    /** Calls the function registered under name and returns the plain value of its result (or null). */
    public Object call(String name, Object... args) {
        final FREFunction function = functions.get(name);
        if (function == null) {
            throw new IllegalArgumentException("no function " + name);
        }
        final FREObject[] freArgs = new FREObject[args.length];
        for (int i = 0; i < args.length; i++) {
            freArgs[i] = args[i] == null ? null : new FREObject(args[i]);
        }
        final FREObject result = function.call(context, freArgs);
        return result == null ? null : result.value;
    }
}
