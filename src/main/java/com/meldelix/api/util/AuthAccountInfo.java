/*
 * Holds the account fields of an authenticated user. The zid, GWF id and verified flag are fixed
 * at construction, while the username and email addresses can be changed through setters. The
 * one-argument constructor sets verified to false and leaves every other field null.
 */
package com.meldelix.api.util;

import java.util.ArrayList;
import java.util.List;

public class AuthAccountInfo {

	private final String mZid;
	private String mUsername;
	private final String mGwfId;
	private final Boolean mVerified;
	private String mEmailAddress;
	private ArrayList<String> mOtherEmailAddresses;

	public AuthAccountInfo(String zid) {
		this(zid, null, null, false, null);
	}

	public AuthAccountInfo(String zid, String username, String gwfId,
			Boolean verified, String emailAddress) {
		mZid = zid;
		mUsername = username;
		mGwfId = gwfId;
		mVerified = verified;
		mEmailAddress = emailAddress;
	}

	public String getZid() {
		return mZid;
	}

	public void setUsername(String username) {
		mUsername = username;
	}

	public String getUsername() {
		return mUsername;
	}

	public String getGwfId() {
		return mGwfId;
	}

	public Boolean isVerified() {
		return mVerified;
	}

	public String getEmailAddress() {
		return mEmailAddress;
	}
	
	public void setEmailAddress(String mEmailAddress) {
		this.mEmailAddress = mEmailAddress;
	}

	/**
	 * Returns the stored list itself, or null if setOtherEmailAddresses was never called.
	 */
	public List<String> getOtherEmailAddresses() {
		return mOtherEmailAddresses;
	}

	public void setOtherEmailAddresses(ArrayList<String> mOtherEmailAddresses) {
		this.mOtherEmailAddresses = mOtherEmailAddresses;
	}

	@Override
	public String toString() {
		// Calls toString on the Boolean directly, so verified must be non-null here; only zid,
		// username and verified are printed.
		return "zid: " + mZid + ", username: " + mUsername + ", verified: "
				+ mVerified.toString();
	}
}
