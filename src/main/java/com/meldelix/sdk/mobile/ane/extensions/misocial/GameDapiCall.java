/*
 * Forwards an AIR call to MiSocial.gameDapiCall and reports the outcome to the caller through
 * Utilities.callCallback2 under a callback id. All seven arguments are checked first, and a wrong
 * count or a null required argument throws InvalidParameterException out of call, while any later
 * fault is only logged. On success the response's data object, or an empty object, is sent with
 * code 0 and "OK". On error the listener inspects the response, picks a code and a message, and
 * sends the first call's data, or an empty object, with them.
 */
package com.meldelix.sdk.mobile.ane.extensions.misocial;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.meldelix.core.dapi.DAPIResponse;
import com.meldelix.core.net.request.ResponseListener;
import com.meldelix.core.util.Log;
import com.meldelix.core.util.SocialUtil;
import com.meldelix.sdk.misocial.MiSocial;
import com.meldelix.sdk.mobile.ane.Utilities;
import com.meldelix.sdk.mobile.ane.extensions.ZdkANEContext;

import java.security.InvalidParameterException;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class GameDapiCall implements FREFunction {

    /**
     * Codes 100 to 103 replace the incoming error code in onError, depending on which part of the
     * response is missing or carries an error.
     */
    private final int kMeldelixDapiJsonError = 100;
    private final int kMeldelixDapiServerResponseError = 101;
    private final int kMeldelixDapiServerResultNotSuccess = 102;
    private final int kMeldelixDapiCoreError = 103;
    private final int kMeldelixDapiGenericError = 104;

    @Override
    public FREObject call(FREContext ctx, FREObject[] parameters) {
        // Exactly seven arguments are expected, in this order: cbId, baseURL, apiVer, api, pairs,
        // snid, immediate.
        if (parameters == null || parameters.length != 7) {
            throw new InvalidParameterException("Invalid parameters for gameDapiCall method.");
        }

        if (parameters[0] == null) {
            throw new InvalidParameterException("Invalid parameter [cbId] for gameDapiCall method.");
        }
        if (parameters[1] == null) {
            throw new InvalidParameterException("Invalid parameter [baseURL] for gameDapiCall method.");
        }
        if (parameters[2] == null) {
            throw new InvalidParameterException("Invalid parameter [apiVer] for gameDapiCall method.");
        }
        if (parameters[3] == null) {
            throw new InvalidParameterException("Invalid parameter [api] for gameDapiCall method.");
        }
        // Index 4 (pairs) is the only argument that is not checked here; a null there is passed on
        // as a null string.
        if (parameters[5] == null) {
            throw new InvalidParameterException("Invalid parameter [snid] for gameDapiCall method.");
        }
        if (parameters[6] == null) {
            throw new InvalidParameterException("Invalid parameter [immediate] for gameDapiCall method.");
        }

        try {
            final String cbId, baseURL, apiVer, api, snidStr;
            final String pairs;
            final boolean immediate;

            //get params
            cbId = parameters[0].getAsString();
            baseURL = parameters[1].getAsString();
            apiVer = parameters[2].getAsString();
            api = parameters[3].getAsString();
            pairs = parameters[4] == null ? null : parameters[4].getAsString();
            snidStr = parameters[5].getAsString();
            // A value that is not a Boolean makes getAsBool throw; the catch below logs it, and
            // neither a request nor a callback follows.
            immediate = parameters[6].getAsBool();

            final SocialUtil.SNID snid = SocialUtil.SNID.getSNID(snidStr);           
            
            MiSocial.gameDapiCall(baseURL, apiVer, api, pairs, snid, immediate,
                new ResponseListener<DAPIResponse>() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, DAPIResponse content) {
                        try {
                            JSONObject jsonObj = new JSONObject();
                            // A null content still produces a success callback, with an empty
                            // object as its data.
                            if (content != null) {
                                jsonObj = content.getDataJSONObject();
                            }
                            Utilities.callCallback2(ctx, cbId, jsonObj, 0, "OK");
                        } catch (Exception e) {
                            Log.e(ZdkANEContext.TAG, e.getMessage(), e);
                        }
                    }

                    @Override
                    public void onError(int errorCode, String errorMessage, DAPIResponse content) {
                        try {
                            JSONObject jsonObj = null;
                            JSONObject errorObj;

                            // With null content none of the checks below run, so the incoming
                            // errorCode and errorMessage are sent unchanged, with empty data.
                            if (content != null) {
                                // Later checks overwrite earlier ones. Example: calls
                                // [{"data":{"a":1},"error":{"e":5}}] with no top-level error gives
                                // code 102, the message {"e":5} and the data {"a":1}.
                                JSONArray calls = content.getCalls();
                                if (calls != null) {
                                    // Only the first entry is read; when it is missing or not an
                                    // object the code becomes 101.
                                    JSONObject callData = calls.optJSONObject(0);
                                    if (callData != null) {
                                        jsonObj = callData.optJSONObject("data");

                                        JSONObject dapiError = callData.optJSONObject("error");
                                        if (dapiError != null) {
                                            errorCode = kMeldelixDapiServerResultNotSuccess;
                                            errorMessage = dapiError.toString();
                                        }
                                    } else {
                                        errorCode = kMeldelixDapiServerResponseError;
                                        String message = "DAPI wire protocolo error: Pasrsed DAPI response doesnt have 'calls' key";
                                        String type = "Unknown Error";
                                        errorMessage = "{\"message\":\"" + message + "\", \"type\":\"" + type + "\"}";
                                    }

                                } else {
                                    // A response with no calls array gets code 100 and a
                                    // hand-built JSON message with "message" and "type" keys.
                                    errorCode = kMeldelixDapiJsonError;
                                    String message = "DAPI wire protocolo error: Pasrsed DAPI response doesnt have any object for 'calls' key";
                                    String type = "Unknown Error";
                                    errorMessage = "{\"message\":\"" + message + "\", \"type\":\"" + type + "\"}";
                                }

                                // This check runs last, so a top-level error replaces any code
                                // chosen above with 103 while keeping any data already taken from
                                // the first call.
                                errorObj = content.getError();
                                if (errorObj != null) {
                                    errorCode = kMeldelixDapiCoreError;
                                    errorMessage = errorObj.toString();
                                }
                            }

                            // The callback always gets an object, never null, even when the first
                            // call has no "data".
                            if (jsonObj == null) {
                                jsonObj = new JSONObject();
                            }
                            Utilities.callCallback2(ctx, cbId, jsonObj, errorCode, errorMessage);
                        } catch (Exception e) {
                            Log.e(ZdkANEContext.TAG, e.getMessage(), e);
                        }
                    }

                }
            );

        } catch (Exception e) {
            // Only faults after validation land here, since the parameter checks above throw
            // before the try.
            Log.e(ZdkANEContext.TAG, e.getMessage(), e);
        }
        return null;
    }

}
