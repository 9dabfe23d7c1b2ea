/*
 * Sets up push notifications for the app. It first initialises PushNotificationManager with the
 * application context, the SNID parsed from args[1] and the device UUID, then registers with the
 * sender ID from args[2]. Only when that registration succeeds does it register the token, and
 * both results are merely logged. The call returns null and makes no callback.
 */
package com.meldelix.sdk.mobile.ane.extensions.pushnotifications;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.meldelix.core.util.Log;
import com.meldelix.core.util.SocialUtil;
import com.meldelix.core.util.UuidManager;
import com.meldelix.sdk.mobile.ane.extensions.ZdkANEContext;
import com.meldelix.sdk.push.PushNotificationManager;
import com.meldelix.sdk.push.PushResponseListener;

public class PushNotificationsStoreInitialize implements FREFunction {

	@Override
	public FREObject call(final FREContext context, FREObject[] args) {
		try {
			args[0].getAsString();
			SocialUtil.SNID SNID = SocialUtil.SNID.getSNID(args[1].getAsString());
			String senderId = args[2].getAsString();

			// An empty sender ID is replaced by a fixed default address.
			if (senderId.equals("")) {
				senderId = "push-sender@mail.example";
			}
			// init runs before registerForPushNotifications in the same call, so registration sees
			// the manager state set here.
			PushNotificationManager.INSTANCE.init(context.getActivity().getApplicationContext(), SNID,
					UuidManager.getUuid(context.getActivity().getApplicationContext()));
			PushNotificationManager.INSTANCE.registerForPushNotifications(senderId, false,
					new PushResponseListener<String>() {

						@Override
						public void onSuccess(String result) {
							Log.i(ZdkANEContext.TAG, "SUCCESS " + result);

							PushNotificationManager.INSTANCE.registerToken(false, new PushResponseListener<Boolean>() {

								@Override
								public void onSuccess(Boolean result) {
									Log.i(ZdkANEContext.TAG, "register Token successful");
								}

								@Override
								public void onError(String error) {
									Log.i(ZdkANEContext.TAG, "register Token error");
								}
							});

						}

						@Override
						public void onError(String error) {
							Log.e(ZdkANEContext.TAG, error);
						}

					});
		} catch (Exception e) {
            // Failures such as missing arguments end here with only a log entry.
            Log.e(ZdkANEContext.TAG, e.getMessage(), e);
		}

		return null;
	}
}
