/*
 * Registers the social-network bridge functions under the names callers use to invoke them.
 * addFunctions fills a map supplied by the caller with one new function instance per put. A name
 * must be in the map before it can be called, and a later put with the same key replaces the
 * earlier entry.
 */
package com.meldelix.sdk.mobile.ane.extensions.misocial;

import com.adobe.fre.FREFunction;

import java.util.Map;

public class MiSocialFunctions
{
	public static void addFunctions(Map<String,FREFunction> functionMap)
	{
		functionMap.put("misocial_connectToSN", new ConnectToSN());
		// Both "misocial_disconnectfromSN" and "misocial_disconnectFromSN" are registered, so
		// either spelling reaches a DisconnectFromSN.
		functionMap.put("misocial_disconnectfromSN", new DisconnectFromSN());
		functionMap.put("misocial_getFriendsOnSN", new GetFriendsOnSN());
		functionMap.put("misocial_disconnectFromSN", new DisconnectFromSN());
		functionMap.put("misocial_isNeighbor", new IsNeighbor());
		functionMap.put("misocial_deleteNeighbor", new DeleteNeighbors());
		functionMap.put("misocial_getSentNeighborInvitesOnSN", new GetSentNeighborInvitesOnSN());
		functionMap.put("misocial_getPendingNeighborInvitesOnSN", new GetPendingNeighborInvitesOnSN());
		functionMap.put("misocial_getNeighborsOnSN", new GetNeighborsOnSN());
		functionMap.put("misocial_denyNeighbors", new DenyNeighbors());
		functionMap.put("misocial_confirmNeighbors", new ConfirmNeighbors());
		functionMap.put("misocial_getFriendsWithRecentlySentRequestsOnSN", new GetFriendsWithRecentlySentRequestOnSN());
		functionMap.put("misocial_addNeighbors", new AddNeighbors());
		functionMap.put("misocial_publishFeedToFriendOnSN", new PublishFeedToFriendOnSN());
		functionMap.put("misocial_publishFeedOnSN", new PublishFeedOnSN());
		functionMap.put("misocial_sendRequestToFriends", new SendRequestToFriends());
		functionMap.put("misocial_getNonAppUsingFriendsOnSN", new GetNonAppUsingFriendsOnSN());
		functionMap.put("misocial_getAppUsingFriendsOnSN", new GetAppUsingFriendsOnSN());
		// This key was already put above, so this put replaces that instance with a new
		// GetFriendsOnSN and only one entry remains.
		functionMap.put("misocial_getFriendsOnSN", new GetFriendsOnSN());
		functionMap.put("misocial_initializeWithZliveAppId", new InitializeWithZliveAppID());
		functionMap.put("misocial_getUserInfo", new GetUserInfo());
		functionMap.put("misocial_getUserSession", new GetUserSession());
		functionMap.put("misocial_getPaginatedFriendsOnSN", new GetPaginatedFriendsOnSN());
		functionMap.put("misocial_getPaginatedAppUsingFriendsOnSN", new GetPaginatedAppUsingFriendsOnSN());
		functionMap.put("misocial_isFacebookSessionValid",new IsFacebookSessionValid());
		functionMap.put("misocial_gameDapiCall",new GameDapiCall());
		
	}
}
