/*
 * Shows a two-button alert and reports the user's choice asynchronously. The call reads a callback
 * id, title and message from args[0] to args[2] and builds the dialog on the extension's activity.
 * It returns null at once. Later, each button's listener sends a JSON object naming the pressed
 * button back through Utilities.callCallback under that id, then dismisses the dialog.
 */
package com.meldelix.sdk.mobile.ane.extensions.misc;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.meldelix.core.util.Log;
import com.meldelix.sdk.mobile.ane.Utilities;
import com.meldelix.sdk.mobile.ane.extensions.ZdkANEContext;

import org.json.JSONObject;

public class ShowDialog implements FREFunction {

    @Override
    public FREObject call(final FREContext context, FREObject[] args) {
        try
        {
            final AlertDialog alertDialog = new AlertDialog.Builder(context.getActivity()).create();
            // Final so both listeners can capture it. Both buttons reply under this one id, so the
            // caller tells the choice apart by the "key" value, not by the id.
            final String cbId = args[0].getAsString();
            alertDialog.setTitle(args[1].getAsString());
            alertDialog.setMessage(args[2].getAsString());

            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    JSONObject obj = new JSONObject();
                    try
                    {
                        // The reply is {"key":"OK"} with status 0 and an empty message. The cancel
                        // button sends {"key":"CANCEL"} the same way.
                        obj.put("key", "OK");


                        Utilities.callCallback(context, cbId, obj, 0, "");
                        alertDialog.dismiss();
                    } catch (Exception e)
                    {
                        Log.e(ZdkANEContext.TAG, e.getMessage(), e);
                    }
                }
            });

            alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "CANCEL", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    JSONObject obj = new JSONObject();
                    try
                    {
                        obj.put("key", "CANCEL");
                        Utilities.callCallback(context, cbId, obj, 0, "");
                        alertDialog.dismiss();
                    } catch (Exception e)
                    {
                        Log.e(ZdkANEContext.TAG, e.getMessage(), e);
                    }
                }
            });

            alertDialog.show();
        } catch (Exception e)
        {
            // Any failure while building or showing the dialog, such as a missing argument, is
            // logged, and no callback is ever sent.
            Log.e(ZdkANEContext.TAG, e.getMessage(), e);
        }
        return null;
    }

}
