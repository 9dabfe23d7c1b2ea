/*
 * Reports, as an ActionScript Boolean, whether any installed activity can open the URL in args[0]
 * with ACTION_VIEW. An unreadable argument gives false. Otherwise the package manager is queried,
 * and a non-empty match list gives true.
 */
package com.meldelix.sdk.mobile.ane.extensions.misc;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREInvalidObjectException;
import com.adobe.fre.FREObject;
import com.adobe.fre.FRETypeMismatchException;
import com.adobe.fre.FREWrongThreadException;

import java.util.List;

public class CanAppHandlePlayUrl implements FREFunction {

    @Override
    public FREObject call(FREContext context, FREObject[] args) {
        String playUrl = null;
        FREObject result = null;
        // Stays false unless the query below finds at least one matching activity.
        boolean isIntentSafe = false;

        try {
            playUrl = args[0].getAsString();

        } catch (FRETypeMismatchException e1) {
            e1.printStackTrace();
        } catch (FREInvalidObjectException e1) {
            e1.printStackTrace();
        } catch (FREWrongThreadException e1) {
            e1.printStackTrace();
        }

        // Reached when getAsString threw, because the catches above only print the stack trace.
        if(playUrl == null){
            try {
                result = FREObject.newObject(isIntentSafe);
                return result;
            } catch (FREWrongThreadException e) {
                e.printStackTrace();
            }
        }
        Uri uri = Uri.parse(playUrl);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        PackageManager packageManager = context.getActivity().getApplicationContext().getPackageManager();
        // Flags 0 applies no extra filtering. For example, a URL whose scheme two installed apps
        // handle returns two entries, so the size is 2 and the answer is true. An unknown scheme
        // returns an empty list and the answer is false.
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent, 0);
        if(list.size() > 0)
            isIntentSafe = true;
        try {
            // If the Boolean cannot be created on this thread, result stays null and null is
            // returned.
            result = FREObject.newObject(isIntentSafe);
        } catch (FREWrongThreadException e) {
            e.printStackTrace();
        }

        return result;
    }

}
