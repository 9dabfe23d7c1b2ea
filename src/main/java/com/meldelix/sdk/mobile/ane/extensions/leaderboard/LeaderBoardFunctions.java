/*
 * Registers the leaderboard functions into the extension's name-to-function map, seven entries in
 * all. Each key gets a new instance, with "leaderboard_initialize" mapped to a NullFREFunction.
 * Map.put replaces any earlier entry under the same key.
 */
package com.meldelix.sdk.mobile.ane.extensions.leaderboard;

import com.adobe.fre.FREFunction;
import com.meldelix.sdk.mobile.ane.extensions.NullFREFunction;

import java.util.Map;

public class LeaderBoardFunctions {

	@SuppressWarnings("rawtypes")
	public static void addFunctions(Map<String, FREFunction> mFunctions) {
		
		// Initialize
		FREFunction f = new NullFREFunction();
		mFunctions.put("leaderboard_initialize", f);
		
		// Setup
		f = new Setup();
		// The setSnID name is served by Setup, which stores the SNID on Leaderboard.
		mFunctions.put("leaderboard_setSnID", f);
		
		// Create
		f = new Create();
		mFunctions.put("leaderboard_create", f);
		
		// Delete
		f = new Delete();
		mFunctions.put("leaderboard_delete", f);
		
		// Get List
		f = new GetList();
		mFunctions.put("leaderboard_getList", f);
		
		// Get Config
		f = new GetConfig();
		mFunctions.put("leaderboard_getConfig", f);
		
		// Set Score
		f = new SetScore();
		mFunctions.put("leaderboard_setScore", f);
	}

}
