package com.meldelix.sdk.mobile.ane.extensions.misc;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREInvalidObjectException;
import com.adobe.fre.FREObject;
import com.adobe.fre.FRETypeMismatchException;
import com.adobe.fre.FREWrongThreadException;
import com.meldelix.sdk.promotions.PromoRequest;

/**
 * Returns true when at least one installed activity can handle ACTION_VIEW for the given URL.
 */
public class CanAppHandlePlayUrl implements FREFunction {

    @Override
    public FREObject call(FREContext context, FREObject[] args) {
        String playUrl = null;
        FREObject result = null;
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

        // A null or unreadable URL answers false without querying the package manager.
        if(playUrl == null){
            try {
                result = FREObject.newObject(isIntentSafe);
                return result;
            } catch (FREWrongThreadException e) {
                e.printStackTrace();
            }
        }
        isIntentSafe = PromoRequest.canAppHandlePlayUrl(context.getActivity().getApplicationContext(), playUrl);
        try {
            result = FREObject.newObject(isIntentSafe);
        } catch (FREWrongThreadException e) {
            e.printStackTrace();
        }

        return result;
    }

}
