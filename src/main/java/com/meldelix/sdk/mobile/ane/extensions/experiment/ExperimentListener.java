/*
 * Abstract base for the anonymous handlers, redeclaring onError and onResponse so every subclass
 * must implement both.
 */
package com.meldelix.sdk.mobile.ane.extensions.experiment;

import com.meldelix.api.Experiment;

public abstract class ExperimentListener<Response> implements Experiment.ExperimentHandler<Response> {

	public abstract void onError(int code, String message);

	@Override
	public abstract void onResponse(Response response);

}
