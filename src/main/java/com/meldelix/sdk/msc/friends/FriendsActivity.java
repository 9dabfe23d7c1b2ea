package com.meldelix.sdk.msc.friends;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.meldelix.core.util.Friend;
import com.meldelix.core.util.Log;
import com.meldelix.core.util.SocialUtil;
import com.meldelix.sdk.installtracker.InstallTracker;
import com.meldelix.sdk.mobile.ane.extensions.ZdkANEContext;
import com.meldelix.sdk.msc.FriendsFBActionsListener;
import com.meldelix.sdk.snwrappers.FacebookWrapper;
import com.meldelix.sdk.util.BridgeTestListener;
import com.meldelix.sdk.util.JavascriptBridgeTest;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * MSC Friends screen
 *
 */
public class FriendsActivity extends Activity {

	/**
	 * Log tag string
	 */
	private static final String TAG = FriendsActivity.class.getSimpleName();

	// intent extras
	/** Extra for the device Id data */
	public static final String EXTRA_ZID            = "zid";
	/** Extra for the Facebook user id */
	public static final String EXTRA_UID            = "uid";
	/** Extra for the user Access Token */
	public static final String EXTRA_ACCESS_TOKEN   = "aToken";
	/** Extra for the Access Token expiration time */
	public static final String EXTRA_TOKEN_EXPIRES  = "exp";
	/** Extra for the Game id data */
	public static final String EXTRA_GAME_ID        = "gid";
	/** Extra for the Marketing tracking id data */
	public static final String EXTRA_TRACKING_ID    = "trkid";
	/** Extra for the MSC Friends html base url */
	public static final String EXTRA_PAGE_URL       = "url";
	/** Extra for the developer Master ZID */
	public static final String EXTRA_MASTER_ZID     = "mzid";
	/** Extra for the DAPI Server url, if different from default for Facebook user */
	public static final String EXTRA_DAPI_URL       = "dapiUrl";
	/** Extra for the intended starting section */
	public static final String EXTRA_PAGE_VIEW      = "pgview";
	/** Extra for which section(Games, Feed, or Friends) to default to upon opening the screen */
	public static final String EXTRA_SHOW_VIEW      = "dfltview";
	/** Extra for the Facebook Application Id */
	public static final String EXTRA_FACEBOOK_APP_ID= "fbappid";

	// pageview criteria
	/** Start on Games page when opening the screen */
	public static final int    PAGE_VIEW_GAMES      = 1;
	/** Start on Friends page when opening the screen */
	public static final int    PAGE_VIEW_FRIENDS    = 2;
	/** Start on Feeds page when opening the screen */
	public static final int    PAGE_VIEW_FEEDS      = 4;
	/** Start on page containing notifications when opening the screen */
	public static final int    PAGE_VIEW_INBOX      = 8;

	/** The Android Device ID */
	private static String ANDROID_DEVICE_ID         = "3";

	/** The tags of the category Games section */
	private static final String URL_HASH_GAMES      = "games";
	/** The tags of the category Feeds section */
	private static final String URL_HASH_FEEDS      = "feeds";
	/** The tags of the category Friends section */
	private static final String URL_HASH_FRIENDS    = "friends";

	/** The tags of the sub page(Profile) in URL */
	private static final String SUB_PAGE_PROF       = "profile";
	/** The tags of the sub page(Notifications) in URL */
	private static final String SUB_PAGE_NOTIF      = "notifs";
	/** The tags of the sub page(Status) in URL */
	private static final String SUB_PAGE_STATUS     = "st";
	/** The tags of the sub page(Comment) in URL */
	private static final String SUB_PAGE_COMMENT    = "feeddetails";

	/** Name of the javascript interface object exposed to the page */
	public static final String SGS_PACKAGE_NAME     = "gSGS_Android";

	/** The program mode indicator for displaying NO authentication */
	public static final int    AUTH_NONE            = 0;
	/** The program mode indicator for authentication associated with ZID */
	public static final int    AUTH_ZID             = 1;
	/** The program mode indicator for authentication associated with facebook access */
	public static final int    AUTH_FB_NO_ZID       = 2;
	/** The program mode indicator for authentication associated with facebook access and ZID */
	public static final int    AUTH_FB_ZID          = 3;

	/** The javascript execution method id of close page */
	private static final int METHOD_CLOSE            = 0;
	/** The javascript execution method id of update stored url */
	private static final int METHOD_UPDATEURL        = 1;
	/** The javascript execution method id of launch application */
	private static final int METHOD_LAUNCHAPP        = 2;
	/** The javascript execution method id of show waiting cursor */
	private static final int METHOD_SHOWLOADING      = 3;
	/** The javascript execution method id of hide waiting cursor */
	private static final int METHOD_HIDELOADING      = 4;
	/** The javascript execution method id of query of Amazon Market */
	private static final int METHOD_ISAMZMARKET      = 5;
	/** The javascript execution method id of retrieve of a preference value from storage */
	private static final int METHOD_GETPREF          = 6;
	/** The javascript execution method id of save a preference value to storage */
	private static final int METHOD_SETPREF          = 7;
	/** The javascript execution method id of method to launch web browser with given URL */
	private static final int METHOD_OPENURL          = 8;
	/** The javascript execution method id of calling upcount method */
	private static final int METHOD_UPCOUNT          = 9;
	/** The javascript execution method id of settting page state */
	private static final int METHOD_PAGESTATE        = 10;

	/** The name of SharedPreferences file for keeping MSC friends configurations */
	public static final String SHARED_PREFS_KEY     = "MSCFriends_Prefs";
	/** The key in shared preferences for remembering last URL. Used to reopen the page as was when closed previously. */
	public static final String URL_PREF_KEY         = "MSCFriends_Url";

	/** The html cache max size */
	private static final int WEB_CACHE_MAX_SIZE     = 1024 * 1024 * 8; // 8M cache

	/** The Facebook action listener. Note: May be collected */
	private static WeakReference<FriendsFBActionsListener> sFBListener;

	/** The url marker that triggers ZJavaScriptInterface methods when the JS bridge is broken */
	private static final String sJsBFixUrlId = "bridgeFix";

	/** Javascript event published to the page: <b>comment:postByNative(postid, comment)</b> */
	private static final String JS_METHOD_POST_COMMENT              = "comment:postByNative";
	/** Javascript event published to the page: <b>status:post(fbmsg)</b> */
	private static final String JS_METHOD_POST_STATUS               = "status:post";
	/** Javascript event published to the page: <b>search(search)</b> */
	private static final String JS_METHOD_UPDATE_SEARCH             = "search";

	/** The hash tags of js methods to their id */
	private HashMap<String, Integer> mMethodMap = null;

	/** The page loading overlay view */
	private FrameLayout mLoadingOverlay = null;
	/** The container of friends text filter */
	private LinearLayout mSearchCont = null;
	/** The container of comments box */
	private LinearLayout mCommentsCont = null;
	/** The comments box */
	private EditText mCommentsField = null;
	/** The comment send button */
	private Button mCommentsButton = null;
	/** The Filter text view */
	private EditText mSearchField = null;
	/** The button that clears the filter text */
	private Button mCancel = null;
	/** Auxiliary interface to handle js bridge test result event */
	private BridgeTestListener mBTListener = null;
	/** The waiting animation in header */
	private ProgressBar mHeaderSpinner = null;
	/** The back button view in header */
	private Button mBack = null;
	/** The container view of tabs */
	private RadioGroup mTabCont = null;
	/** The text view in header */
	private TextView mTitleText = null;
	/** The view asking the user to connect to Facebook */
	private LinearLayout mEnticeView = null;
	/** The text that display under entice image */
	private TextView mEnticeTxt = null;
	/** The container of Web view */
	private FrameLayout mWebViewCont = null;

	/** <b>true</b> if JavaScript bridge is detected to be broken */
	private boolean mJSBroken = false;
	/** The auxiliary object for supporting broken JS Bridge device */
	private ZJavaScriptInterface mJSBrokenInterface;
	/** The cached device Id */
	private String mZDID = null;

	// DAPI Server
	/** The real-time info server */
	private String mDAPIurl = com.meldelix.core.usersession.UserSession.sDapiUrl;
	/** The MSC Friends html base url */
	private String mUrl = null;
	/** The Game Id of current app */
	private String mGameId = null;
	/** The tracking Id of current app */
	private String mTrackId = null;
	/** The user Id used to login Facebook */
	private String mUid = null;
	/** The access token required by facebook */
	private String mToken = null;
	/** The access token expiration time used by facebook */
	private String mTokenExpires = null;

	/**
	 * This holds one of the AUTH_ constants. It is -1 only until onCreate sets AUTH_NONE, and
	 * updateAuthContext only ever sets AUTH_NONE or AUTH_FB_NO_ZID.
	 */
	private int mAuthContext = -1;

	// ui variables
	/** The view object where content of HTML page displays on */
	private FriendsWebView mWebView = null;
	/** The view object enclosing the WebView object */
	private ScrollView mScrollView = null;

	/** The combination of sections shown on the page */
	private int mPageView = PAGE_VIEW_GAMES;

	/** The display section of one of the three sections: Games, Feed, Friends */
	private int mOpenToView = -1;
	/** The module object for social features */
	private FacebookWrapper mFBWrapper = null;
	/** The Facebook Application Id */
	private String mFBAppId = null;

	/** A mapping of the three sections' view information with their particular constants */
	private ArrayList<Category> mTabs;
	/** The current HTML hash tag in window location address */
	private String mCurrentHash = null;

	/** The Scroll positions of the three sections */
	private HashMap<Integer, Integer> mScrollPos;
	/** The current access HTML order */
	private ArrayList<String> mURLStack;
	/** The internal Android SharedPreferences object of this module */
	private SharedPreferences mPreferences;

