// Stand-in for the Facebook Android SDK 3.x (com.facebook.LoginActivity), the sign-in screen a Session starts
// for a result. It only shows the SDK's progress layout; the answer (user id and token, or a cancel) is the
// result that the test or run gives back to the activity that started it.
package com.facebook;

import android.app.Activity;
import android.os.Bundle;

public class LoginActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final int layout = getResources().getIdentifier("com_facebook_login_activity_layout", "layout", getPackageName());
        if (layout != 0) {
            setContentView(layout);
        }
    }
}
