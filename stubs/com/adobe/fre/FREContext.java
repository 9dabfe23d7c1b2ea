// Stand-in for the Adobe AIR runtime's com.adobe.fre API (FlashRuntimeExtensions): only what the extension calls.
// The host (AirHost) binds the activity and receives the status events.
package com.adobe.fre;

import android.app.Activity;

import java.util.Map;

public abstract class FREContext {

    Activity activity;
    AirHost host;

    public abstract Map<String, FREFunction> getFunctions();

    public abstract void dispose();

    public Activity getActivity() {
        if (activity == null) {
            throw new IllegalStateException("no activity bound to the context");
        }
        return activity;
    }

    /** Resolves "type.name" in the application's resources; an unknown name throws, as AIR does. */
    public int getResourceId(String typeDotName) {
        final int dot = typeDotName.indexOf('.');
        final Activity act = getActivity();
        final int id = act.getResources().getIdentifier(typeDotName.substring(dot + 1),
                typeDotName.substring(0, dot), act.getPackageName());
        if (id == 0) {
            throw new IllegalArgumentException("no resource " + typeDotName);
        }
        return id;
    }

    /** Hands the event to the host's queue; any thread may call it. */
    public void dispatchStatusEventAsync(String code, String level) {
        host.events.add(new AirHost.StatusEvent(code, level));
    }
}
