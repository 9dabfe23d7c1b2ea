/*
 * Turns a JSON array of file path patterns from ActionScript into a list of strings and passes it
 * to Patcher.INSTANCE.purgePatchedFiles. Any exception is logged and null is returned.
 */
package com.meldelix.sdk.mobile.ane.extensions.patcher;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.meldelix.core.util.Log;
import com.meldelix.sdk.mobile.ane.extensions.ZdkANEContext;
import com.meldelix.sdk.patch.Patcher;

import java.util.ArrayList;

import org.json.JSONArray;

public class PurgePatcherFilesMatchingPatterns implements FREFunction
{
	@Override
	public FREObject call(FREContext context, FREObject[] passedArgs) {
		JSONArray filePathPatterns = null;
		try {
			// A null first argument skips parsing, and the purge then runs with an empty list.
			// Malformed JSON throws, and no purge happens.
			if (passedArgs[0] != null) {
				String filePathPatternsArrayJson = passedArgs[0].getAsString();
				filePathPatterns = new JSONArray(filePathPatternsArrayJson);
			}
			
			ArrayList<String> filePathPatternsArray = new ArrayList<String>();
			
			if (filePathPatterns != null) {
				int count = filePathPatterns.length();
				for (int i = 0; i < count; ++i) {
					// toString() also accepts elements that are not strings; for example, 5
					// becomes "5".
					filePathPatternsArray.add(filePathPatterns.get(i).toString());
				}
			}
			
			Patcher.INSTANCE.purgePatchedFiles(filePathPatternsArray);
		} catch (Exception e) {
			Log.e(ZdkANEContext.TAG, e.getMessage(), e);
		}
		return null;
	}
}
