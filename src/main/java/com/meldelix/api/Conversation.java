package com.meldelix.api;

import android.content.Context;
import android.text.TextUtils;

import com.meldelix.core.dapi.DAPIClient;
import com.meldelix.core.dapi.DAPIRequest;
import com.meldelix.core.dapi.DAPIResponse;
import com.meldelix.core.net.ConnectionManager;
import com.meldelix.core.net.request.ResponseListener;
import com.meldelix.core.usersession.UserSession;
import com.meldelix.core.usersession.UserSessionManager;
import com.meldelix.core.util.Log;
import com.meldelix.core.util.SocialUtil.SNID;
import com.meldelix.core.util.SocialUtil.SocialResponseListener;

import java.security.InvalidParameterException;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Conversation {
	
	public static final String TAG = Conversation.class.getSimpleName();
	
	public static final String GET = "conversation.get";
	public static final String CREATE = "conversation.create";
	public static final String JOIN = "conversation.join";
	public static final String LIKE = "conversation.like";
	public static final String UNLIKE = "conversation.unlike";
	public static final String MESSAGE = "conversation.message";
	public static final String HIDE_MESSAGE = "conversation.hideMessage";
	public static final String SHOW_MESSAGE = "conversation.showMessage";
	public static final String LIKE_MESSAGE = "conversation.likeMessage";
	public static final String UNLIKE_MESSAGE = "conversation.unlikeMessage";
	public static final String EDIT_MESSAGE = "conversation.editMessage";
	public static final String SUBSCRIBE = "conversation.subscribe";
	public static final String UNSUBSCRIBE = "conversation.unsubscribe";
	public static final String LIST_ALL = "conversation.listAll";
	public static final String MARK_READ = "conversation.markRead";
	public static final String MESSAGES = "conversation.messages";
	
	public static final String PARAM_IDS = "ids";
	public static final String PARAM_ID = "id";
	public static final String PARAM_MESSAGE_ID = "messageID";
	public static final String PARAM_SUBSCRIBERS = "subs";
	public static final String PARAM_MESSAGE = "message";
	public static final String PARAM_META = "meta";
	public static final String PARAM_TEXT = "text";
	public static final String PARAM_TIME = "time";	
	
    public static final String PARAM_FILTER_ATTRIBUTES = "attrs";
    public static final String PARAM_FILTER_TIME_SINCE = "since";
    public static final String PARAM_FILTER_TIME_TILL = "till";
    public static final String PARAM_FILTER_PAGE = "page";
    public static final String PARAM_FILTER_PAGE_SIZE = "size";
    public static final String PARAM_FILTER_PAGE_OFFSET = "offset";
    public static final String PARAM_IMPL_FILTER_TIME = "time";
	
	/**
	 * Social network used for every request. It is static, so a change applies to all callers and
	 * to the shared client on its next queue call.
	 */
	private static SNID mSnId = SNID.Anonymous;
	private final ConversationClient mDapiClient;
	private final Context mContext;
	
	/**
	 * Process-wide singleton, set once by getSharedInstance and never cleared.
	 */
	private static Conversation mConversation;
	/**
	 * Listener for queued (non-immediate) requests. It is static and shared, so a later queued
	 * call replaces it, and it may be null if nothing has set it yet. Each queued request keeps
	 * the listener that was current when it was queued.
	 */
	private static SocialResponseListener<JSONObject> mListener;
	
	/**
	 * Lazily creates one shared instance per process; synchronized so concurrent first calls
	 * cannot build two. The Context from the first call is kept for the life of the instance, and
	 * later Context arguments are ignored.
	 */
	public static synchronized Conversation getSharedInstance(Context context) {
		if(mConversation == null) {
			mConversation = new Conversation(context);
		}
		return mConversation;
	}
	
	/**
	 * A null argument is ignored, so the network id can never become null once set.
	 */
	public static void setSnid(SNID snId) {
        if (snId != null) {
        	mSnId = snId;
        }
    }
	
	public static SNID getSnid() {
        return mSnId;
    } 
	
	public static void setListener(SocialResponseListener<JSONObject> listener) {
		mListener = listener;
	}

	/**
	 * The client is built with whatever network id is current at construction time. queue()
	 * re-applies mSnId before each use, so later setSnid calls still take effect for queued
	 * requests.
	 */
	private Conversation(Context context) {
		mContext = context;
		mDapiClient = new ConversationClient(context, null, mSnId);
	}
	
    /**
     * Sends one request at once, outside the client's queue. The session must already exist for
     * the given network; otherwise InvalidParameterException is thrown before anything is logged
     * or sent.
     */
    private void executeDapiCall(SNID network, String method,
            JSONObject argList, ResponseListener<DAPIResponse> listener)
            throws InvalidParameterException, IllegalStateException {
        UserSession session = UserSessionManager.getInstance(mContext).getSession(network);
        if (null == session) {
            throw new InvalidParameterException(
                    "User session is null. No valid session found for snid: " + network);
        }
        Log.d(TAG, argList.toString());
        Log.d(TAG, method);
        // The argument list is serialized here, so changes made to argList after this line do not
        // reach the request.
        DAPIRequest request = new DAPIRequest(UserSession.sDapiUrl, method, argList.toString(), session.mAppId,
                network, session.getDapiToken(), session.getDapiUser(), listener);
        // The connection manager is initialized before every request, so a call made before any
        // other setup still has a context to work with.
        ConnectionManager.INSTANCE.init(mContext);
        ConnectionManager.INSTANCE.executeRequest(request, null);
    }
	
	/**
	 * Adds a request to the client's queue instead of sending it now. Every queued request gets a
	 * new response listener wrapping the static mListener as it is now, so its reply reaches the
	 * listener set for it. Any exception, including a null params, is printed and swallowed, and
	 * the caller is never told.
	 */
	protected void queue(String method, JSONObject params) {
		
		try {
			mDapiClient.setSocialNetworkId(mSnId);
			mDapiClient.call(method, params.toString(), new MeldelixConversationResponseListener(mListener,
                    421));
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
     * Retrieves the data for a list of conversations 
     * @param conversationIds - Required Field: A list of conversation ids to retrieve from the DAPI
     * @param optionalArgs - A JSONObject containing the parameters to use in pagination.
     * PLEASE NOTE THAT INCLUDING A LIST OF IDS IN THE PARAMETERS JSON WILL BE IGNORED IN FAVOR OF THE ARRAY OF 
     * ids PASSED IN AS THE FIRST ARGUMENT.
     * @param immediate - Should the request be executed immediately
     * @param listener - the listener for the request
     * @throws InvalidParameterException - thrown when malformed data is sent as arguments to the DAPI request
     */
	public void get(JSONArray conversationIds, JSONObject optionalArgs, boolean immediate, SocialResponseListener<JSONObject> listener)
			throws InvalidParameterException {
		
		if(listener == null) {
			throw new InvalidParameterException("get - Need a listener to callback");
		}
		if(conversationIds == null) {
			throw new InvalidParameterException("get - Must specify the list of ConversationIds being accessed");
		}
		
		try {
			JSONObject argList = optionalArgs;
			if(argList == null) {
				argList = new JSONObject();
			}
			// The ids always overwrite any "ids" key in optionalArgs. optionalArgs is changed in
			// place when it is not null, so the caller's object keeps the ids afterward.
			argList.put(PARAM_IDS, conversationIds);
			
			// A queued call stores the listener in the shared static field, and its request keeps
			// it, so requests queued earlier still report to their own listeners.
			if(immediate == false) {
				mListener = listener;
				queue(Conversation.GET, argList);
			} else {
				// Immediate calls wrap this listener directly and do not touch the shared one.
				this.executeDapiCall(mSnId, Conversation.GET, argList,
						new MeldelixConversationResponseListener(listener, 421));
			}
		} catch (JSONException e) {
			Log.e(TAG, "Unable to create getList request", e);
			// JSON failures are reported through the listener with code 429, not thrown. Transport
			// and DAPI failures use 421 instead.
			listener.onError(429, e.getMessage());
		}
	}
	
	
    /**
     * Creates a new conversation
     * @param optionalArgs - A JSONObject containing the parameters to initialize the conversation.
     * @param listener - the listener for the request
     * @throws InvalidParameterException - thrown when malformed data is sent as arguments to the DAPI request
     */
	public void create(JSONObject optionalArgs, SocialResponseListener<JSONObject> listener) throws InvalidParameterException {
		
		// Only the listener is required. A null optionalArgs becomes an empty object, so the
		// request always carries a JSON body.
		if(listener == null) {
			throw new InvalidParameterException("get - Need a listener to callback");
		}
		
		// Unlike get, create adds no keys of its own and sends the caller's object unchanged.
		JSONObject argList = optionalArgs;
		if(argList == null) {
			argList = new JSONObject();
		}
		
		// A missing session throws InvalidParameterException out of this method instead of
		// reaching the listener.
		this.executeDapiCall(mSnId, Conversation.CREATE, argList,
				new MeldelixConversationResponseListener(listener, 421) {});
	}
	
	
	/**
     * The created user joins the conversation.
     * @param conversationId - the Id of the conversation being joined
     * @param optionalArgs - A JSONObject containing the parameters for the join.
     * @param listener - the listener for the request
     * @throws InvalidParameterException - thrown when malformed data is sent as arguments to the DAPI request
     */
	public void join(String conversationId, JSONObject optionalArgs, SocialResponseListener<JSONObject> listener) throws InvalidParameterException {
		
		if(listener == null) {
			throw new InvalidParameterException("get - Need a listener to callback");
		}
		if(TextUtils.isEmpty(conversationId)) {
			throw new InvalidParameterException("unlike - Must specify the ConversationId being liked");
		}
		
		// From here on, the required fields are written into the caller's optionalArgs,
		// overwriting any keys with the same names.
		JSONObject argList = optionalArgs;
		try {
			if(argList == null) {
				argList = new JSONObject();
			}
			// The conversation id always replaces any "id" key in optionalArgs.
			argList.put(PARAM_ID, conversationId);
			
			this.executeDapiCall(mSnId, Conversation.JOIN, argList,
					new MeldelixConversationResponseListener(listener, 421) {});
		} catch(JSONException e) {
			Log.e(TAG, "Unable to create like request", e);
    		listener.onError(429, e.getMessage());
		}
	}
	
    /**
     * The created user likes the conversation.
     * @param conversationId - the Id of the conversation being liked
     * @param optionalArgs - A JSONObject containing the parameters to initialize the like
     * @param listener - the listener for the request
     * @throws InvalidParameterException - thrown when malformed data is sent as arguments to the DAPI request
     */
	public void like(String conversationId, JSONObject optionalArgs, SocialResponseListener<JSONObject> listener) throws InvalidParameterException {
		
		if(listener == null) {
			throw new InvalidParameterException("get - Need a listener to callback");
		}
		if(TextUtils.isEmpty(conversationId)) {
			throw new InvalidParameterException("like - Must specify the ConversationId being liked");
		}
		
		JSONObject argList = optionalArgs;
		try {
			if(argList == null) {
				argList = new JSONObject();
			}
			argList.put(PARAM_ID, conversationId);
			
			this.executeDapiCall(mSnId, Conversation.LIKE, argList,
					new MeldelixConversationResponseListener(listener, 421) {});
		} catch(JSONException e) {
			Log.e(TAG, "Unable to create like request", e);
    		listener.onError(429, e.getMessage());
		}
	}
	
    /**
     * The created user unlikes the conversation.
     * @param conversationId - the Id of the conversation being unliked
     * @param optionalArgs - A JSONObject containing the parameters to initialize the unlike
     * @param listener - the listener for the request
     * @throws InvalidParameterException - thrown when malformed data is sent as arguments to the DAPI request
     */
	public void unlike(String conversationId, JSONObject optionalArgs, SocialResponseListener<JSONObject> listener) throws InvalidParameterException {
		
		if(listener == null) {
			throw new InvalidParameterException("get - Need a listener to callback");
		}
		if(TextUtils.isEmpty(conversationId)) {
			throw new InvalidParameterException("unlike - Must specify the ConversationId being liked");
		}
		
		JSONObject argList = optionalArgs;
		try {
			if(argList == null) {
				argList = new JSONObject();
			}
			argList.put(PARAM_ID, conversationId);
			
			this.executeDapiCall(mSnId, Conversation.UNLIKE, argList,
					new MeldelixConversationResponseListener(listener, 421) {});
		} catch(JSONException e) {
			Log.e(TAG, "Unable to create unlike request", e);
    		listener.onError(429, e.getMessage());
		}
	}
	
	
    /**
     * The created user messages the conversation.
     * @param conversationId - the Id of the conversation being messaged on
     * @param text - the text of the message
     * @param optionalArgs - A JSONObject containing the parameters to initialize the message
     * @param listener - the listener for the request
     * @throws InvalidParameterException - thrown when malformed data is sent as arguments to the DAPI request
     */
	public void message(String conversationId, String text, JSONObject optionalArgs, SocialResponseListener<JSONObject> listener) throws InvalidParameterException {
	
		if(listener == null) {
			throw new InvalidParameterException("get - Need a listener to callback");
		}
		if(TextUtils.isEmpty(conversationId)) {
			throw new InvalidParameterException("conversationId - Must specify the ConversationId being messaged on");
		}
		if(TextUtils.isEmpty(text)) {
			throw new InvalidParameterException("text - Must specify the text for the message");
		}
		
		JSONObject argList = optionalArgs;
		try {
			if(argList == null) {
				argList = new JSONObject();
			}
			// Both required keys overwrite caller-supplied ones, so optionalArgs cannot change the
			// target conversation or the message text.
			argList.put(PARAM_ID, conversationId);
			argList.put(PARAM_TEXT, text);
			
			this.executeDapiCall(mSnId, Conversation.MESSAGE, argList,
					new MeldelixConversationResponseListener(listener, 421) {});
		} catch(JSONException e) {
			Log.e(TAG, "Unable to create message request", e);
    		listener.onError(429, e.getMessage());
		}
	}
	
    /**
     * The created user hides the chosen message.
     * @param conversationId - the Id of the conversation the message belongs to
     * @param messageId - the Id of the message being hidden
     * @param optionalArgs - A JSONObject containing the parameters to initialize the message
     * @param listener - the listener for the request
     * @throws InvalidParameterException - thrown when malformed data is sent as arguments to the DAPI request
     */
	public void hideMessage(String conversationId, String messageId, JSONObject optionalArgs, SocialResponseListener<JSONObject> listener) throws InvalidParameterException {
		
		if(listener == null) {
			throw new InvalidParameterException("get - Need a listener to callback");
		}
		if(TextUtils.isEmpty(conversationId)) {
			throw new InvalidParameterException("conversationId - Must specify the ConversationId being messaged on");
		}
		if(TextUtils.isEmpty(messageId)) {
			throw new InvalidParameterException("messageId - Must specify the messageId of the message being edited");
		}
		
		JSONObject argList = optionalArgs;
		try {
			if(argList == null) {
				argList = new JSONObject();
			}
			// The conversation id and the message id are both required and both overwrite the
			// caller's keys.
			argList.put(PARAM_ID, conversationId);
			argList.put(PARAM_MESSAGE_ID, messageId);
			
			this.executeDapiCall(mSnId, Conversation.HIDE_MESSAGE, argList,
					new MeldelixConversationResponseListener(listener, 421) {});
		} catch(JSONException e) {
			Log.e(TAG, "Unable to create message request", e);
    		listener.onError(429, e.getMessage());
		}
	}
	
    /**
     * The created user shows the chosen message.
     * @param conversationId - the Id of the conversation the message belongs to
     * @param messageId - the Id of the message being shown
     * @param optionalArgs - A JSONObject containing the parameters to initialize the message
     * @param listener - the listener for the request
     * @throws InvalidParameterException - thrown when malformed data is sent as arguments to the DAPI request
     */	
	public void showMessage(String conversationId, String messageId, JSONObject optionalArgs, SocialResponseListener<JSONObject> listener) throws InvalidParameterException {
	
		if(listener == null) {
			throw new InvalidParameterException("get - Need a listener to callback");
		}
		if(TextUtils.isEmpty(conversationId)) {
			throw new InvalidParameterException("conversationId - Must specify the ConversationId being messaged on");
		}
		if(TextUtils.isEmpty(messageId)) {
			throw new InvalidParameterException("messageId - Must specify the messageId of the message being edited");
		}
		
		JSONObject argList = optionalArgs;
		try {
			if(argList == null) {
				argList = new JSONObject();
			}
			argList.put(PARAM_ID, conversationId);
			argList.put(PARAM_MESSAGE_ID, messageId);
			
			this.executeDapiCall(mSnId, Conversation.SHOW_MESSAGE, argList,
					new MeldelixConversationResponseListener(listener, 421) {});
		} catch(JSONException e) {
			Log.e(TAG, "Unable to create message request", e);
    		listener.onError(429, e.getMessage());
		}
	}
	
    /**
     * The created user edits the chosen message.
     * @param conversationId - the Id of the conversation the message belongs to
     * @param messageID - the Id of the message being edited
     * @param meta - the JSONObject containing any desired information to add to the message
     * @param optionalArgs - A JSONObject containing the parameters to initialize the message
     * @param immediate - Should the request be executed immediately
     * @param listener - the listener for the request
     * @throws InvalidParameterException - thrown when malformed data is sent as arguments to the DAPI request
     */
	public void editMessage(String conversationId, String messageID, JSONObject meta, JSONObject optionalArgs, boolean immediate, SocialResponseListener<JSONObject> listener) throws InvalidParameterException {
		
		if(listener == null) {
			throw new InvalidParameterException("get - Need a listener to callback");
		}
		if(TextUtils.isEmpty(conversationId)) {
			throw new InvalidParameterException("message - Must specify the ConversationId to which the message being edited belongs");
		}
		if(TextUtils.isEmpty(messageID)) {
			throw new InvalidParameterException("messageId - Must specify the messageId of the message being edited");
		}
		// meta must be a non-null object, but an empty JSONObject passes the check.
		if(meta == null) {
			throw new InvalidParameterException("meta - Must specify the meta for the message being edited");
		}
		
		try {
			JSONObject argList = optionalArgs;
			if(argList == null) {
				argList = new JSONObject();
			}
			argList.put(PARAM_ID, conversationId);
			argList.put(PARAM_MESSAGE_ID, messageID);
			// meta is stored by reference, so changes to it before serialization show up in the
			// request.
			argList.put(PARAM_META, meta);
			
			// Same queuing rules as get: a queued edit sets the static listener.
			if (immediate == false) {
				mListener = listener;
				this.queue(Conversation.EDIT_MESSAGE, argList);
			} else {
				this.executeDapiCall(mSnId, Conversation.EDIT_MESSAGE, argList,
						new MeldelixConversationResponseListener(listener, 421));
			}
		} catch(JSONException e) {
			Log.e(TAG, "Unable to create message request", e);
    		listener.onError(429, e.getMessage());
		}
	}
	
    /**
     * The created user likes the chosen message.
     * @param conversationId - the Id of the conversation the message belongs to
     * @param messageID - the Id of the message being liked
     * @param optionalArgs - A JSONObject containing the parameters to initialize the message
     * @param listener - the listener for the request
     *  @throws InvalidParameterException - thrown when malformed data is sent as arguments to the DAPI request
     */
	public void likeMessage(String conversationId, String messageID, JSONObject optionalArgs, SocialResponseListener<JSONObject> listener) throws InvalidParameterException {
		
		if(listener == null) {
			throw new InvalidParameterException("get - Need a listener to callback");
		}
		if(TextUtils.isEmpty(conversationId)) {
			throw new InvalidParameterException("message - Must specify the ConversationId to which the message being liked belongs");
		}
		if(TextUtils.isEmpty(messageID)) {
			throw new InvalidParameterException("messageId - Must specify the messageId of the message being liked");
		}
		
		JSONObject argList = optionalArgs;
		try {
			if(argList == null) {
				argList = new JSONObject();
			}
			argList.put(PARAM_ID, conversationId);
			argList.put(PARAM_MESSAGE_ID, messageID);
			
			this.executeDapiCall(mSnId, Conversation.LIKE_MESSAGE, argList,
					new MeldelixConversationResponseListener(listener, 421) {});
		} catch(JSONException e) {
			Log.e(TAG, "Unable to create message request", e);
    		listener.onError(429, e.getMessage());
		}
	}
	
    /**
     * The created user unlikes the chosen message.
     * @param conversationId - the Id of the conversation the message belongs to
     * @param messageID - the Id of the message being unliked
     * @param optionalArgs - A JSONObject containing the parameters to initialize the message
     * @param listener - the listener for the request
     *  @throws InvalidParameterException - thrown when malformed data is sent as arguments to the DAPI request
     */
	public void unlikeMessage(String conversationId, String messageID, JSONObject optionalArgs, SocialResponseListener<JSONObject> listener) throws InvalidParameterException {
		
		if(listener == null) {
			throw new InvalidParameterException("get - Need a listener to callback");
		}
		if(TextUtils.isEmpty(conversationId)) {
			throw new InvalidParameterException("message - Must specify the ConversationId to which the message being unliked belongs");
		}
		if(TextUtils.isEmpty(messageID)) {
			throw new InvalidParameterException("messageId - Must specify the messageId of the message being unliked");
		}
		
		JSONObject argList = optionalArgs;
		try {
			if(argList == null) {
				argList = new JSONObject();
			}
			argList.put(PARAM_ID, conversationId);
			argList.put(PARAM_MESSAGE_ID, messageID);
			
			this.executeDapiCall(mSnId, Conversation.UNLIKE_MESSAGE, argList,
					new MeldelixConversationResponseListener(listener, 421) {});
		} catch(JSONException e) {
			Log.e(TAG, "Unable to create message request", e);
    		listener.onError(429, e.getMessage());
		}
	}
	
    /**
     * The created user subscribes to the conversation.
     * @param conversationId - the Id of the conversation being subscribed to
     * @param optionalArgs - A JSONObject containing the parameters to initialize the subscribe
     * @param listener - the listener for the request
     * @throws InvalidParameterException - thrown when malformed data is sent as arguments to the DAPI request
     */
	public void subscribe(String conversationId, JSONObject optionalArgs, SocialResponseListener<JSONObject> listener) throws InvalidParameterException {
		
		if(listener == null) {
			throw new InvalidParameterException("get - Need a listener to callback");
		}
		if(TextUtils.isEmpty(conversationId)) {
			throw new InvalidParameterException("conversationId - Must specify the ConversationId being subscribed to");
		}
		
		JSONObject argList = optionalArgs;
		try {
			if(argList == null) {
				argList = new JSONObject();
			}
			argList.put(PARAM_ID, conversationId);
			
			this.executeDapiCall(mSnId, Conversation.SUBSCRIBE, argList,
					new MeldelixConversationResponseListener(listener, 421) {});
		} catch(JSONException e) {
			Log.e(TAG, "Unable to create subscribe request", e);
    		listener.onError(429, e.getMessage());
		}
	}
	
    /**
     * The created user unsubscribes from the conversation.
     * @param conversationId - the Id of the conversation being unsubscribed from
     * @param optionalArgs - A JSONObject containing the parameters to initialize the unsubscribe
     * @param listener - the listener for the request
     * @throws InvalidParameterException - thrown when malformed data is sent as arguments to the DAPI request
     */
	public void unsubscribe(String conversationId, JSONObject optionalArgs, SocialResponseListener<JSONObject> listener) throws InvalidParameterException {
		
		if(listener == null) {
			throw new InvalidParameterException("get - Need a listener to callback");
		}
		if(TextUtils.isEmpty(conversationId)) {
			throw new InvalidParameterException("conversationId - Must specify the ConversationId being unsubscribed from");
		}
		
		JSONObject argList = optionalArgs;
		try {
			if(argList == null) {
				argList = new JSONObject();
			}
			argList.put(PARAM_ID, conversationId);
			
			this.executeDapiCall(mSnId, Conversation.UNSUBSCRIBE, argList,
					new MeldelixConversationResponseListener(listener, 421) {});
		} catch(JSONException e) {
			Log.e(TAG, "Unable to create unsubscribe request", e);
    		listener.onError(429, e.getMessage());
		}
	}
	
    /**
     * The created user marks the conversation as read.
     * @param conversationId - the Id of the conversation being marked read
     * @param optionalArgs - A JSONObject containing the parameters to initialize the read
     * @param listener - the listener for the request
     *  @throws InvalidParameterException - thrown when malformed data is sent as arguments to the DAPI request
     */
	public void markRead(String conversationId, JSONObject optionalArgs, SocialResponseListener<JSONObject> listener) throws InvalidParameterException {
		
		if(listener == null) {
			throw new InvalidParameterException("get - Need a listener to callback");
		}
		if(TextUtils.isEmpty(conversationId)) {
			throw new InvalidParameterException("conversationId - Must specify the ConversationId being marked read");
		}
		
		JSONObject argList = optionalArgs;
		try {
			if(argList == null) {
				argList = new JSONObject();
			}
			argList.put(PARAM_ID, conversationId);
			
			this.executeDapiCall(mSnId, Conversation.MARK_READ, argList,
					new MeldelixConversationResponseListener(listener, 421) {});
		} catch(JSONException e) {
			Log.e(TAG, "Unable to create unsubscribe request", e);
    		listener.onError(429, e.getMessage());
		}
	}
	
	
    /**
     * Lists all the conversations accessible by that user.
     * @param optionalArgs - A JSONObject containing the parameters to determine which conversations should be returned.
     * @param listener - the listener for the request
     * @throws InvalidParameterException - thrown when malformed data is sent as arguments to the DAPI request
     */
	public void listAll(JSONObject optionalArgs, SocialResponseListener<JSONObject> listener) throws InvalidParameterException {
		
		if(listener == null) {
			throw new InvalidParameterException("get - Need a listener to callback");
		}
		
		// Paging and filter keys such as attrs, since, till, page, size and offset are passed
		// through unchanged in optionalArgs.
		JSONObject argList = optionalArgs;
		if(argList == null) {
			argList = new JSONObject();
		}
		
		this.executeDapiCall(mSnId, Conversation.LIST_ALL, argList,
				new MeldelixConversationResponseListener(listener, 421) {});
	}
	
	/**
	 * Adapts raw DAPI callbacks to a SocialResponseListener. Every failure path reports
	 * mErrorCode, which the callers in this class always set to 421.
	 */
	class MeldelixConversationResponseListener implements  ResponseListener<DAPIResponse>{
		
        private final int mErrorCode;
        private final SocialResponseListener<JSONObject> mListener;

		
		public MeldelixConversationResponseListener( SocialResponseListener<JSONObject> listener,
                int errorType) {
			mErrorCode = errorType;
			mListener = listener;
		}


		@Override
		public void onSuccess(int responseCode, Header[] headers,
				DAPIResponse content) {
			
			// An HTTP success still counts as a failure when the content is null or the DAPI
			// reports an error, so both go to onError.
			if(content != null && content.isSuccess()) {
				Log.d(TAG, "onsuccess, responseCode: " + responseCode);
				Log.d(TAG, "onsuccess, content: " + content);
                JSONObject dataObj = null;
                try {
                    // If the data element is missing, the caller gets onError and
                    // onRequestComplete is never called.
                    dataObj = content.getDataJSONObject();
                } catch (JSONException e) {
                    Log.e(TAG, "Missing data element from DAPI response");
                    mListener.onError(mErrorCode, "Conversation request failed");
                    return;
                }

                Log.d(TAG, "onsuccess, data: " + dataObj);
 
                
                // An exception thrown by the caller's handler is logged and swallowed, so it
                // cannot reach the network layer or trigger a second, error callback.
                try {
                	mListener.onRequestComplete(dataObj);
                } catch(Exception e) {
                    Log.e(TAG, "Error notifying listener of the response", e);
                }
            } else {
            	// Content may be null here, in which case the message reads "null".
            	String dapiError = content != null ? content.getDapiCallError() : null;
            	Log.e(TAG, "DAPI Conversation  call request failed: " + dapiError);
                // This path is not guarded, unlike the others, so an exception thrown in the
                // caller's onError propagates.
                mListener.onError(mErrorCode, "DAPI Conversation request failed with error: "
                        + dapiError);
            }
		}

		@Override
		public void onError(int responseCode, String error, DAPIResponse content) {
			Log.e(TAG, "Error Connecting to DAPI in Conversation");
			//error connecting to dapi
			try {
				mListener.onError(mErrorCode, error);
            } catch(Exception e) {
                Log.e(TAG, "Error notifying listener of Conversation response", e);
            }	
		}
		
	}
	
	
	/**
	 * This subclass adds nothing to DAPIClient.
	 */
	private class ConversationClient extends DAPIClient {

		public ConversationClient(Context context, String hostUrl, SNID networkId) {
			super(context, hostUrl, networkId);
		}
		
	}
	
}
