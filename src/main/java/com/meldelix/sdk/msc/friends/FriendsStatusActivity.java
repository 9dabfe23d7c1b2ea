/*
 * Shows a simple screen where the user types a status message, and returns that message to the
 * calling activity. The layout and view ids are looked up by name through ZdkANEContext.resources.
 * Share, the back button and the system back key all end in dialogComplete, which finishes the
 * activity with result code ACTIVITY_RESULT_STATUS.
 */
package com.meldelix.sdk.msc.friends;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.meldelix.sdk.mobile.ane.extensions.ZdkANEContext;

public class FriendsStatusActivity extends Activity {
    public static final int ACTIVITY_RESULT_STATUS = 99642;
    public static final String KEY_POST_MESSAGE = "postmsg";
    EditText mInputField = null;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ZdkANEContext.resources.get("layout.status_activity"));

        Button backButton = (Button) this.findViewById(ZdkANEContext.resources.get("id.btn_back"));
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialogComplete(null);
            }
        });

        this.mInputField = (EditText) this.findViewById(ZdkANEContext.resources.get("id.input_field"));

        Button shareButton = (Button) this.findViewById(ZdkANEContext.resources.get("id.share"));
        shareButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Editable txt = mInputField.getText();
                // An empty field does nothing and keeps the screen open, so a blank message is
                // never returned.
                if (txt != null && txt.length() > 0) {
                    dialogComplete(txt.toString());
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        dialogComplete(null);
    }

    /**
     * Share and cancel return the same result code. The caller tells them apart by whether the
     * KEY_POST_MESSAGE extra is present, and it is present only for a non-empty message.
     */
    private void dialogComplete(String postMessage) {
        Intent data = new Intent();
        if (postMessage != null && postMessage.length() > 0) {
            data.putExtra(KEY_POST_MESSAGE, postMessage);
        }

        this.setResult(ACTIVITY_RESULT_STATUS, data);
        this.finish();
    }

}