	/** Sets up the views and starts the JS bridge test that loads the web view */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(ZdkANEContext.resources.get("layout.friends_activity"));

		mLoadingOverlay = (FrameLayout) findViewById(ZdkANEContext.resources.get("id.webview_loading_overlay"));
		mSearchCont = (LinearLayout) findViewById(ZdkANEContext.resources.get("id.search_cont"));
		mSearchField = (EditText) findViewById(ZdkANEContext.resources.get("id.search"));
		mCancel = (Button) findViewById(ZdkANEContext.resources.get("id.cancel"));
		mBack = (Button) findViewById(ZdkANEContext.resources.get("id.btn_back"));

		mScrollView = (ScrollView) findViewById(ZdkANEContext.resources.get("id.webview_scroll_cont"));

		mHeaderSpinner = (ProgressBar) findViewById(ZdkANEContext.resources.get("id.header_spinner"));
		mTabCont = (RadioGroup) findViewById(ZdkANEContext.resources.get("id.tab_group"));

		mTitleText = (TextView) findViewById(ZdkANEContext.resources.get("id.title_text"));
		mWebViewCont = (FrameLayout) findViewById(ZdkANEContext.resources.get("id.friends_inner_layout"));

		mSearchField.addTextChangedListener(new TextWatcher() {

			public void afterTextChanged(final Editable s)
			{
				if (s.length() > 0) {
					if (mCancel.getVisibility() != View.VISIBLE) {
						mCancel.post(new Runnable() {
							public void run()
							{
								mCancel.setVisibility(View.VISIBLE);
							}
						});
					}
				} else {
					if (mCancel.getVisibility() != View.GONE) {
						mCancel.post(new Runnable() {
							public void run()
							{
								mCancel.setVisibility(View.GONE);
							}
						});
					}
				}

				updateSearchResults(s.toString());
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

		});

		mCancel.setOnClickListener(new View.OnClickListener()
		{

			public void onClick(View v)
			{
				mSearchField.post(new Runnable()
				{
					public void run()
					{
						// Setting empty text fires the search watcher, which hides this button and
						// publishes an empty search to the page.
						mSearchField.setText("");
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(mSearchField.getWindowToken(), 0);
					}
				});
			}

		});
		mCancel.setVisibility(View.GONE);

		mBack.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v)
			{
				mBack.post(new Runnable() {

					public void run()
					{
						backFromSubPage();
					}

				});
			}

		});
		mBack.setVisibility(View.GONE);

		Button close = (Button) findViewById(ZdkANEContext.resources.get("id.close_btn"));
		close.setOnClickListener(new View.OnClickListener(){

			public void onClick(View v)
			{
				FriendsActivity.this.finish();
			}

		});

		// Setup comment section
		mCommentsCont = (LinearLayout) findViewById(ZdkANEContext.resources.get("id.fa_comment_cont"));
		mCommentsCont.setVisibility(View.GONE);

		mCommentsField = (EditText) findViewById(ZdkANEContext.resources.get("id.fa_comment"));
		mCommentsButton = (Button) findViewById(ZdkANEContext.resources.get("id.fa_comment_post"));
		mCommentsButton.setOnClickListener(new View.OnClickListener()
		{

			public void onClick(View v)
			{
				Editable txt = mCommentsField.getText();
				if (txt != null && txt.length() > 0) {
					postComment(txt.toString());
				}

				// Clearing the field fires the watcher below, which hides the send button again.
				// The text is cleared even when it was empty and nothing was posted.
				mCommentsField.post(new Runnable() {

					public void run()
					{
						mCommentsField.setText(null);
					}

				});
			}

		});
		mCommentsButton.setVisibility(View.GONE);
		mCommentsField.addTextChangedListener(new TextWatcher()
		{

			public void afterTextChanged(final Editable s)
			{
				if (s.length() > 0) {
					if (mCommentsButton.getVisibility() != View.VISIBLE) {
						mCommentsButton.post(new Runnable() {
							public void run()
							{
								mCommentsButton.setVisibility(View.VISIBLE);
							}
						});
					}
				} else {
					if (mCommentsButton.getVisibility() != View.GONE) {
						mCommentsButton.post(new Runnable() {
							public void run()
							{
								mCommentsButton.setVisibility(View.GONE);
							}
						});
					}
				}
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

		});

		mAuthContext = FriendsActivity.AUTH_NONE;
		Bundle extras = this.getIntent().getExtras();
		setExtras(extras);

		// Instantiate entice screen view
		if (TextUtils.isEmpty(mUid) || TextUtils.isEmpty(mToken)) {
			LayoutInflater li = getLayoutInflater();
			mEnticeView = (LinearLayout) li.inflate(ZdkANEContext.resources.get("layout.fb_entice_layout"), mWebViewCont, false);
			LinearLayout fbBtn = (LinearLayout) mEnticeView.findViewById(ZdkANEContext.resources.get("id.fb_btn"));
			fbBtn.setOnClickListener(new View.OnClickListener(){

				public void onClick(View v)
				{
					Log.i(TAG,"Log in!!!");
					connectFB();
				}

			});

			mEnticeTxt = (TextView) mEnticeView.findViewById(ZdkANEContext.resources.get("id.entice_txt"));
		}

		mPreferences = this.getSharedPreferences(FriendsActivity.SHARED_PREFS_KEY, Context.MODE_PRIVATE);

		setupTabModel();
		updateTabs();

		if (mOpenToView != FriendsActivity.PAGE_VIEW_FRIENDS) {
			mSearchCont.setVisibility(View.GONE);
		}

		RadioGroup rg = (RadioGroup) findViewById(ZdkANEContext.resources.get("id.tab_group"));
		rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			public void onCheckedChanged(RadioGroup group, int checkedId)
			{
				// The scroll position is saved under the section being left before mOpenToView
				// changes. Reversing these two lines would store it under the new section.
				mScrollPos.put(mOpenToView, Integer.valueOf(mScrollView.getScrollY()));

				mOpenToView = checkedId;
				if (mWebView != null) {

					mWebView.post(new Runnable(){

						public void run()
						{
							Log.i(TAG,"On Check Changed, Update URL");
							changePageURL(getFriendsUrl());
							if (mOpenToView == FriendsActivity.PAGE_VIEW_FRIENDS) {
								mSearchCont.setVisibility(View.VISIBLE);
							} else {
								if (mSearchCont.getVisibility() != View.GONE) {
									mSearchCont.setVisibility(View.GONE);
								}
							}

							if(mScrollPos.containsKey(mOpenToView)) {
								mScrollView.smoothScrollTo(0, mScrollPos.get(mOpenToView).intValue());
							} else {
								mScrollView.smoothScrollTo(0, 0);
							}
						}

					});
				} else {
					Log.w(TAG,"Tried to switch tabs before webview was created");
				}
			}

		});

		// Find out if the device is breaking the JS Bridge methods
		JavascriptBridgeTest tester = JavascriptBridgeTest.getInstance(this);
		mBTListener = new BridgeTestListener() {

			public void testResult(boolean isBridgeBroken)
			{
				Log.i(TAG,"JS Bridge Test Complete");
				mJSBroken = isBridgeBroken;
				if (mJSBroken) {
					initMethodMap();
				}

				mSearchCont.post(new Runnable() {

					public void run()
					{
						loadWebView();
					}

				});
			}

		};

		tester.isBridgeBroken(mBTListener);

		mScrollPos = new HashMap<Integer, Integer>();
		mURLStack = new ArrayList<String>();

		// Ensure that virtual keyboard doesn't push page vertically up due to search box
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}

	/** Inflates the options menu. */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(ZdkANEContext.resources.get("menu.friends_activity_menu"), menu);

		return true;
	}

	/**
	 * The given search text is triggered to be performed.
	 *
	 * @param search The filter text
	 */
	private void updateSearchResults(String search)
	{
		if (mWebView != null) {
			postToWebView(JS_METHOD_UPDATE_SEARCH, new String[] {(TextUtils.isEmpty(search)) ? "" : search});
		}
	}

	/** Initialize the map object that maps JS Bridge method names to their method Ids */
	private void initMethodMap() {
		mMethodMap = new HashMap<String,Integer>();
		mMethodMap.put("close", Integer.valueOf(FriendsActivity.METHOD_CLOSE));
		mMethodMap.put("updateStoredUrl", Integer.valueOf(FriendsActivity.METHOD_UPDATEURL));
		mMethodMap.put("launchApplication", Integer.valueOf(FriendsActivity.METHOD_LAUNCHAPP));
		mMethodMap.put("showLoading", Integer.valueOf(FriendsActivity.METHOD_SHOWLOADING));
		mMethodMap.put("hideLoading", Integer.valueOf(FriendsActivity.METHOD_HIDELOADING));
		mMethodMap.put("isAmazonMarket", Integer.valueOf(FriendsActivity.METHOD_ISAMZMARKET));
		mMethodMap.put("getPreference", Integer.valueOf(FriendsActivity.METHOD_GETPREF));
		mMethodMap.put("setPreference", Integer.valueOf(FriendsActivity.METHOD_SETPREF));
		mMethodMap.put("openURL", Integer.valueOf(FriendsActivity.METHOD_OPENURL));
		mMethodMap.put("updateCount", Integer.valueOf(FriendsActivity.METHOD_UPCOUNT));
		mMethodMap.put("pageLoadState", Integer.valueOf(FriendsActivity.METHOD_PAGESTATE));
	}

	/**
	 * Set the callback for Facebook action
	 *
	 * Note: The requestor object is saved as a WeakReference; will not fail if collected.
	 * @param listener The given object
	 */
	public static void setPendingFacebookActionListener(FriendsFBActionsListener listener)
	{
		// Only a weak reference is kept, so this class does not keep the listener alive.
		// notifyListener does nothing once it has been collected.
		sFBListener = new WeakReference<FriendsFBActionsListener>(listener);
	}

	/** Hides the loading overlay if the page reports it is fully loaded */
	@Override
	protected void onResume()
	{
		super.onResume();
		if (mWebView != null) {
			int state = mWebView.getLoadState();
			// The overlay is hidden only if the page last reported STATE_LOADED, as
			// launchApplication sets it before leaving the app.
			if (FriendsWebView.STATE_LOADED == state) {
				hideLoadingOverlay();
			}
		}
	}

	/**
	 * Configure and launch the MSC Friends html view
	 */
	private void loadWebView()
	{
		mWebView = new FriendsWebView(this);
		mWebView.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		mWebView.setFocusable(true);
		mWebView.setFocusableInTouchMode(true);
		mWebView.setBackgroundColor(Color.TRANSPARENT);

		WebSettings wSettings = mWebView.getSettings();

		wSettings.setSavePassword(false);
		wSettings.setSaveFormData(true);

		wSettings.setJavaScriptEnabled(true);
		wSettings.setDomStorageEnabled(true);
		wSettings.setAppCacheMaxSize(FriendsActivity.WEB_CACHE_MAX_SIZE);
		if (!Build.VERSION.RELEASE.startsWith("2.2")) {
			wSettings.setAppCacheEnabled(true);
		}
		wSettings.setAllowFileAccess(true);
		wSettings.setSupportZoom(false);
		wSettings.setAppCachePath(this.getApplicationContext().getCacheDir().getAbsolutePath());
		wSettings.setCacheMode(WebSettings.LOAD_DEFAULT);

		mWebView.setWebChromeClient(new MyChromeClient(this));
		mWebView.setWebViewClient(new MyWebClient(this, mWebView));

		// Only one route to ZJavaScriptInterface is set up. A working bridge exposes it to the
		// page as gSGS_Android. A broken bridge keeps it for invokeMethod, which the page reaches
		// through urls carrying the bridgeFix marker.
		if (!mJSBroken) {
			mWebView.addJavascriptInterface(new ZJavaScriptInterface(mWebView), FriendsActivity.SGS_PACKAGE_NAME);
		} else {
			mJSBrokenInterface = new ZJavaScriptInterface(mWebView);
		}
		mWebView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

		mWebViewCont.removeAllViews();
		mWebViewCont.addView(mWebView);
		// The entice view is added after the web view, so in the FrameLayout it draws on top of
		// the page.
		if (mEnticeView != null) {
			mWebViewCont.addView(mEnticeView);
		}
		mWebView.requestFocus();

		changePageURL(getFriendsUrl());
	}

	/**
	 * Get the URL of the Category content(tab)
	 * @return The Constructed URL
	 */
	private String getFriendsUrl()
	{
		StringBuilder sb = new StringBuilder();

		String baseUrl = null;
		if (mPreferences != null) {
			baseUrl = mPreferences.getString(FriendsActivity.URL_PREF_KEY, null);
		}
		// A url stored under URL_PREF_KEY takes precedence over the EXTRA_PAGE_URL base. An empty
		// stored value or the literal string "null" counts as absent.
		if (baseUrl == null || baseUrl.equals("") || baseUrl.equals("null")) {
			baseUrl = mUrl;
		}

		sb.append(baseUrl);
		if (baseUrl.contains("?")) {
			sb.append("&");
		} else {
			sb.append("?");
		}

		sb.append(getPageViewParam(mPageView, mOpenToView));

		Log.i(TAG,"Open url: " + sb.toString());

		return sb.toString();
	}

	/**
	 * Parse and set the values passed through Activity Extras (to an Intent)
	 * @param extras The Android Bundle object containing Intent.putExtra key-values
	 */
	private void setExtras(Bundle extras)
	{
		// extras
		mGameId = extras.getString(FriendsActivity.EXTRA_GAME_ID);
		mTrackId = extras.getString(FriendsActivity.EXTRA_TRACKING_ID);
		mUrl = extras.getString(FriendsActivity.EXTRA_PAGE_URL);
		// The remaining extras are read only when game id, tracking id and page url are all
		// present. Otherwise uid and token stay null, so the entice view is created, and
		// mFBWrapper stays null.
		if (!TextUtils.isEmpty(mGameId) && !TextUtils.isEmpty(mTrackId) && !TextUtils.isEmpty(mUrl)) {
			String dapi = extras.getString(FriendsActivity.EXTRA_DAPI_URL);
			if (!TextUtils.isEmpty(dapi)) {
				mDAPIurl = dapi;
			}

			mUid = extras.getString(FriendsActivity.EXTRA_UID);
			mToken = extras.getString(FriendsActivity.EXTRA_ACCESS_TOKEN);
			mTokenExpires = extras.getString(FriendsActivity.EXTRA_TOKEN_EXPIRES);

			updateAuthContext();

			mPageView = extras.getInt(FriendsActivity.EXTRA_PAGE_VIEW, FriendsActivity.PAGE_VIEW_GAMES);
			mOpenToView = extras.getInt(FriendsActivity.EXTRA_SHOW_VIEW, -1);
			// When no starting section is given, it is derived from the page view mask. Any mask
			// that includes Friends starts on Friends, and Games|Feeds starts on Feeds. A mask not
			// listed, such as PAGE_VIEW_INBOX (8), leaves mOpenToView at -1, so no tab is checked.
			if (mOpenToView == -1) {
				switch (mPageView) {
					case FriendsActivity.PAGE_VIEW_FRIENDS:
						mOpenToView = FriendsActivity.PAGE_VIEW_FRIENDS;
						break;
					case FriendsActivity.PAGE_VIEW_FEEDS:
						mOpenToView = FriendsActivity.PAGE_VIEW_FEEDS;
						break;
					case FriendsActivity.PAGE_VIEW_GAMES:
						mOpenToView = FriendsActivity.PAGE_VIEW_GAMES;
						break;
					/* Multi View combinations */
					case (FriendsActivity.PAGE_VIEW_FRIENDS | FriendsActivity.PAGE_VIEW_FEEDS):
						mOpenToView = FriendsActivity.PAGE_VIEW_FRIENDS;
						break;
					case (FriendsActivity.PAGE_VIEW_GAMES | FriendsActivity.PAGE_VIEW_FEEDS):
						mOpenToView = FriendsActivity.PAGE_VIEW_FEEDS;
						break;
					case (FriendsActivity.PAGE_VIEW_GAMES | FriendsActivity.PAGE_VIEW_FRIENDS):
						mOpenToView = FriendsActivity.PAGE_VIEW_FRIENDS;
						break;
					case (FriendsActivity.PAGE_VIEW_GAMES | FriendsActivity.PAGE_VIEW_FEEDS | FriendsActivity.PAGE_VIEW_FRIENDS):
						mOpenToView = FriendsActivity.PAGE_VIEW_FRIENDS;
						break;
				}
			}

			mFBAppId = extras.getString(FriendsActivity.EXTRA_FACEBOOK_APP_ID);

			try {
				if (!TextUtils.isEmpty(mUid) && !TextUtils.isEmpty(mToken)) {
					// An empty expiry is sent to the wrapper as 0. A non-numeric expiry makes
					// parseLong throw, which the catch below logs, leaving mFBWrapper null.
					if (TextUtils.isEmpty(mTokenExpires)) {
						mTokenExpires = "0";
					}
					Long exp = Long.parseLong(mTokenExpires);
					mFBWrapper = FacebookWrapper.getInstance(this, mFBAppId, mUid, mToken, exp.longValue());
				} else {
					mFBWrapper = FacebookWrapper.getInstance(this, mFBAppId);
				}
			} catch (Throwable t) {
				Log.e(TAG, "Error instantiating facebook wrapper", t);
			}
		} else {
			Log.e(TAG,"Can not create Friends activity without supplying gameId, trackingId, and pageURL!!!");
		}
	}

	/**
	 * Whenever something changes as to affect the Facebook account associated with the device. Update the current
	 * Facebook Authentication Status.
	 */
	private void updateAuthContext()
	{
		if (!TextUtils.isEmpty(mUid) && !TextUtils.isEmpty(mToken)) {
			mAuthContext = FriendsActivity.AUTH_FB_NO_ZID;
		} else {
			mAuthContext = FriendsActivity.AUTH_NONE;
		}
	}

	/**
	 * Visually blocks out the current tab and any effects of user clicking anywhere on device screen(events propagate
	 * to top element which is this overlay that is mostly transparent and blocks all views).
	 * Can be undone by a call to {@link #hideLoadingOverlay()}
	 */
	public void showLoadingOverlay()
	{
		if (mLoadingOverlay.getVisibility() != View.VISIBLE) {
			mLoadingOverlay.post(new Runnable() {
				public void run()
				{
					mLoadingOverlay.setVisibility(View.VISIBLE);
				}
			});
		}
	}

	/**
	 * Hides the loading overlay so it no longer blocks the views beneath.
	 * Can be redone by a call to {@link #showLoadingOverlay()}
	 */
	public void hideLoadingOverlay()
	{
		if (mLoadingOverlay.getVisibility() != View.INVISIBLE) {
			mLoadingOverlay.post(new Runnable() {
				public void run()
				{
					mLoadingOverlay.setVisibility(View.INVISIBLE);
				}
			});
		}
	}

	/**
	 * Visually shows a loading spinner in the top right of the view
	 */
	private void showHeaderSpinner()
	{
		if (mHeaderSpinner.getVisibility() != View.VISIBLE) {
			mHeaderSpinner.post(new Runnable() {
				public void run()
				{
					mHeaderSpinner.setVisibility(View.VISIBLE);
				}
			});
		}
	}

	/**
	 * Visually hides a loading spinner in the top right of the view. To make visible, see {@link #showHeaderSpinner()}.
	 */
	private void hideHeaderSpinner()
	{
		if (mHeaderSpinner.getVisibility() != View.INVISIBLE) {
			mHeaderSpinner.post(new Runnable() {
				public void run()
				{
					mHeaderSpinner.setVisibility(View.INVISIBLE);
				}
			});
		}
	}

	/**
	 * Convert an integer value representing an auth context to a string
	 *
	 * @param authMode The given integer value
	 * @return A string corresponding to the given int constant
	 */
	private static final String getAuthContextString(int authMode)
	{
		String s;
		// Any unrecognised value, including the initial -1, maps to "AuthNone".
		switch (authMode) {
			case FriendsActivity.AUTH_ZID:
				s = "AuthIdentified";
				break;
			case FriendsActivity.AUTH_FB_NO_ZID:
				s = "AuthFacebookNoZid";
				break;
			case FriendsActivity.AUTH_FB_ZID:
				s = "AuthFacebook";
				break;
			case FriendsActivity.AUTH_NONE:
			default:
				s = "AuthNone";
				break;
		}
		return s;
	}

	/**
	 * Update the tab radio button with a new set of text + icon content provided by different pagemodels
	 */
	private void updateTabs() {
		if (mTabs != null) {
			int size = mTabs.size();
			if (size > 1) {
				mTitleText.setVisibility(View.GONE);
				mTabCont.setVisibility(View.VISIBLE);
				mTabCont.removeAllViews();

				// The dp padding is converted to pixels, rounding to nearest. For example, at
				// density 1.5, 8dp gives (int) 12.5 = 12px and 16dp gives (int) 24.5 = 24px.
				float scale = getResources().getDisplayMetrics().density;
				int paddingSmall = (int) (8 * scale + 0.5f);
				int paddingLarge = (int) (16 * scale + 0.5f);
				for (int i=0; i<size; i++) {
					RadioButton r = new RadioButton(this);
					Category c = mTabs.get(i);

					if (i == 0) {
						r.setBackgroundResource(ZdkANEContext.resources.get("drawable.tab_bg_left"));
					} else if (i == size - 1) {
						r.setBackgroundResource(ZdkANEContext.resources.get("drawable.tab_bg_right"));
					} else {
						r.setBackgroundResource(ZdkANEContext.resources.get("drawable.tab_bg_mid"));
					}
					r.setCompoundDrawablesWithIntrinsicBounds(c.mIcon, 0, 0, 0);
					r.setButtonDrawable(ZdkANEContext.resources.get("drawable.blank"));
					// A text size of 0 leaves only the icon visible; the padding below keeps the
					// buttons tappable.
					r.setTextSize(0);
					r.setPadding(paddingLarge, paddingSmall, paddingLarge, paddingSmall); /* compensate for text size */

					if (c.mPageViewId == mOpenToView) {
						r.setChecked(true);
					}
					// The radio button id is the section's PAGE_VIEW_ constant, so
					// onCheckedChanged receives that constant as checkedId and can store it
					// directly in mOpenToView.
					r.setId(c.mPageViewId);

					mTabCont.addView(r);
				}
			}
			else {
				mTabCont.setVisibility(View.GONE);
				mTitleText.setVisibility(View.VISIBLE);
				mTitleText.setText(mTabs.get(0).mTitle);
			}
		}

		if (mBack.getVisibility() != View.GONE) {
			mBack.setVisibility(View.GONE);
		}

		if (mHeaderSpinner.getVisibility() != View.INVISIBLE) {
			mHeaderSpinner.setVisibility(View.INVISIBLE);
		}
	}

	/** Initialize the data structure that links the URL hash tags of each Category to their String form and image resource ID */
	private void setupTabModel()
	{
		mTabs = new ArrayList<Category>();
		// Tabs are always ordered Games, Feeds, Friends, whatever order the mask bits are in. A
		// mask not listed here leaves the list empty.
		switch (mPageView) {
			case FriendsActivity.PAGE_VIEW_FRIENDS:
				mTabs.add(getFriendsInfo());
				break;
			case FriendsActivity.PAGE_VIEW_FEEDS:
				mTabs.add(getFeedsInfo());
				break;
			case FriendsActivity.PAGE_VIEW_GAMES:
				mTabs.add(getGamesInfo());
				break;
			case FriendsActivity.PAGE_VIEW_FEEDS|FriendsActivity.PAGE_VIEW_FRIENDS:
				mTabs.add(getFeedsInfo());
				mTabs.add(getFriendsInfo());
				break;
			case FriendsActivity.PAGE_VIEW_GAMES|FriendsActivity.PAGE_VIEW_FEEDS:
				mTabs.add(getGamesInfo());
				mTabs.add(getFeedsInfo());
				break;
			case FriendsActivity.PAGE_VIEW_GAMES|FriendsActivity.PAGE_VIEW_FRIENDS:
				mTabs.add(getGamesInfo());
				mTabs.add(getFriendsInfo());
				break;
			case FriendsActivity.PAGE_VIEW_GAMES|FriendsActivity.PAGE_VIEW_FEEDS|FriendsActivity.PAGE_VIEW_FRIENDS:
				mTabs.add(getGamesInfo());
				mTabs.add(getFeedsInfo());
				mTabs.add(getFriendsInfo());
				break;
		}
	}

	/** Generate a tab entry to later be processed by {@link #updateTabs()} */
	private Category getGamesInfo()
	{
		String title = getString(ZdkANEContext.resources.get("string.games_title"));
		return new Category(title, ZdkANEContext.resources.get("drawable.icn_games"), FriendsActivity.PAGE_VIEW_GAMES);
	}

	/** Generate a tab entry to later be processed by {@link #updateTabs()} */
	private Category getFeedsInfo()
	{
		String title = getString(ZdkANEContext.resources.get("string.feeds_title"));
		return new Category(title, ZdkANEContext.resources.get("drawable.icn_feeds"), FriendsActivity.PAGE_VIEW_FEEDS);
	}

	/** Generate a tab entry to later be processed by {@link #updateTabs()} */
	private Category getFriendsInfo()
	{
		String title = getString(ZdkANEContext.resources.get("string.friends_title"));
		return new Category(title, ZdkANEContext.resources.get("drawable.icn_friends"), FriendsActivity.PAGE_VIEW_FRIENDS);
	}

	/**
	 * Get the URL query string to be appended in page url
	 * @param pageView The pageview mode
	 * @param defaultView The section to be displayed
	 * @return The constructed query string
	 */
	private static final String getPageViewParam(int pageView, int defaultView)
	{
		// Builds the layout parameter and the initial hash. For example, pageView 6
		// (FRIENDS|FEEDS) with defaultView 4 gives "layout=friends,feeds#feeds", and with any
		// other defaultView it gives "#friends". A mask not listed here returns "", so the url
		// ends in a bare "?" or "&".
		StringBuilder ret = new StringBuilder();
		switch (pageView) {
			case FriendsActivity.PAGE_VIEW_FRIENDS:
				ret.append("layout=friends#");
				ret.append(URL_HASH_FRIENDS);
				break;
			case FriendsActivity.PAGE_VIEW_FEEDS:
				ret.append("layout=feeds#");
				ret.append(URL_HASH_FEEDS);
				break;
			case FriendsActivity.PAGE_VIEW_GAMES:
				ret.append("layout=games#");
				ret.append(URL_HASH_GAMES);
				break;
			case FriendsActivity.PAGE_VIEW_FRIENDS | FriendsActivity.PAGE_VIEW_FEEDS:
				ret.append("layout=friends,feeds#");
				if (defaultView == FriendsActivity.PAGE_VIEW_FEEDS)
					ret.append(URL_HASH_FEEDS);
				else
					ret.append(URL_HASH_FRIENDS);
				break;
			case FriendsActivity.PAGE_VIEW_GAMES | FriendsActivity.PAGE_VIEW_FEEDS:
				ret.append("layout=games,feeds#");
				if (defaultView == FriendsActivity.PAGE_VIEW_GAMES) {
					ret.append(URL_HASH_GAMES);
				} else {
					ret.append(URL_HASH_FEEDS);
				}
				break;
			case FriendsActivity.PAGE_VIEW_GAMES | FriendsActivity.PAGE_VIEW_FRIENDS:
				ret.append("layout=games,friends#");
				if (defaultView == FriendsActivity.PAGE_VIEW_GAMES)
					ret.append(URL_HASH_GAMES);
				else
					ret.append(URL_HASH_FRIENDS);
				break;
			case FriendsActivity.PAGE_VIEW_GAMES | FriendsActivity.PAGE_VIEW_FEEDS | FriendsActivity.PAGE_VIEW_FRIENDS:
				// The layout list here is games,friends,feeds, which is not the Games, Feeds,
				// Friends tab order built by setupTabModel.
				ret.append("layout=games,friends,feeds#");
				if (defaultView == FriendsActivity.PAGE_VIEW_GAMES)
					ret.append(URL_HASH_GAMES);
				else if (defaultView == FriendsActivity.PAGE_VIEW_FEEDS)
					ret.append(URL_HASH_FEEDS);
				else
					ret.append(URL_HASH_FRIENDS);
				break;
		}

		return ret.toString();
	}

	/**
	 * Get a preference value from the mSharedPreferences object by key
	 * @param key The String identifier linking to the desired value
	 * @return The String read from Android SharedPreferences, <b>null</b> if no value is found
	 */
	private String readPreference(String key)
	{
		String value = null;

		// A null or empty key returns null without reading the preferences.
		if (key != null && key.length() >= 1) {
			value = mPreferences.getString(key, null);
		}

		return value;
	}

	/**
	 * Set a preference value in the Android SharedPreferences object by key
	 * @param key The unique string identifier associated with the value
	 * @param value The value of the preference
	 * @return <b>true</b> if the value was successfully written to SharedPreferences, otherwise <b>false</b>
	 */
	private boolean writePreference(String key, String value)
	{
		boolean result = false;

		if (key != null && key.length() >= 0) {
			result = mPreferences.edit().putString(key, value).commit();
		}

		return result;
	}

	/**
	 * Launch an external application from a given package id
	 * @param appId The unique application id
	 * @return <b>true</b> if the application is found, otherwise <b>false</b>
	 */
	private boolean openApplication(String appId)
	{
		boolean result = false;

		if (appId != null && appId.length() >= 1) {
			PackageManager pm = this.getPackageManager();
			// This returns null when the package is not installed or has no launcher activity, and
			// in that case false is returned.
			Intent i = pm.getLaunchIntentForPackage(appId);
			if (i != null) {
				// startActivity is called from the application context with the launch intent as
				// returned by the package manager.
				this.getApplicationContext().startActivity(i);
				result = true;
			}
		}
		return result;
	}

	/**
	 * Launch a URL in the application best associated to it
	 * @param url The given url
	 */
	private void openUrl(String url)
	{
		if (url != null && url.length() > 3) {
			try {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				// The intent is started from the application context, not an Activity, so
				// FLAG_ACTIVITY_NEW_TASK is required for startActivity to accept it.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				this.getApplicationContext().startActivity(intent);
			} catch (Throwable t) {
				Log.e(TAG,"Error launching URL",t);
			}
		}
	}

	/**
	 * Assigns a Facebook session in JavaScript.
	 * Callback from {@link #loginToFacebook()}.
	 *
	 * @param fbUid The user's Facebook uid
	 * @param fbToken The user's Facebook access token
	 * @param fbTokenExp The epoch expiration time for the user's Facebook access token
	 */
	private void pushNewFBDetails(String fbUid, String fbToken, String fbTokenExp)
	{
		if (!TextUtils.isEmpty(fbUid) && !TextUtils.isEmpty(fbToken)) {
			if (mWebView != null) {
				final StringBuilder sb = new StringBuilder();
				sb.append("javascript:");
				sb.append("window.gUid= '");
				sb.append(fbUid);
				sb.append("';window.gAccessToken='");
				sb.append(fbToken);
				sb.append("';window.gExpires='");
				sb.append(fbTokenExp);
				// The auth context sent here is always "AuthFacebookNoZid", the same string
				// getAuthContextString gives for AUTH_FB_NO_ZID. mAuthContext itself is left
				// unchanged.
				sb.append("';window.gAuthContext='AuthFacebookNoZid';gSGS.authContextChanged();");

				Log.d(TAG,"push js details");
				mWebView.post(new Runnable(){

					public void run()
					{
						mWebView.loadUrl(sb.toString());
					}

				});
			}

			if (mEnticeView != null) {
				mEnticeView.post(new Runnable() {

					public void run()
					{
						mEnticeView.setVisibility(View.INVISIBLE);
					}

				});
			}
		} else {
			Log.e(TAG,"Attempt to login to facebook while missing either fb uid or fb token!");
		}
	}

	/** Handles the status screen result, otherwise passes the result on to the Facebook wrapper */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		Log.w(TAG, "onActivityResult: " + requestCode + ", " + resultCode);

		// The status screen's result is published to the page as status:post. Every other request
		// code goes to the Facebook wrapper, which completes its login flows.
		if (requestCode == FriendsStatusActivity.ACTIVITY_RESULT_STATUS) {
			String message = (data != null) ? data.getStringExtra("postmsg") : null;
			if (message != null && !TextUtils.isEmpty(message)) {
				postToWebView(JS_METHOD_POST_STATUS, new String[] {message});
			}
		} else if (mFBWrapper != null) {
			mFBWrapper.authorizeCallback(requestCode, resultCode, data);
		}
	}

	/**
	 * Opens a session in Facebook.
	 *
	 * @see FacebookWrapper#login(Activity, SocialUtil.SocialResponseListener)
	 */
	private void loginToFacebook()
	{
		// This runs on the web view's message queue, so the login starts on the UI thread even
		// when called from the javascript interface.
		mWebView.post(new Runnable()
		{

			public void run()
			{
				try {
					if (mFBWrapper != null) {
						mFBWrapper.login(FriendsActivity.this, new SocialUtil.SocialResponseListener<Integer>() {

							public void onRequestComplete(Integer response)
							{
								String uid = mFBWrapper.getUserId();
								String token = mFBWrapper.getAccessToken();
								String exp = Long.toString(mFBWrapper.getAccessTokenExpTime());

								pushNewFBDetails(uid, token, exp);

								notifyListener(uid, token, exp);

							}

							public void onError(int status, String error)
							{
								Log.e(TAG,"Error connecting to facebook: " + status + ", " + error);
							}

						});

					}
				} catch (Throwable t) {
					Log.e(TAG,"Error calling login", t);
				}
			}

		});
	}

	/**
	 * Method that attempts to notify a listener of an established Facebook access.
	 *
	 * @see FriendsFBActionsListener#facebookConnected(String, String, String)
	 *
	 * @param uid The given user id
	 * @param token The given access token
	 * @param exp The given expiration time epoch
	 */
	private void notifyListener(String uid, String token, String exp)
	{
		if (sFBListener != null) {
			// get() returns null once the listener has been collected, and then the connection is
			// not reported.
			FriendsFBActionsListener listener = sFBListener.get();
			if (listener != null) {
				listener.facebookConnected(uid, token, exp);
			}
		}
	}

	/**
	 * Make a direct request to Facebook, sending a request to the given user with given title and message
	 * @param toUser The id of the receiving user
	 * @param title The request title
	 * @param message The request content
	 */
	private void sendFBRequest(final String toUser, final String title, final String message)
	{
		mWebView.post(new Runnable()
		{

			public void run()
			{
				Bundle b = new Bundle();
				b.putString("title", title);
				b.putString("to", toUser);

				ArrayList<Friend> friends = new ArrayList<Friend>(1);
				friends.add(new Friend(null, toUser));

				try {
					mFBWrapper.presentRequestDialogToFriends(FriendsActivity.this, friends, message, null, b, new SocialUtil.SocialResponseListener<HashMap<String, ArrayList<Friend>>>() {

						public void onError(int httpStatus, String errorMessage)
						{
							Log.d(TAG," Failed to send request with status: "+httpStatus+" and error: "+errorMessage);
						}

						public void onRequestComplete(HashMap<String, ArrayList<Friend>> response)
						{
							Log.d(TAG," Completed send request dialog!!!");
						}

					});
				} catch (Throwable t) {
					Log.e(TAG,"Error sending facebook request", t);
				}
			}

		});
	}

	/** Handles the header back button: returns to the previous sub page, or to the main view */
	private void backFromSubPage()
	{
		// mURLStack holds only sub page urls, pushed by onPageFinished. The top entry is the page
		// being left. size is read before the first removal, so size-2 is the index of the new
		// last entry.
		int size = mURLStack.size();
		if (size > 0) {
			mURLStack.remove(size-1);
		}
		if (mCommentsCont.getVisibility() != View.GONE) {
			mCommentsCont.setVisibility(View.GONE);
		}

		// The previous sub page is removed as well as reloaded, because its onPageFinished pushes
		// it again. For example, [A, B] becomes [] and A is loaded, which leaves [A] once it
		// finishes. With one or no entries, the header returns to tabs and the current section url
		// is reloaded.
		if (size > 1) {
			String url = mURLStack.remove(size-2);

			Uri u = Uri.parse(url);
			String hash = u.getFragment();

			configureHeaderForSubpage(hash);

			changePageURL(url);
		} else {
			updateTabs();

			changePageURL(getFriendsUrl());
		}
	}

	/**
	 * Update the display settings to fit the construction of a particular page(Profile, Status, Comments, or Notifications)
	 * @param hash The URL fragment of the sub page
	 */
	private void configureHeaderForSubpage(String hash)
	{
		if (mBack.getVisibility() != View.VISIBLE) {
			mBack.setVisibility(View.VISIBLE);
		}
		if (mTabCont.getVisibility() != View.GONE) {
			mTabCont.setVisibility(View.GONE);
		}
		if (mTitleText.getVisibility() != View.VISIBLE) {
			 mTitleText.setVisibility(View.VISIBLE);
		}
		if (mHeaderSpinner.getVisibility() != View.GONE) {
			mHeaderSpinner.setVisibility(View.GONE);
		}
		if (mCommentsCont.getVisibility() != View.GONE) {
			mCommentsCont.setVisibility(View.GONE);
		}

		String txt = "";
		// The checks run in this order and the first match wins, so a hash containing
		// "feeddetails" always gets the comment title and input box. "st" is checked last because
		// it is the shortest substring. hash is non-null here because only urls with a non-empty
		// fragment reach mURLStack.
		if (hash.contains(FriendsActivity.SUB_PAGE_COMMENT)) {
			txt = getString(ZdkANEContext.resources.get("string.title_comment"));
			mCommentsCont.setVisibility(View.VISIBLE);
		} else if (hash.contains(FriendsActivity.SUB_PAGE_PROF)) {
			txt = getString(ZdkANEContext.resources.get("string.title_prof"));
		} else if (hash.contains(FriendsActivity.SUB_PAGE_NOTIF)) {
			txt = getString(ZdkANEContext.resources.get("string.title_notif"));
		} else if (hash.contains(FriendsActivity.SUB_PAGE_STATUS)) {
			txt = getString(ZdkANEContext.resources.get("string.title_status"));
		}
		mTitleText.setText(txt);
	}

	/** Loads a new url into mWebView, unless it is already the current url
	 * @param newURL The url to load
	 */
	private void changePageURL(String newURL)
	{
		if (newURL != null && mWebView != null) {
			// The same url is not reloaded, so re-selecting the current tab or section keeps the
			// page and its state.
			if (!newURL.equals(mWebView.getUrl())) {
				mWebView.loadUrl(newURL);
			}
		}
	}

	/**
	 * Whether the given url belongs to the same site (scheme and host) as the MSC Friends html base url
	 * @param url The url to check
	 * @return <b>true</b> if the url is part of the MSC Friends site, otherwise <b>false</b>
	 */
	private boolean isFriendsPageUrl(String url)
	{
		if (url == null || mUrl == null) {
			return false;
		}
		Uri target = Uri.parse(url);
		Uri base = Uri.parse(mUrl);
		String baseScheme = base.getScheme();
		String targetScheme = target.getScheme();
		if (baseScheme == null || targetScheme == null || !baseScheme.equalsIgnoreCase(targetScheme)) {
			return false;
		}
		String baseHost = base.getHost();
		String targetHost = target.getHost();
		if (TextUtils.isEmpty(baseHost)) {
			return TextUtils.isEmpty(targetHost);
		}
		return baseHost.equalsIgnoreCase(targetHost);
	}

	/** Launch the status writing activity */
	private void showStatus()
	{
		Intent i = new Intent(this, FriendsStatusActivity.class);
		this.startActivityForResult(i, FriendsStatusActivity.ACTIVITY_RESULT_STATUS);
	}

	/**
	 * Sets the text shown on the entice view.
	 * Triggered by <b>setEnticeTxt(String)</b>.
	 *
	 * @param txt String set to the entice view
	 */
	private void setEnticeString(final String txt)
	{
		if (mEnticeTxt != null) {
			mEnticeTxt.post(new Runnable() {

				public void run() {
					mEnticeTxt.setText(txt);
				}

			});
		}
	}

	/**
	 * Sends the given command to the webpage with the value in params array
	 * @param method The unique string identifier associated with the JSCallback method
	 * @param params Data to submit to the event triggered by the method
	 */
	private void postToWebView(String method, String[] params)
	{
		JSONArray convertParams = new JSONArray();

		if (params.length > 0) {
			for (int i=0; i<params.length; i++) {
				convertParams.put(params[i]);
			}
		}

		StringBuilder sb = new StringBuilder();
		// The parameters go through JSONArray so that each string becomes an escaped JavaScript
		// literal. For example, ("search", ["a\"b"]) yields javascript:$.publish("search",
		// ["a\"b"]);. The method name is inserted as is, so only the JS_METHOD_ constants are
		// passed here.
		sb.append("javascript:$.publish(\"").append(method).append("\", ").append(convertParams.toString()).append(");");

		if (mWebView != null) {
			mWebView.loadUrl(sb.toString());
		}
	}

	/**
	 * Facebook login
	 */
	private void connectFB()
	{
		if (mFBWrapper == null) {
			Log.e(TAG,"Facebook wrapper is not available");
			return;
		}
		// A token the wrapper already holds is pushed to the page and the listener without a new
		// login.
		String token = mFBWrapper.getAccessToken();
		if (TextUtils.isEmpty(token)) {
			loginToFacebook();
		} else {
			Log.w(TAG,"User was already facebook connected and the application forgot to pass the facebook details!!!!");
			String uid = mFBWrapper.getUserId();
			String exp = Long.toString(mFBWrapper.getAccessTokenExpTime());

			pushNewFBDetails(uid, token, exp);
			notifyListener(uid, token, exp);
		}
	}

	/**
	 * Post a comment to the given Post Id through JavaScript. Post Id is found in current access URL string.
	 */
	private void postComment(String comment)
	{
		Log.i(TAG,"Current Hash: " + mCurrentHash);
		// The post id is the text after the first '=' in the current hash. For example,
		// "feeddetails=42" gives "42". With no '=', indexOf returns -1 and the whole hash is used.
		// mCurrentHash is non-null here because the comment box is only made visible on a sub page
		// whose hash contains "feeddetails".
		String postid = mCurrentHash.substring(mCurrentHash.indexOf("=") + 1);
		Log.i(TAG,"Post id: " + postid);

		if(!TextUtils.isEmpty(postid)) {
			String[] params = new String[] {postid, comment};
			postToWebView(JS_METHOD_POST_COMMENT, params);
		}
	}

	/**
	 * Basic WebViewClient for changing native java object information through URL triggers from JavaScript.
	 */
	public final class MyWebClient extends WebViewClient {
		/** Calling Android object */
		Context mContext = null;
		/** The web view this client serves */
		FriendsWebView mWebView = null;

		MyWebClient(Context context, FriendsWebView webView)
		{
			mContext = context.getApplicationContext();
			mWebView = webView;
		}

		/**
		 * Invokes the ZJavaScriptInterface method named in a ':' separated bridge url and tells the page when done.
		 * @param url The address String
		 */
		private void invokeMethod(String url)
		{
			Log.d(TAG,"invoke Method: " + url);

			// The url is split on ':' and the first two tokens are dropped, so the third token is
			// the method name and any later tokens are its arguments. For example,
			// "a:b:setPreference:k:v" gives methodName "setPreference" and params ["k", "v"].
			// StringTokenizer skips empty tokens, so an empty argument between two ':' is lost
			// rather than passed as "". An argument that itself contains ':' arrives split into
			// several params.
			StringTokenizer tk = new StringTokenizer(url, ":");
			tk.nextToken();
			tk.nextToken();

			String methodName = tk.nextToken();
			ArrayList<String> params = new ArrayList<String>();
			while (tk.hasMoreElements()) {
				params.add(tk.nextToken());
			}


			// mMethodMap is only built when the bridge test reports a broken bridge.
			// shouldOverrideUrlLoading only calls invokeMethod while mJSBroken is true, so the map
			// is always set by the time this line runs.
			if (mMethodMap.containsKey(methodName)) {
				switch (mMethodMap.get(methodName).intValue()) {

					case FriendsActivity.METHOD_CLOSE:
					case FriendsActivity.METHOD_SHOWLOADING:
					case FriendsActivity.METHOD_HIDELOADING:
					case FriendsActivity.METHOD_ISAMZMARKET:
						try {
							Method m = ZJavaScriptInterface.class.getMethod(methodName);
							m.invoke(mJSBrokenInterface);
						} catch (Throwable t) {
							Log.e(TAG,"Error invoking method " + methodName, t);
						}
						break;

					case FriendsActivity.METHOD_LAUNCHAPP:
					// Only launchApplication and updateStoredUrl have their first argument
					// URL-decoded, and both then fall through to the single-string invocation
					// below. This lets them carry JSON or a url whose ':' characters would
					// otherwise split the argument. The other single-string methods receive their
					// argument undecoded. These two methods need at least one argument, because
					// params.set(0, ...) sits outside the reflective try block.
					case FriendsActivity.METHOD_UPDATEURL: {
						try {
							params.set(0, URLDecoder.decode(params.get(0), "UTF-8"));
						} catch (UnsupportedEncodingException e) {
							Log.e(TAG,"Error unescaping parameter string", e);
						}
						/* Fall through on single string paramter methods */
					}

					// These methods are looked up by name with one String parameter, so the map
					// key must match the ZJavaScriptInterface method name exactly. A missing
					// argument makes params.get(0) throw, which is caught and logged here.
					case FriendsActivity.METHOD_GETPREF:
					case FriendsActivity.METHOD_OPENURL:
					case FriendsActivity.METHOD_UPCOUNT:
					case FriendsActivity.METHOD_PAGESTATE: {
						try {
							Method m = ZJavaScriptInterface.class.getMethod(methodName, String.class);
							m.invoke(mJSBrokenInterface, params.get(0));
						} catch (Throwable t) {
							Log.e(TAG, "Error invoking method " + methodName, t);
						}
						break;
					}

					// setPreference needs two arguments; with fewer, params.get(1) throws and the
					// call is logged and dropped.
					case FriendsActivity.METHOD_SETPREF: {
						try {
							Method m = ZJavaScriptInterface.class.getMethod(methodName, String.class, String.class);
							m.invoke(mJSBrokenInterface, params.get(0), params.get(1));
						} catch (Throwable t) {
							Log.e(TAG, "Error invoking method " + methodName, t);
						}
						break;
					}

					default:
						break;
				}
			} else {
				Log.e(TAG, "Undefined method: " + methodName);
			}


			/*
			 * Callback to javascript that we are complete
			 */
			StringBuilder result = new StringBuilder();
			// advanceQueue is sent for every bridge url, including undefined methods and calls
			// that threw. This lets the page move on to its next queued call whatever the outcome.
			result.append("javascript: window.gSGS.advanceQueue('");
			result.append(methodName);
			result.append("');");

			if (mWebView != null) {
				mWebView.loadUrl(result.toString());
			}

			Log.i(TAG,"notify function complete: " + result.toString());
		}

		/**
		 * Called whenever a link is tapped in webview
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			// Check JS Bridge
			if (mJSBroken && url.contains(FriendsActivity.sJsBFixUrlId)) {
				invokeMethod(url);
			} else if (isFriendsPageUrl(url)) {
				view.loadUrl(url);
			} else {
				// Pages outside the MSC Friends site open in the application best associated to them
				openUrl(url);
			}
			// Returning true in every branch means the WebView never navigates on its own.
			// Same-site urls are loaded explicitly and all others leave the web view.
			return true;
		}

		/**
		 * Triggered when loading URL failed. Shows a toast with the error and, for connection errors, a dialog that
		 * closes the screen.
		 *
		 * @param view The webview object containing the remote pages
		 * @param errorCode An integer associated with a known WebViewClient error code
		 * @param description A webkit generated description of the error
		 * @param failingUrl When triggered by redirect, the URL that caused the error
		 */
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
		{
			Toast.makeText(mContext, "Page Error: " + description, Toast.LENGTH_LONG).show();

			switch (errorCode) {
			case WebViewClient.ERROR_BAD_URL :
			case WebViewClient.ERROR_TIMEOUT :
			case WebViewClient.ERROR_CONNECT :
			case WebViewClient.ERROR_AUTHENTICATION :
			case WebViewClient.ERROR_HOST_LOOKUP :
			case WebViewClient.ERROR_UNKNOWN :
				AlertDialog.Builder builder = new AlertDialog.Builder(FriendsActivity.this);
				builder.setTitle(ZdkANEContext.resources.get("string.no_connection_title"));
				builder.setMessage(ZdkANEContext.resources.get("string.no_connection_message"));
				// The dialog is not cancelable, so its Close button, which finishes the activity,
				// is the only way out. Every error code shows the toast, but only the listed
				// connection-type codes show the dialog.
				builder.setCancelable(false);
				builder.setNeutralButton(ZdkANEContext.resources.get("string.close"), new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
						try {
							FriendsActivity.this.finish();
						} catch (Throwable t){
							Log.e(TAG, "Error closing x-promo window", t);
						}
					}

				});

				view.post(new Runnable()
				{

					public void run()
					{
						builder.show();
					}

				});
				break;
			}
			Log.e(TAG,"Web View Error: (" + errorCode + ") " + description);
		}

		/**
		 * Page start hook; does nothing.
		 *
		 * @param view The webview object containing the remote pages
		 * @param url The address of the currently loading webpage
		 */
		public void onPageStart(WebView view, String url)
		{

		}

		/**
		 * Triggered when page loaded. Handles initial JavaScript communication and declaration of page details to be used in
		 * the queries.
		 *
		 * @param view The webview object containing the remote pages
		 * @param url The address of the loaded webpage
		 */
		@Override
		public void onPageFinished(WebView view, String url)
		{
			Uri u = Uri.parse(url);
			String hash = u.getFragment();

			Log.i(TAG,"Hash: " + hash);
			mCurrentHash = hash;

			/* On a main view update the entice view, otherwise treat the page as a sub page */
			if (TextUtils.isEmpty(hash) || ( hash.contains(FriendsActivity.URL_HASH_FEEDS) || hash.contains(FriendsActivity.URL_HASH_FRIENDS) || hash.contains(FriendsActivity.URL_HASH_GAMES) )) {
				// On a main section the entice view is hidden for Games, or whenever both uid and
				// token were supplied. It is shown on Feeds or Friends without them. Sections are
				// matched by substring, so any hash containing "feeds", "friends" or "games"
				// counts as a main section.
				if (mEnticeView != null && !TextUtils.isEmpty(hash)) {
					if (!(hash.contains(FriendsActivity.URL_HASH_FEEDS) || hash.contains(FriendsActivity.URL_HASH_FRIENDS)) || (!TextUtils.isEmpty(mUid) && !TextUtils.isEmpty(mToken))) {
						mEnticeView.post(new Runnable() {

							public void run() {
								mEnticeView.setVisibility(View.INVISIBLE);
							}

						});
					} else {
						mEnticeView.post(new Runnable() {

							public void run() {
								mEnticeView.setVisibility(View.VISIBLE);
							}

						});
					}
				}
			} else {
				// Any other non-empty hash is treated as a sub page. It is remembered for the back
				// button, the header switches to a title, and the scroll resets to the top.
				mURLStack.add(url);
				configureHeaderForSubpage(hash);

				mScrollView.smoothScrollTo(0, 0);
			}

			// The page globals are pushed only while the state is below STATE_DAPI_SETUP_COMPLETE,
			// that is only at STATE_LOADING (0). Setting the state to 2 right after keeps later
			// page loads from pushing them again until the page reports 0 through pageLoadState.
			if (mWebView.getLoadState() < FriendsWebView.STATE_DAPI_SETUP_COMPLETE) {
				Log.d(TAG,"Page load complete, push JS details");
				final StringBuilder sb = new StringBuilder();
				sb.append( "javascript:");

				switch (mAuthContext) {
				// Only AUTH_FB_NO_ZID adds the Facebook uid, token and expiry. Every context gets
				// the DAPI server, game id, device id, region and auth context string. gRegion is
				// the default Locale's toString, for example "en_US".
				case FriendsActivity.AUTH_FB_NO_ZID:
					sb.append("window.gUid='");
					sb.append(mUid);
					sb.append("'; ");
					sb.append("window.gAccessToken='");
					sb.append(mToken);
					sb.append("'; ");
					sb.append("window.gExpires='");
					sb.append(mTokenExpires);
					sb.append("'; ");
					break;
				}

				sb.append("window.gDapiServer='");
				sb.append(mDAPIurl);
				sb.append("'; ");
				sb.append("window.gGameId='");
				sb.append(mGameId);
				sb.append("'; ");
				sb.append("window.gDeviceId='");
				sb.append(FriendsActivity.ANDROID_DEVICE_ID);
				sb.append("'; ");
				sb.append("window.gRegion='");
				sb.append(Locale.getDefault().toString());
				sb.append("'; ");
				sb.append("window.gAuthContext='");
				sb.append(getAuthContextString(mAuthContext));
				sb.append("'; gSGS.setUpDAPI();");

				Log.i(TAG,"push details");

				view.loadUrl(sb.toString());

				mWebView.setLoadState(FriendsWebView.STATE_DAPI_SETUP_COMPLETE);
				mWebView.requestFocus();
			}
		}
	}

	/**
	 * Basic Chrome interface for displaying JavaScript Alert messages (eg: <b>alert('Message String')</b>)
	 * Also handled are page cache size errors.
	 */
	public final class MyChromeClient extends WebChromeClient {

		Context mContext;

		MyChromeClient(Context context)
		{
			mContext = context.getApplicationContext();
		}

		/**
		 * Calls an updater that doubles the needed space every time an overflow is encountered. Does not fix reason for error.
		 */
		@Override
		public void onReachedMaxAppCacheSize(long spaceNeeded, long quota, WebStorage.QuotaUpdater quotaUpdater)
		{
			// The quota is raised to twice the space requested. For example, needing 10 MB sets a
			// 20 MB quota.
			quotaUpdater.updateQuota(spaceNeeded * 2);
		}

		/**
		 * Override the system JS alert msg and use Android's Toast function to pop up javascript alerts.
		 */
		@Override
		public boolean onJsAlert(WebView view, String url, String message, final JsResult result)
		{
			Log.d(TAG,"JS Alert: " + message);

			Toast.makeText(mContext, "JavaScript Alert: " + message, Toast.LENGTH_SHORT).show();

			// Confirming releases the page's alert() call. Returning true tells the WebView the
			// alert was handled, so no system dialog appears.
			result.confirm();

			return true;
		}

	}

	/**
	 * Facilitates native javascript callbacks to Android code, serving as an interface between the javascript window
	 * and the JRE.
	 */
	private final class ZJavaScriptInterface {
		FriendsWebView mWebView;

		public ZJavaScriptInterface(FriendsWebView webView)
		{
			mWebView = webView;
		}

		/**
		 * Checks if JavaScript Bridge is working, of which it obviously is when called.
		 *
		 * @returns <b>false</b> always
		 */
		public boolean isBridgeBroken()
		{
			// This is reached only through the exposed interface, so a call returning at all shows
			// the bridge works.
			return false;
		}

		/**
		 * Close activity
		 * @javascript
		 */
		public void close()
		{
			Log.i(TAG,"Close window!");
			FriendsActivity.this.finish();
		}

		/**
		 * Silent DEPRECATED method required to complete the round trip of overlay launch
		 *
		 * @param newUrl The updated URL String.
		 * @javascript
		 */
		public void updateStoredUrl(String newUrl)
		{
			Log.e(TAG,"UPDATE URL METHOD MISSING!: " + newUrl);
		}

		/**
		 * Opens a cross promo app. A feature used by the store
		 *
		 * @param infoJSON A JSON String containing an app package and market url(as backup steering).
		 */
		public void launchApplication(String infoJSON)
		{
			// The state is set to STATE_LOADED before trying the launch. When the user comes back,
			// onResume then hides the overlay shown here.
			showLoadingOverlay();
			mWebView.setLoadState(FriendsWebView.STATE_LOADED);
			Log.i(TAG,"Launch app string: " + infoJSON);
			if (infoJSON != null && infoJSON.length() >= 2) {
				JSONObject jsonObj = null;
				try {
					jsonObj = new JSONObject(infoJSON);
				} catch (JSONException e) {
					Log.e(TAG,"Error parsing JSON Object from server", e);
				}
				if (jsonObj != null) {
					JSONArray packageList = null;
					try {
						packageList = jsonObj.getJSONArray("packages");
					} catch (JSONException e) {
						Log.e(TAG,"Error parsing JSON Array packages", e);
					}
					JSONArray gameIds = null;
					if (jsonObj.has("ids")) {
						try {
							gameIds = jsonObj.getJSONArray("ids");
						} catch (JSONException e) {
							Log.e(TAG,"Error parsing JSON Array gameids", e);
						}
					}

					if (packageList != null && packageList.length() > 0) {
						// Packages are tried in list order and the first one that launches ends
						// the call. The click is tracked with the id at the same index in "ids",
						// and only if that array is long enough.
						for (int i=0; i<packageList.length(); i++) {
							try {
								String packageName = packageList.getString(i);
								if (openApplication(packageName)) {
									//We were able to launch the game, so track the click and
									//get out of here
									try {
										if(gameIds != null && gameIds.length()>i){
											InstallTracker tracker = InstallTracker.getInstance(FriendsActivity.this);
											tracker.adClicked(mGameId, gameIds.getString(i), packageName);
										}
									} catch (Throwable t) {
										Log.e(TAG,"error tracking ad click", t);
									}
									return;
								}
							} catch (JSONException e) {
								Log.e(TAG,"Error retrieving string package name from packages array", e);
							}
						}
					}

					//If we got this far, none of the packages could be launched, so open the
					//market url and track an ad click for it.
					try {
						// This is reached only when no listed package could be launched. A missing
						// "marketUrl" throws JSONException, so neither the url is opened nor the
						// click tracked.
						String marketUrl = jsonObj.getString("marketUrl");
						openUrl(marketUrl);

						InstallTracker tracker = InstallTracker.getInstance(FriendsActivity.this);
						tracker.adClicked(mGameId, null, marketUrl);
					} catch (JSONException e) {
						Log.e(TAG,"Error retrieving market url from json object", e);
					}
				}
			}
		}

		/**
		 * Triggers an overlay of loading message over entire app to silence activity (displays for all tabs, even if not intended).
		 * Subsequently must be unloaded by a call to {@link #hideLoading()}
		 *
		 * @see FriendsActivity#showLoadingOverlay();
		 * @javascript
		 */
		public void showLoading()
		{
			showLoadingOverlay();
		}

		/**
		 * Removes loading overlay from entire app and returns active interface to operation (displays for all tabs, even if not intended).
		 * May be reapplied by call to {@link #showLoading()}.
		 *
		 * @see FriendsActivity#hideLoadingOverlay()
		 * @javascript
		 */
		public void hideLoading()
		{
			hideLoadingOverlay();
		}

		/**
		 * Triggers an overlay of loading message/icon over top right corner of view, notifying a task occurring in background.
		 * May later be removed by call to {@link #hideMiniSpinner()}.
		 *
		 * @see FriendsActivity#showHeaderSpinner();
		 * @javascript
		 */
		public void showMiniSpinner()
		{
			showHeaderSpinner();
		}

		/**
		 * Removes the background task notification overlay from top right corner of view. May later be reapplied by call
		 * to {@link #showMiniSpinner()}.
		 *
		 * @see FriendsActivity#hideHeaderSpinner();
		 * @javascript
		 */
		public void hideMiniSpinner()
		{
			hideHeaderSpinner();
		}

		/** Whether the device is treated as Amazon Market Place, meaning no activity handles market:// urls */
		public boolean isAmazonMarket()
		{
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			intent.setData(Uri.parse("market://search?q=foo"));
			PackageManager pm = FriendsActivity.this.getPackageManager();
			List<ResolveInfo> list = pm.queryIntentActivities(intent,0);
			// This is true when no installed activity can handle a market: url.
			return list.size() <= 0;
		}

		/**
		 * Get a preference value from the mSharedPreferences object by key. The value is returned and saved to a
		 * page-readable javascript variable.
		 *
		 * @param key The String identifier linking to the desired value
		 * @return The String read from Android SharedPreferences, <b>null</b> if no value is found
		 * @javascript
		 * @see #readPreference(String)
		 */
		public String getPreference(String key)
		{
			String result = readPreference(key);
			Log.i(TAG,"Get Pref called: " + key + " Value: " + result);

			// When the bridge is broken, the reflective call's return value is lost, so the result
			// is also written to window.gPrefResult. JSONObject.quote makes it a valid JS string
			// literal, and an absent value becomes the JS null.
			if (mJSBroken && mWebView != null) {
				//return the data to a javascript variable!
				mWebView.loadUrl("javascript: window.gPrefResult=" + (result == null ? "null" : JSONObject.quote(result)));
			}

			return result;
		}

		/**
		 * Set a preference value in the SharedPreferences object by key
		 * @param key The unique string identifier associated with the value
		 * @param value The value to place in SharedPreferences
		 * @javascript
		 * @see #writePreference(String, String)
		 */
		public void setPreference(String key, String value)
		{
			Log.i(TAG,"Write pref: " + value + " to key: " + key);
			writePreference(key, value);
		}

		/**
		 * Starts a browser-optimal external URL
		 * @param url The String url to start
		 * @javascript
		 * @see #openUrl(String)
		 */
		public void openURL(String url)
		{
			openUrl(url);
		}

		/**
		 * Sets the load state of the page in the FriendsWebView object for handling individual client changes.
		 * @param state A string value representing the state constant to set
		 * @javascript
		 */
		public void pageLoadState(String state)
		{
			int iState = 0;
			if (state == null || state.equals("")) {
				state = "0";
			}

			try {
				// An empty, null or non-numeric state becomes 0 (STATE_LOADING), which makes the
				// next onPageFinished push the page globals again.
				iState = Integer.parseInt(state);
			} catch (Throwable t) {
				Log.e(TAG,"Error parsing pageLoadState",t);
			}

			Log.i(TAG,"Set page state: " + iState);
			mWebView.setLoadState(iState);
		}

		public void refreshIntervalUpdate(String updateInterval) {
			long ms = Long.parseLong(updateInterval);
			Log.i(TAG,"refreshIntervalUpdate: " + ms);
		}

		/**
		 * Starts process of login in Facebook and will notify listener.
		 *
		 * <b>Requires mFBWrapper object<b>
		 *
		 * @see #loginToFacebook()
		 * @javascript
		 */
		public void connectToFacebook()
		{
			FriendsActivity.this.connectFB();
		}

		/**
		 * Triggers a send to Facebook, pushing user notification based on data provided in JSON object.
		 *
		 * <b>Requires mFBWrapper object<b>
		 *
		 * @param payload A JSON object as a String containing fb uid, message body, and title of notification.
		 * @javascript
		 * @see #sendFBRequest(String, String, String)
		 */
		public void sendFacebookRequest(String payload)
		{
			try {
				Log.i(TAG,"Recieved data to post notif: " + payload);
				JSONObject data = new JSONObject(payload);
				String uid = data.getString("uid");
				String title = data.getString("title");
				String message = data.getString("message");
				if (!TextUtils.isEmpty(uid) && !TextUtils.isEmpty(title) && !TextUtils.isEmpty(message)) {
					sendFBRequest(uid, title, message);
				}
			} catch (JSONException e) {
				Log.e(TAG,"Error posting request to facebook", e);
			}

		}

		/**
		 * Starts the status writing activity.
		 * @javascript
		 * @see #showStatus()
		 * @see #onActivityResult(int, int, Intent)
		 */
		public void showStatusScreen()
		{
			showStatus();
		}

		/**
		 * Sets the text shown on the entice view.
		 *
		 * @param txt The string to display
		 * @javascript
		 * @see #setEnticeString(String)
		 */
		public void setEnticeTxt(String txt)
		{
			setEnticeString(txt);
		}

		public void updateCount(String value) {
		}
	}

	/**
	 * WebView that keeps the load state reported by the page's javascript.
	 */
	private static class FriendsWebView extends WebView
	{

		/**
		 * Webpage javascript is fully loaded and ready.
		 * @javascript
		 */
		static final int STATE_LOADED = 5;
		/**
		 * Webpage javascript is DAPI setup only.
		 * @javascript
		 */
		static final int STATE_DAPI_SETUP_COMPLETE = 2;
		/**
		 * Webpage javascript undefined
		 * @javascript
		 */
		static final int STATE_LOADING = 0;
		/**
		 * Current load state of the web view, as governed by javascript inside.
		 *
		 * @javascript
		 */
		private int mLoadState = STATE_LOADING;

		/**
		 * The load state of a new view starts at STATE_LOADING, so the first onPageFinished pushes
		 * the page globals.
		 */
		public FriendsWebView(Context context)
		{
			super(context);
		}

		public FriendsWebView(Context context, AttributeSet attrs)
		{
			super(context, attrs);
		}

		public FriendsWebView(Context context, AttributeSet attrs, int defStyle)
		{
			super(context, attrs, defStyle);
		}

		/**
		 * Set the current load state of the web view, as governed by javascript inside.
		 * @param loadState A state of the page from {@link FriendsWebView#STATE_LOADED}, {@link FriendsWebView#STATE_LOADING} or {@link FriendsWebView#STATE_DAPI_SETUP_COMPLETE}
		 *
		 * @javascript
		 */
		public void setLoadState(int loadState)
		{
			// Only 0, 2 and 5 are accepted; any other value is logged and the current state is
			// kept.
			if (loadState == FriendsWebView.STATE_LOADED || loadState == FriendsWebView.STATE_LOADING || loadState == FriendsWebView.STATE_DAPI_SETUP_COMPLETE) {
				mLoadState = loadState;
			} else {
				Log.d(TAG,"Invalid state sent to setLoadState in PromoWebView, ignoring state change");
			}
		}

		/**
		 * Get the current load state of the web view, as governed by javascript inside.
		 * @return The current load state
		 *
		 * @javascript
		 */
		public int getLoadState()
		{
			return mLoadState;
		}

	}

	/** Declares to the view what display text and icon resource to show for each section tab (an id). */
	private static final class Category {

		/**
		 * The string displayed to the user describing the Category
		 */
		public String mTitle;
		/**
		 * The drawable resource of the button part of the category
		 */
		public int mIcon;
		/**
		 * The MSC Friends part unique id to be reflected as a radio button in the tabs of the view
		 */
		public int mPageViewId;

		/**
		 * Describes the content of a category
		 * @param title Use this as the label in the view
		 * @param icnResId Use this as the images displayed for the category
		 * @param pageViewId When matching criteria to known pageview id
		 */
		public Category(String title, int icnResId, int pageViewId) {
			// pageViewId is a single PAGE_VIEW_ constant and becomes the tab's radio button id in
			// updateTabs.
			mTitle = title;
			mIcon = icnResId;
			mPageViewId = pageViewId;
		}
	}
}
