/*
 * Registers the experiment bridge functions by name in the caller's map, pairing each name with a
 * fresh FREFunction instance.
 */
package com.meldelix.sdk.mobile.ane.extensions.experiment;

import com.adobe.fre.FREFunction;
import com.meldelix.sdk.mobile.ane.extensions.NullFREFunction;

import java.util.Map;

public class ExperimentFunctions {

	public static void addFunctions(Map<String, FREFunction> functionMap) {
		// These three names are bound to NullFREFunction instead of an experiment call; Map.put
		// replaces any entry already stored under the same name.
		functionMap.put("experiment_initialize", new NullFREFunction());
		functionMap.put("experiment_prefetch", new NullFREFunction());
		functionMap.put("experiment_setClientId", new NullFREFunction());
		functionMap.put("experiment_setSnID", new Setup());
		functionMap.put("experiment_exists", new Exists());
		functionMap.put("experiment_logAndGet", new LogAndGet());
		functionMap.put("experiment_get", new Get());
		functionMap.put("experiment_logGoal", new LogGoal());
		functionMap.put("experiment_getMetadata", new GetMetadata());
		functionMap.put("experiment_getDate", new GetDate());

	}
}
