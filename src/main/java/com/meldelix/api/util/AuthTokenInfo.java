/*
 * Serializable holder for an authentication token and the identity it belongs to, optionally with
 * a master token alongside the regular one. Each of the three constructors fills a different
 * subset of fields and leaves the rest null. Only the master token and its expiry can be changed
 * afterwards.
 */
package com.meldelix.api.util;

import java.io.Serializable;

public class AuthTokenInfo implements Serializable {
    
    /**
     * Fixed serialization id; changing it makes previously serialized instances fail to
     * deserialize.
     */
    private static final long serialVersionUID = -6659883743171049763L;
    
    private String mZid;
    private String mUserId;
    private String mGwfId;
    private String mToken;
    private String mAppId;
    private String mNetwork;
    private Integer mExpires;
    private Boolean mValid;
    
    private String mMasterToken;
    private Integer mMasterExpires;

    public AuthTokenInfo(String zid, String gwfId, Boolean valid, Integer expires, String token) {
        mZid = zid;
        mGwfId = gwfId;
        mValid = valid;
        mExpires = expires;
        mToken = token;
    }

    /**
     * Unlike the first constructor, this one also records the user id, app id and network, but no
     * master token.
     */
    public AuthTokenInfo(String zid, String userId, String gwfId, String appId, String network, Boolean valid, Integer expires, String token) {
        mValid = valid;
        mExpires = expires;
        mAppId = appId;
        mUserId = userId;
        mZid = zid;
        mGwfId = gwfId;
        mNetwork = network;
        mToken = token;
    }
    
    // Holds both the master and the regular token info
    public AuthTokenInfo(String zid, String userId, Boolean valid, String masterToken, Integer masterExpires, String token, Integer expires) {
        // Leaves gwfId, appId and network null, so getGwfId returns null for objects built here.
        mZid = zid;
        mUserId = userId;
        mValid = valid; 
        mMasterToken = masterToken;
        mMasterExpires = masterExpires;
        mToken = token;
        mExpires = expires;
    }
       
    public String getZid() {
        return mZid;
    }

    public String getGwfId() {
        return mGwfId;
    }
    
    public String getUserId() {
    	return mUserId;
    }
    
    public String getAppId() {
    	return mAppId;
    }
    
    public String getNetwork() {
    	return mNetwork;
    }
    
    public String getToken() {
    	return mToken;
    }
    
    public Integer getExpires() {
    	return mExpires;
    }

    public Boolean isValid() {
        return mValid;
    }
    
    public String getMasterToken() {
		return mMasterToken;
	}

	public void setMasterToken(String mMasterToken) {
		this.mMasterToken = mMasterToken;
	}

	public Integer getMasterExpires() {
		return mMasterExpires;
	}

	public void setMasterExpires(Integer mMasterExpires) {
		this.mMasterExpires = mMasterExpires;
	}
	
	@Override
	public String toString() {
		// Omits gwfId and the valid flag; null fields print as the text null, and both token
		// strings appear in full.
		StringBuilder result = new StringBuilder("zid:" + mZid + ", appId:" + mAppId + ", userId:" + mUserId + 
							", masterToken:" + mMasterToken + ", masterExpires:" + mMasterExpires + ", token:" + mToken + 
							", expires:" + mExpires + ", network:" + mNetwork);
		return result.toString();
	}
}
