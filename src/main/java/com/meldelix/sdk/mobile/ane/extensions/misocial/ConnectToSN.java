/*
 * Connects the user to a social network through a helper activity, because MiSocial.connectToSN
 * takes an Activity and its login results arrive through onActivityResult. The FRE call first
 * caches several login-screen resource ids in ZdkANEContext.resources. It saves the callback id,
 * network and app id, initializes the connection manager, and then starts ConnectToSNActivity. The
 * activity runs the connect, forwards activity results to MiSocial.authorizeCallback, and reports
 * the user id or the error through the context saved in freContext, then finishes. Static fields
 * carry state from call to the activity, so call must run before the activity is created.
 */
package com.meldelix.sdk.mobile.ane.extensions.misocial;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.meldelix.core.net.ConnectionManager;
import com.meldelix.core.util.Log;
import com.meldelix.core.util.SocialUtil;
import com.meldelix.sdk.misocial.MiSocial;
import com.meldelix.sdk.mobile.ane.Utilities;
import com.meldelix.sdk.mobile.ane.extensions.ZdkANEContext;

import org.json.JSONObject;

public class ConnectToSN implements FREFunction {
    /**
     * Holds the FRE context for the activity's callbacks, since Android creates the activity and
     * gives it no FREContext. It is set on every call, so a second connect replaces the context
     * used by an activity that is still open.
     */
    protected static FREContext freContext;
    /**
     * Holds the network chosen by the last connect. AddNeighbors also writes it, and
     * ConnectToSNActivity copies it in onCreate instead of receiving it as an intent extra.
     */
    public static SocialUtil.SNID snid;
    protected static MiSocial miSocial;
    protected static String cbIdString;
    public static String appId;

    @Override
    public FREObject call(final FREContext context, FREObject[] args) {

        // The cast is outside the try block, so a context of another type throws out of call
        // instead of being logged.
        final ZdkANEContext zContext = (ZdkANEContext)context;

        try {
            Log.i(ZdkANEContext.TAG, "Calling into context");
            Log.i(ZdkANEContext.TAG, "Resource ID: " + zContext.getResourceId("drawable.close"));
            // Each id is cached in the static map under the same "type.name" string used to look
            // it up, so later readers use that key.
            ZdkANEContext.resources.put("drawable.close", context.getResourceId("drawable.close"));
            ZdkANEContext.resources.put("string.com_facebook_loading", context.getResourceId("string.com_facebook_loading"));
            ZdkANEContext.resources.put("layout.com_facebook_login_activity_layout", context.getResourceId("layout.com_facebook_login_activity_layout"));
            ZdkANEContext.resources.put("id.com_facebook_login_activity_progress_bar", context.getResourceId("id.com_facebook_login_activity_progress_bar"));
            ZdkANEContext.resources.put("drawable.com_facebook_close", context.getResourceId("drawable.com_facebook_close"));
            ZdkANEContext.resources.put("string.com_facebook_internet_permission_error_title", context.getResourceId("string.com_facebook_internet_permission_error_title"));
            ZdkANEContext.resources.put("string.com_facebook_internet_permission_error_message", context.getResourceId("string.com_facebook_internet_permission_error_message"));
            cbIdString = args[0].getAsString();
            snid = SocialUtil.SNID.getSNID(args[1].getAsString());
            appId = args[2].getAsString();
            // The connection manager is initialized with the extension's activity before the
            // helper activity is started.
            ConnectionManager.INSTANCE.init(context.getActivity());
            freContext = context;
            Intent intent = new Intent(context.getActivity().getApplicationContext(), ConnectToSNActivity.class);
            // Needed because the activity is started from the application context, not from an
            // Activity. Without this flag, Android refuses to start it.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Only the callback id and app id travel as extras. The network comes from the static
            // snid.
            intent.putExtra("cbId", cbIdString);
            intent.putExtra("appId", appId);
            context.getActivity().getApplicationContext().startActivity(intent);
        } catch (Exception e) {
            Log.e(ZdkANEContext.TAG, e.getMessage(), e);
        }
        return null;
    }

    /**
     * A short-lived activity that hosts the connect request and closes itself after the success or
     * error reply has been sent.
     */
    public static class ConnectToSNActivity extends Activity {
        /**
         * Per-instance copies of the connect parameters that shadow the static fields of the same
         * names, so a later connect call does not change this instance's callback id.
         */
        private String cbIdString;
        private String appId;
        private SocialUtil.SNID snid;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // getExtras returns null when the intent carries no extras, so this activity expects
            // to be started by the intent built in call.
            Bundle extras = getIntent().getExtras();
            this.cbIdString = extras.getString("cbId");
            this.appId = extras.getString("appId");
            snid = ConnectToSN.snid;
            MiSocial.connectToSN(this, snid, appId, new SocialUtil.SocialResponseListener<String>() {
                @Override
                public void onRequestComplete(String zid) {
                    Log.i(ZdkANEContext.TAG, "connect to sn success: " + zid);
                    JSONObject json = new JSONObject();
                    try {
                        json.put("zid", zid);
                        // The reply is {"zid": id} with status 0, sent through the static
                        // freContext because this activity holds no FRE context.
                        Utilities.callCallback(freContext, cbIdString, json, 0, "");
                        ConnectToSNActivity.this.finish();
                    } catch (Exception e) {
                        Log.e(ZdkANEContext.TAG, e.getMessage(), e);
                    }
                }

                @Override
                public void onError(int statusCode, String statusMsg) {
                    try {
                        Log.i(ZdkANEContext.TAG, "This is the status error " + String.valueOf(statusCode));
                        Log.i(ZdkANEContext.TAG, "ERROR " + statusMsg);
                        // Errors reach the same callback id with a null payload and the service's
                        // status code and message.
                        Utilities.callCallback(freContext, cbIdString, null, statusCode, statusMsg);
                        ConnectToSNActivity.this.finish();
                    } catch (Exception e) {
                        Log.e(ZdkANEContext.TAG, e.getMessage(), e);
                    }
                }
            });
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            // Forwards each activity result unchanged to MiSocial.authorizeCallback after the
            // framework handling.
            MiSocial.authorizeCallback(requestCode, resultCode, data);
        }
    }

}
