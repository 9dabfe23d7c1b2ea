/*
 * Serializable, fully mutable record of a GWF identity and its token: id, email, username, token
 * and token name, each with a getter and a setter.
 */
package com.meldelix.api.util;

import java.io.Serializable;

public class GwfTokenInfo implements Serializable {
	/**
	 * Fixed serialization id, which keeps stored instances readable while the field layout stays
	 * compatible.
	 */
	private static final long serialVersionUID = 3523624132276382101L;
	private String mGwfId;
	private String mGwfEmail;
	private String mGwfUsername;
	private String mGwfToken;
	private String mGwfTokenName;

	/**
	 * Passes each argument through its setter rather than assigning fields directly; null
	 * arguments are stored as given.
	 */
	public GwfTokenInfo(String gwfId, String gwfEmail, String gwfUsername,
			String gwfToken, String gwfTokenName) {
		setGwfId(gwfId);
		setGwfEmail(gwfEmail);
		setGwfUsername(gwfUsername);
		setGwfToken(gwfToken);
		setGwfTokenName(gwfTokenName);
	}

	public String getGwfId() {
		return mGwfId;
	}

	public void setGwfId(String gwfId) {
		this.mGwfId = gwfId;
	}

	public String getGwfEmail() {
		return mGwfEmail;
	}

	public void setGwfEmail(String gwfEmail) {
		this.mGwfEmail = gwfEmail;
	}

	public String getGwfUsername() {
		return mGwfUsername;
	}

	public void setGwfUsername(String gwfUsername) {
		this.mGwfUsername = gwfUsername;
	}

	public String getGwfToken() {
		return mGwfToken;
	}

	public void setGwfToken(String gwfToken) {
		this.mGwfToken = gwfToken;
	}

	public String getGwfTokenName() {
		return mGwfTokenName;
	}

	public void setGwfTokenName(String gwfTokenName) {
		this.mGwfTokenName = gwfTokenName;
	}
}
