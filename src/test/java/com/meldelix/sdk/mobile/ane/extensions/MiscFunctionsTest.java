package com.meldelix.sdk.mobile.ane.extensions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.DialogInterface;
import android.os.Build;

import com.meldelix.sdk.mobile.ane.AneTestCase;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;

public class MiscFunctionsTest extends AneTestCase {

    @Test
    public void deviceInfoComesFromBuild() {
        ShadowBuild.setBrand("acme");
        ShadowBuild.setProduct("rocket");
        assertEquals(Build.VERSION.RELEASE, call("misc_getOSVersion"));
        assertEquals("acme", call("misc_getVendor"));
        assertEquals("rocket", call("misc_getDeviceVersion"));
        assertNull(call("misc_initialize"));
    }

    @Test
    public void dialogButtonsReportToTheCallback() throws Exception {
        call("misc_showDialog", "cb1", "Title", "Message");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("OK", awaitEnvelope("cb1").getJSONObject("data").getString("key"));

        call("misc_showDialog", "cb2", "Title", "Message");
        dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals("CANCEL", awaitEnvelope("cb2").getJSONObject("data").getString("key"));
    }

    @Test
    public void playUrlNeedsAnAppThatHandlesIt() {
        assertEquals(false, call("misc_canAppHandlePlayUrl", "market://details?id=game"));
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("market");
        ComponentName store = new ComponentName("com.store", "com.store.Main");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(store);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(store, filter);
        assertEquals(true, call("misc_canAppHandlePlayUrl", "market://details?id=game"));
    }
}
