/*
 * Opens FriendsActivity from ActionScript. It first copies resource ids from the extension context
 * into the shared static map ZdkANEContext.resources, keyed by the same "type.name" strings passed
 * to getResourceId, so code elsewhere can look them up. It then reads the launch arguments and the
 * session of the network last chosen through ConnectToSN, and passes all of them to the activity
 * as intent extras. Any exception is logged, no activity starts, and null is returned.
 */
package com.meldelix.sdk.mobile.ane.extensions.msc;

import android.content.Intent;
import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.meldelix.core.usersession.FacebookUserSession;
import com.meldelix.core.usersession.UserSession;
import com.meldelix.core.usersession.UserSessionManager;
import com.meldelix.sdk.mobile.ane.extensions.ZdkANEContext;
import com.meldelix.sdk.mobile.ane.extensions.misocial.ConnectToSN;
import com.meldelix.sdk.msc.friends.FriendsActivity;

public class AppLaunchRequest implements FREFunction {
	
	public FREObject call(FREContext context, FREObject[] args) {
		try {
			//layouts
			ZdkANEContext.resources.put("layout.friends_activity", context.getResourceId("layout.friends_activity"));
			// Each put stores the id fetched from the extension context under its lookup name. A
			// key that is put again is overwritten with the newly fetched id.
			ZdkANEContext.resources.put("id.webview_loading_overlay", context.getResourceId("id.webview_loading_overlay"));
			ZdkANEContext.resources.put("id.search_cont", context.getResourceId("id.search_cont"));
			ZdkANEContext.resources.put("id.search", context.getResourceId("id.search"));
			ZdkANEContext.resources.put("id.cancel", context.getResourceId("id.cancel"));
			ZdkANEContext.resources.put("id.btn_back", context.getResourceId("id.btn_back"));
			ZdkANEContext.resources.put("id.webview_scroll_cont", context.getResourceId("id.webview_scroll_cont"));
			ZdkANEContext.resources.put("id.header_spinner", context.getResourceId("id.header_spinner"));
			ZdkANEContext.resources.put("id.tab_group", context.getResourceId("id.tab_group"));
			ZdkANEContext.resources.put("id.title_text", context.getResourceId("id.title_text"));
			ZdkANEContext.resources.put("id.friends_inner_layout", context.getResourceId("id.friends_inner_layout"));
			ZdkANEContext.resources.put("id.close_btn", context.getResourceId("id.close_btn"));
			// The menu id goes into the same map as layouts and views; only the prefix of the key
			// separates the resource types.
			ZdkANEContext.resources.put("menu.friends_activity_menu", context.getResourceId("menu.friends_activity_menu"));
			
			//frag am layout
			ZdkANEContext.resources.put("id.fa_comment_cont", context.getResourceId("id.fa_comment_cont"));
			ZdkANEContext.resources.put("id.fa_comment", context.getResourceId("id.fa_comment"));
			ZdkANEContext.resources.put("id.fa_comment_post", context.getResourceId("id.fa_comment_post"));
			
			// These entries cover the layout, button and text of the entice view, all registered
			// before the activity can need them.
			ZdkANEContext.resources.put("layout.fb_entice_layout", context.getResourceId("layout.fb_entice_layout"));
			ZdkANEContext.resources.put("id.fb_btn", context.getResourceId("id.fb_btn"));
			ZdkANEContext.resources.put("id.entice_txt", context.getResourceId("id.entice_txt"));
			
			//tab layout
			ZdkANEContext.resources.put("id.tab_group", context.getResourceId("id.tab_group"));
			
			//strings
			ZdkANEContext.resources.put("string.games_title", context.getResourceId("string.games_title"));
			
			ZdkANEContext.resources.put("drawable.icn_games", context.getResourceId("drawable.icn_games"));
			ZdkANEContext.resources.put("string.feeds_title", context.getResourceId("string.feeds_title"));
			ZdkANEContext.resources.put("drawable.icn_feeds", context.getResourceId("drawable.icn_feeds"));
			
			ZdkANEContext.resources.put("drawable.icn_friends", context.getResourceId("drawable.icn_friends"));
			ZdkANEContext.resources.put("string.friends_title", context.getResourceId("string.friends_title"));
			ZdkANEContext.resources.put("string.title_comment", context.getResourceId("string.title_comment"));
			ZdkANEContext.resources.put("string.title_prof", context.getResourceId("string.title_prof"));
			ZdkANEContext.resources.put("string.title_notif", context.getResourceId("string.title_notif"));
			ZdkANEContext.resources.put("string.title_status", context.getResourceId("string.title_status"));
			
			ZdkANEContext.resources.put("string.no_connection_title", context.getResourceId("string.no_connection_title"));
			ZdkANEContext.resources.put("string.no_connection_message", context.getResourceId("string.no_connection_message"));
			
			//drawables
			ZdkANEContext.resources.put("drawable.tab_bg_left", context.getResourceId("drawable.tab_bg_left"));
			ZdkANEContext.resources.put("drawable.tab_bg_right", context.getResourceId("drawable.tab_bg_right"));
			ZdkANEContext.resources.put("drawable.tab_bg_mid", context.getResourceId("drawable.tab_bg_mid"));
			
			ZdkANEContext.resources.put("drawable.blank", context.getResourceId("drawable.blank"));
			
			ZdkANEContext.resources.put("string.no_connection_title", context.getResourceId("string.no_connection_title"));
			ZdkANEContext.resources.put("string.no_connection_message", context.getResourceId("string.no_connection_message"));
			ZdkANEContext.resources.put("string.close", context.getResourceId("string.close"));

			// These entries register the layout and views of the status screen.
			ZdkANEContext.resources.put("layout.status_activity", context.getResourceId("layout.status_activity"));
			ZdkANEContext.resources.put("id.btn_back", context.getResourceId("id.btn_back"));
			ZdkANEContext.resources.put("id.input_field", context.getResourceId("id.input_field"));
			ZdkANEContext.resources.put("id.btn_back", context.getResourceId("id.btn_back"));
			ZdkANEContext.resources.put("id.share", context.getResourceId("id.share"));
			
			// Arguments 0 to 3 are read as strings and argument 5 as an int. A value of another
			// type throws here, before the session is read or the activity starts.
			String gid = args[0].getAsString();
			String trkid = args[1].getAsString();
			String url = args[2].getAsString();
			String dapi = args[3].getAsString();
			int pgview = args[5].getAsInt();

			// Uses the network chosen by the last ConnectToSN call. A null session makes the token
			// line below throw, and the launch is then only logged.
			UserSession session = UserSessionManager.getInstance(context.getActivity()).getSession(ConnectToSN.snid);
			// The app id also comes from the static state kept by ConnectToSN, so it matches the
			// network whose session was just fetched.
			String fbappid = ConnectToSN.appId;
			String fbToken = session.mToken;
			// Casting to FacebookUserSession means any other session type throws
			// ClassCastException and the launch is only logged.
			Long fbExpires = ((FacebookUserSession)session).mAccessTokenExpires;
			
			// The intent targets FriendsActivity through the application context, but it is
			// started from the AIR activity below.
			Intent i = new Intent(context.getActivity().getApplicationContext(), FriendsActivity.class);
			i.putExtra("gid", gid);
			i.putExtra("trkid", trkid);
			i.putExtra("url", url);
			i.putExtra("dapiUrl", dapi);
			i.putExtra("fbappid", fbappid);
			i.putExtra("pgview", pgview);
			i.putExtra("uid", session.mUserId);
			i.putExtra("aToken", fbToken);
			// The expiry is sent as text; a null Long becomes the string "null" instead of
			// failing.
			i.putExtra("exp", String.valueOf(fbExpires));
		
			// Nothing is reported back to ActionScript; the only signal of a failure is the log
			// entry below.
			context.getActivity().startActivity(i);

		} 		
		
		catch (Exception e){
			Log.e(ZdkANEContext.TAG, e.getMessage(), e);
		}		
		return null;
	}
	
}
