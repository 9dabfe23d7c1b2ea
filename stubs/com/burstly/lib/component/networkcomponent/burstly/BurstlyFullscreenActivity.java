// Stand-in for the Burstly ads SDK (an ad service that is not rebuilt): only the members the extension calls.
// Shows an interstitial ad (a plain coloured view), wrapped by the registered decorators; tells the
// requesting view's listener when it is presented and when it is dismissed.
package com.burstly.lib.component.networkcomponent.burstly;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import com.burstly.lib.ui.IBurstlyAdListener;

import java.util.LinkedHashMap;
import java.util.Map;

public class BurstlyFullscreenActivity extends Activity {

    public interface IDecorator {
        View decorate(View contentView, Activity activity);
    }

    private static final String NETWORK = "burstly";
    private static final Map<String, IDecorator> DECORATORS = new LinkedHashMap<String, IDecorator>();

    public static IBurstlyAdListener sListener;

    public static void addDecorator(String key, IDecorator decorator) {
        DECORATORS.put(key, decorator);
    }

    public static void removeDecorator(String key) {
        DECORATORS.remove(key);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View content = new View(this);
        content.setBackgroundColor(Color.rgb(3, 169, 244));
        for (IDecorator decorator : DECORATORS.values()) {
            content = decorator.decorate(content, this);
        }
        setContentView(content);
        if (sListener != null) {
            sListener.adNetworkPresentFullScreen(NETWORK);
        }
    }

    @Override
    public void finish() {
        super.finish();
        if (sListener != null) {
            sListener.adNetworkDismissFullScreen(NETWORK);
        }
    }
}
