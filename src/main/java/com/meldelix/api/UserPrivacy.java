package com.meldelix.api;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class UserPrivacy
{
    //The values of the privacy keys.
	public static final String USER = "user";
	public static final String FRIENDS = "friends";
	public static final String EVERYONE = "everyone";
	
	/**
	 * Shared across all instances and refilled by every constructor. Until the first UserPrivacy
	 * is built, the static getValue and getKey find nothing.
	 */
	private static HashMap<String, String> sPrivacyValues = new HashMap<String, String>();
	
	//Map of the key/values.
	private final HashMap<String,String> mPrivacySettings = new HashMap<String,String>();
	
	/**
	 * Constructor, inits object based on the JSON object that is passed in.
	 */
    public UserPrivacy(JSONObject jsonObject)
    {
    	// Setup label to value look up
		sPrivacyValues.put("Only Me", USER);
		sPrivacyValues.put("Friends", FRIENDS);
		sPrivacyValues.put("Everyone", EVERYONE);
                
		if (jsonObject != null)
		{
            Iterator<String> iter = jsonObject.keys();
            while (iter.hasNext())
            {
                String key = iter.next();
                String value = null;
                try
                {
                    // Each value must be a JSON string. Any other type throws ClassCastException
                    // out of the constructor.
                    value = (String) jsonObject.get(key);
                } 
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
                mPrivacySettings.put(key, value);
            }
		}
    }
    
    /**
     * 
     * @return Returns the JSON object formatted in the JSON string.
     */
    public String getValue()
    {
    	String result = null;
    	
    	JSONObject obj = new JSONObject(mPrivacySettings);
    	result = obj.toString();
    	
    	return result;
    }
    
    /**
     * Looks up a specific key.
     * @param key Key to look up in the map.
     * @return Returns the value of the current key.
     */
    public String getPrivacy(String key)
    {
        return mPrivacySettings.get(key);
    }
    
    /**
     * Sets the key with the new value.
     * @param key Key to set value for.
     * @param value Value to set for key.
     */
    public void setPrivacy(String key, String value)
    {
        mPrivacySettings.put(key, value);
    }
    
    public Set<String> getPrivacyKeys()
    {
    	return mPrivacySettings.keySet();
    }

    public boolean isFieldPrivate(String fieldName, boolean friend) 
    {
        boolean value = false;
        // A field is private when set to "user", or to "friends" for a viewer who is not a friend.
        // "everyone", unknown values and absent keys count as public.
        if (    getPrivacy(fieldName) != null
            &&  (   getPrivacy(fieldName).equals(UserPrivacy.USER)
                 || getPrivacy(fieldName).equals(UserPrivacy.FRIENDS) && friend == false ) ) 
        {
            value = true;
        }
        return value;
	}

    public static String getValue(String key)
    {
        return sPrivacyValues.get(key);
    }
    
    /**
     * Reverse label lookup, e.g. "friends" gives "Friends". It returns "" rather than null when
     * nothing matches.
     */
    public static String getKey(String value)
    {
        String key = "";
        for (String tempKey : sPrivacyValues.keySet())
        {
            if (sPrivacyValues.get(tempKey).equals(value))
            {
                key = tempKey;
                break;
            }
        }
        return key;
    }
}
