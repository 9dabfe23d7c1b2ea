/*
 * Runs the client side of the game economy as one shared instance. initialize stores the context,
 * listener and game ids, and creates local storage, the main-thread sync handler, the DAPI client
 * and, for Amazon installs, a store front, so it must precede startup, sync and purchases. Every
 * server call goes through callServer, which adds common fields and queued message
 * acknowledgments. Replies come back through ServerCallback, and applyStartupData,
 * applyCurrenciesAndGoods and applyPlayer write them into LocalStorage. Getters read that
 * storage's in-memory cache, virtual transactions are passed on to EconomyTransactionManager, and
 * a periodic sync on the main looper keeps the cache fresh.
 */
package com.meldelix.sdk.economy;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import com.meldelix.core.dapi.DAPIClient;
import com.meldelix.core.dapi.DAPIRequest;
import com.meldelix.core.dapi.DAPIResponse;
import com.meldelix.core.net.request.ResponseListener;
import com.meldelix.core.usersession.UserSession;
import com.meldelix.core.util.SocialUtil;
import com.meldelix.sdk.economy.listener.GenericRequestListener;
import com.meldelix.sdk.economy.listener.StartupListener;
import com.meldelix.sdk.economy.localstorage.InMemoryCache;
import com.meldelix.sdk.economy.localstorage.LocalStorage;
import com.meldelix.sdk.economy.model.Catalog;
import com.meldelix.sdk.economy.model.Currency;
import com.meldelix.sdk.economy.model.Good;
import com.meldelix.sdk.economy.model.Item;
import com.meldelix.sdk.economy.model.PlayerMessage;
import com.meldelix.sdk.economy.model.Price;
import com.meldelix.sdk.economy.model.Purchase;
import com.meldelix.sdk.economy.model.RealMoneyPurchase;
import com.meldelix.sdk.economy.stores.BaseStoreFront;
import com.meldelix.sdk.economy.stores.amazon.AmazonStoreFront;
import com.meldelix.sdk.economy.util.EconomyConfiguration;
import com.meldelix.sdk.economy.util.EconomyConstants;
import com.meldelix.sdk.economy.util.EconomyConstants.CommonHeaders;
import com.meldelix.sdk.economy.util.EconomyConstants.DapiFields;
import com.meldelix.sdk.economy.util.EconomyConstants.JsonFields;
import com.meldelix.sdk.economy.util.EconomyConstants.ServerMethods;
import com.meldelix.sdk.economy.util.EconomyLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Entry point of the economy. It talks to the economy server (the game's DAPI server) with the
 * methods in EconomyConstants.ServerMethods, keeps what the server sends in LocalStorage, hands
 * transactions to EconomyTransactionManager and real-money purchases to the store front of the
 * installation source.
 */
public class EconomyManager
{
    private static final String LOG_TAG = EconomyManager.class.getSimpleName();

    /**
     * Created on the first getSharedManager call and kept for the life of the process.
     */
    private static EconomyManager sSharedManager;

    /**
     * The server environment requests name. ActionScript passes the ordinal.
     */
    public enum TestEnvironment
    {
        /**
         * Sent lower-cased as the environment field of every call (production or sandbox);
         * reordering would change which constant an ActionScript ordinal selects.
         */
        PRODUCTION, SANDBOX
    }

    public enum InstallationSource
    {
        AMAZON_APP_STORE, GOOGLE_PLAY_STORE
    }

    public enum FeatureMode
    {
        FULL_ECONOMY
    }

    private Context mContext;
    private EconomyListener mListener;
    // Null where this SDK has no store front (Google Play)
    private BaseStoreFront mStoreFront;
    private EconomyDapiClient mDapiClient;
    /**
     * Set true only when a startup call succeeds and false again on close; volatile so the value
     * is seen across threads.
     */
    private volatile boolean mHasStarted;
    // Codes of the player messages acknowledged since the last request, sent with the next one
    private JSONArray mAcknowledgedPlayerMessages = new JSONArray();

    /**
     * Bound to the main looper, so each sync tick runs on the main thread; it is null until
     * initialize, so startSyncTimer needs initialize first.
     */
    private Handler mSyncHandler;
    private Runnable mSyncTask;
    /**
     * Both times are SystemClock.elapsedRealtime milliseconds and stay 0 until a startup succeeds,
     * so a sync before then sees a huge gap and runs a full sync.
     */
    private volatile long mLastSyncTime;
    private volatile long mLastFullSyncTime;


    public static synchronized EconomyManager getSharedManager()
    {
        // The class lock makes concurrent first calls share one instance.
        if (sSharedManager == null)
        {
            sSharedManager = new EconomyManager();
        }

        return sSharedManager;
    }


    private EconomyManager()
    {
    }


    //region setup
    public void initialize(Context context, EconomyListener listener, FeatureMode featureMode, String appVersion,
                           int gameId, int gameSkuId, InstallationSource installationSource, String hmacKey)
    {
        // Closing first lets initialize run again: the old timer stops, the old store front is
        // destroyed and storage is closed before init reopens it.
        close();
        // The application context is kept rather than the caller's, since it outlives any single
        // activity.
        mContext = context.getApplicationContext();
        mListener = listener;

        EconomyConfiguration configuration = EconomyConfiguration.sharedConfiguration();
        configuration.setAppVersion(appVersion);
        configuration.setGameId(gameId);
        configuration.setGameSkuId(gameSkuId);

        LocalStorage.getInstance().init(mContext);
        mSyncHandler = new Handler(Looper.getMainLooper());
        mDapiClient = new EconomyDapiClient(mContext);
        mDapiClient.setAppId(String.valueOf(gameId));

        // Other sources leave mStoreFront null (close cleared it), and the purchase methods then
        // report BillingNotSupported.
        if (installationSource == InstallationSource.AMAZON_APP_STORE)
        {
            mStoreFront = new AmazonStoreFront(mContext, listener);
        }
    }


    public void enableLogging()
    {
        EconomyLog.init(mContext, true);
    }


    public void close()
    {
        stopSyncTimer();

        if (mStoreFront != null)
        {
            mStoreFront.onDestroy();
            mStoreFront = null;
        }

        LocalStorage.getInstance().close();
        mHasStarted = false;
    }


    public boolean hasStarted()
    {
        return mHasStarted;
    }


    public boolean isOfflineModeAvailable()
    {
        // Depends only on the cache holding data, not on whether startup succeeded.
        return getCache().hasData();
    }


    public void clearAllData()
    {
        // Only storage is wiped; mHasStarted and the sync timer are left as they are.
        LocalStorage.getInstance().wipe();
    }


    public void setUseTestEnvironment(TestEnvironment testEnvironment)
    {
        EconomyConfiguration.sharedConfiguration().setTestEnvironment(testEnvironment);
    }


    public void setUseDeveloperMode(boolean developerMode)
    {
        EconomyConfiguration.sharedConfiguration().setDeveloperMode(developerMode);
    }


    public void setClientTime(String clientTime)
    {
        EconomyConfiguration.sharedConfiguration().setClientTime(clientTime);
    }


    public void setUseCurrentClientTime(boolean useCurrentClientTime)
    {
        EconomyConfiguration.sharedConfiguration().setUseCurrentClientTime(useCurrentClientTime);
    }


    public void setOverrideApiUrl(String url)
    {
        EconomyConfiguration.sharedConfiguration().setOverrideApiUrl(url);
    }
    //endregion


    //region startup and sync
    public void startup(SocialUtil.SNID snid, StartupListener listener)
    {
        // With no user or token, EconomyDapiClient.call falls back to DAPIClient's own signing.
        startup(snid, null, null, listener);
    }


    /**
     * Starts up as the given user of the network EconomyConstants.ZWF_SNID names.
     */
    public void startup(long snuid, String token, StartupListener listener)
    {
        // The numeric user id becomes the user string, which makes EconomyDapiClient sign calls
        // with it and the token.
        startup(SocialUtil.SNID.getSNID(String.valueOf(EconomyConstants.ZWF_SNID)), String.valueOf(snuid), token, listener);
    }


    private void startup(SocialUtil.SNID snid, String user, String token, final StartupListener listener)
    {
        mDapiClient.setSocialNetworkId(snid);
        // Set on every startup, so a startup without a user clears one left by an earlier startup.
        mDapiClient.mUser = user;
        mDapiClient.mToken = token;

        if (getCache().hasData())
        {
            // Reported before the server is contacted, so the game can run on cached data while
            // the call is pending.
            listener.onCacheAvailable();
        }

        callServer(ServerMethods.STARTUP, new JSONObject(), new ServerCallback()
        {
            @Override
            void onData(JSONObject data)
            {
                applyStartupData(data);
                // Both sync clocks restart here, so a sync within syncThreshold seconds of this
                // point is partial.
                mLastSyncTime = mLastFullSyncTime = SystemClock.elapsedRealtime();
                mHasStarted = true;
                // Taken on the manager, the same lock callServer holds, so a call cannot read or
                // replace mAcknowledgedPlayerMessages while codes are being added.
                synchronized (EconomyManager.this)
                {
                    // The messages fetched with acknowledged set to false go to the listener
                    // first; then each is marked acknowledged in storage and queued so the next
                    // server call reports it.
                    List<PlayerMessage> messages = getCache().getPlayerMessages(false);
                    listener.onStartupSuccess(messages);
                    for (PlayerMessage message : messages)
                    {
                        LocalStorage.getInstance().acknowledgePlayerMessage(message.getCode());
                        mAcknowledgedPlayerMessages.put(message.getCode());
                    }
                }
            }

            @Override
            void onFailure(EconomyErrorCode errorCode, String errorMessage)
            {
                // The last argument tells the listener whether cached data allows offline play.
                listener.onStartupError(errorCode, errorMessage, getCache().hasData());
            }
        });
    }


    /**
     * Every syncInterval seconds the player's account is fetched again, and all startup data when the
     * last full sync is syncThreshold seconds old. A sync that fails when the last good one is
     * expireThreshold seconds old reports a timeout.
     */
    public void startSyncTimer(final int syncInterval, final int syncThreshold, final int expireThreshold)
    {
        // Starting again replaces any earlier schedule rather than adding a second one.
        stopSyncTimer();
        mSyncTask = new Runnable()
        {
            @Override
            public void run()
            {
                // Seconds become milliseconds in long arithmetic: syncInterval 60, syncThreshold
                // 300 and expireThreshold 600 give a sync every 60000 ms, a full one once 300000
                // ms have passed since the last full sync, and a timeout report once 600000 ms
                // have passed since the last good one.
                sync(syncThreshold * 1000L, expireThreshold * 1000L);
                // The next tick is posted as soon as the call is sent, not when it answers, so
                // ticks stay syncInterval apart and a slow reply can overlap the next call.
                mSyncHandler.postDelayed(this, syncInterval * 1000L);
            }
        };
        // The first sync comes one interval after starting, not at once.
        mSyncHandler.postDelayed(mSyncTask, syncInterval * 1000L);
    }


    public void stopSyncTimer()
    {
        if (mSyncTask != null)
        {
            // The task reposts the same Runnable object, so removing it by identity cancels
            // whichever tick is pending.
            mSyncHandler.removeCallbacks(mSyncTask);
            mSyncTask = null;
        }
    }


    private void sync(final long syncThresholdMs, final long expireThresholdMs)
    {
        // Chosen when the tick starts: with syncThreshold 300 s, a full sync that ran 250 s ago
        // gives a partial sync, and one that ran 310 s ago gives a full one.
        final boolean fullSync = SystemClock.elapsedRealtime() - mLastFullSyncTime >= syncThresholdMs;

        callServer(fullSync ? ServerMethods.STARTUP : ServerMethods.LIST_USER_ACCOUNT, new JSONObject(), new ServerCallback()
        {
            @Override
            void onData(JSONObject data)
            {
                if (fullSync)
                {
                    applyStartupData(data);
                    mLastFullSyncTime = SystemClock.elapsedRealtime();
                }
                else
                {
                    // A partial sync asks only for the account, so only balance, inventory and
                    // player messages are refreshed.
                    applyPlayer(data.optJSONObject(JsonFields.PLAYER));
                }
                // Both branches reset mLastSyncTime, while mLastFullSyncTime moves only on a full
                // sync.
                mLastSyncTime = SystemClock.elapsedRealtime();
                mListener.onSync(fullSync);
            }

            @Override
            void onFailure(EconomyErrorCode errorCode, String errorMessage)
            {
                // A failure leaves mLastSyncTime unchanged, so once the gap reaches
                // expireThreshold every later failed tick reports a timeout again; earlier
                // failures are silent.
                if (SystemClock.elapsedRealtime() - mLastSyncTime >= expireThresholdMs)
                {
                    mListener.onSyncTimeout();
                }
            }
        });
    }
    //endregion


    //region fetch from the server
    public void fetchCatalog(final GenericRequestListener listener)
    {
        JSONObject fields = new JSONObject();
        try
        {
            // Only what changed since the catalog we have
            fields.put(JsonFields.UPDATED_AT, getCache().getCatalog().getUpdatedAt());
        }
        catch (JSONException e)
        {
            // The call still goes out, without the field.
            EconomyLog.e(LOG_TAG, e.getMessage(), e);
        }

        callServer(ServerMethods.LIST_ITEM_CATALOG, fields, new RequestCallback(listener)
        {
            @Override
            void onData(JSONObject data)
            {
                // Uses updateCatalog, whereas a startup replaces the catalog through setCatalog.
                getCache().updateCatalog(data);
                listener.onSuccess();
            }
        });
    }


    public void fetchCurrenciesAndGoods(final GenericRequestListener listener)
    {
        callServer(ServerMethods.LIST_CURRENCIES_AND_GOODS, new JSONObject(), new RequestCallback(listener)
        {
            @Override
            void onData(JSONObject data)
            {
                applyCurrenciesAndGoods(data);
                listener.onSuccess();
            }
        });
    }


    public void fetchPlayerDetails(final GenericRequestListener listener)
    {
        callServer(ServerMethods.LIST_USER_ACCOUNT, new JSONObject(), new RequestCallback(listener)
        {
            @Override
            void onData(JSONObject data)
            {
                // A reply without a player object leaves the cache as it was, since applyPlayer
                // ignores null.
                applyPlayer(data.optJSONObject(JsonFields.PLAYER));
                listener.onSuccess();
            }
        });
    }


    public void prepareIncentive(Item item, JSONObject incentive, final GenericRequestListener listener)
    {
        callServer(ServerMethods.PREPARE_INCENTIVE, incentiveFields(item, incentive), new RequestCallback(listener)
        {
            @Override
            void onData(JSONObject data)
            {
                // The reply's data is not used; only success is reported.
                listener.onSuccess();
            }
        });
    }


    /**
     * The incentive is applied as a virtual transaction on the server, which answers with the
     * player's account after it.
     */
    public void applyIncentive(Item item, JSONObject incentive, final GenericRequestListener listener)
    {
        callServer(ServerMethods.VIRTUAL_TRANSACTIONS, incentiveFields(item, incentive), new RequestCallback(listener)
        {
            @Override
            void onData(JSONObject data)
            {
                // The server answers with the account after the transaction, and its balance and
                // inventory replace the cached ones.
                applyPlayer(data.optJSONObject(JsonFields.PLAYER));
                listener.onSuccess();
            }
        });
    }


    private static JSONObject incentiveFields(Item item, JSONObject incentive)
    {
        JSONObject fields = new JSONObject();
        try
        {
            // If a put fails, the fields added so far are still returned and sent.
            fields.put(DapiFields.INCENTIVE, incentive);
            fields.put(JsonFields.ITEM_CODE, item.getCode());
        }
        catch (JSONException e)
        {
            EconomyLog.e(LOG_TAG, e.getMessage(), e);
        }
        return fields;
    }
    //endregion


    //region catalog, goods, currencies and player state
    public Catalog getCatalog()
    {
        return getCache().getCatalog();
    }


    public List<Good> getGoods()
    {
        return getCache().getGoods();
    }


    public List<Good> getGoods(String goodType)
    {
        List<Good> goods = new ArrayList<Good>();
        for (Good good : getCache().getGoods())
        {
            // Exact, case-sensitive match on the good's type.
            if (good.getType().equals(goodType))
            {
                goods.add(good);
            }
        }
        return goods;
    }


    public Good getGoodByCode(String goodCode)
    {
        return getCache().getGood(goodCode);
    }


    public Currency getCurrency(String currencyCode)
    {
        return getCache().getCurrency(currencyCode);
    }


    public List<Currency> getCurrencies()
    {
        return getCache().getCurrencies();
    }


    public long getVirtualBalance(String currencyCode)
    {
        // Returns whatever the cache holds, which may predate the last sync if that sync failed.
        return getCache().getBalance(currencyCode);
    }


    public Map<String, Long> getVirtualBalances()
    {
        return getCache().getBalances();
    }


    public int getQuantityInInventory(String goodCode)
    {
        return getCache().getGoodQuantity(goodCode);
    }


    public Map<String, Integer> getFullInventory()
    {
        return getCache().getInventory();
    }


    public List<PlayerMessage> getPlayerMessages(boolean acknowledged)
    {
        return getCache().getPlayerMessages(acknowledged);
    }


    public PlayerMessage getPlayerMessage(String playerMessageCode)
    {
        return getCache().getPlayerMessage(playerMessageCode);
    }


    public boolean hasUnacknowledgedPlayerMessages()
    {
        return getCache().hasUnacknowledgedPlayerMessages();
    }


    /**
     * An item is offered while it can be bought (virtually or for real money) and now lies between
     * its releases_at and expires_at (seconds since 1970, when given).
     */
    public boolean shouldOfferForPurchase(Item item)
    {
        JSONObject json = item.toJsonObject();
        // Times are compared in whole seconds since 1970; an absent releases_at counts as 0
        // (already released) and an absent expires_at as 0 (never expires).
        long now = System.currentTimeMillis() / 1000;
        long releasesAt = json.optLong(JsonFields.RELEASES_AT, 0);
        long expiresAt = json.optLong(JsonFields.EXPIRES_AT, 0);

        // Availability flags default to true, so only an item marking both false is held back;
        // with releases_at 100 and expires_at 200, the item is offered at now 150 and not at now
        // 200.
        return (json.optBoolean(JsonFields.VIRTUAL_PURCHASE_AVAILABLE, true) || json.optBoolean(JsonFields.REAL_PURCHASE_AVAILABLE, true))
            && releasesAt <= now && (expiresAt == 0 || now < expiresAt);
    }
    //endregion


    //region real money purchases
    public void purchase(Item item)
    {
        // The purchase carries no store-shown prices.
        purchase(item, null, null);
    }


    private void purchase(Item item, Price price, Price localizedPrice)
    {
        if (mStoreFront == null)
        {
            mListener.onPurchaseError(item.getSku(), EconomyErrorCode.BillingNotSupported, "Billing is not supported");
            return;
        }
        mStoreFront.purchase(item, price, localizedPrice);
    }


    /**
     * Buys the catalog item with the sku; its purchase carries the prices the store showed.
     */
    public void purchase(String sku, Price price, Price localizedPrice)
    {
        Item item = getCatalog().getItemBySku(sku);
        if (item == null)
        {
            // Checked against the cached catalog, so an unknown sku fails without reaching the
            // store.
            mListener.onPurchaseError(sku, EconomyErrorCode.InvalidItemSKU, "No item with sku " + sku);
            return;
        }
        purchase(item, price, localizedPrice);
    }


    public void finishPurchase(Purchase purchase)
    {
        if (mStoreFront == null)
        {
            mListener.onPurchaseError(purchase.getSku(), EconomyErrorCode.BillingNotSupported, "Billing is not supported");
            return;
        }
        // The purchase must be a RealMoneyPurchase; any other Purchase fails the cast with
        // ClassCastException.
        mStoreFront.finishPurchase((RealMoneyPurchase) purchase);
    }


    public void restoreNonConsumablePurchases()
    {
        if (mStoreFront == null)
        {
            mListener.onRestoreNonConsumablePurchasesError(EconomyErrorCode.BillingNotSupported, "Billing is not supported");
            return;
        }
        mStoreFront.restoreNonConsumablePurchases();
    }
    //endregion


    //region virtual transactions
    public String purchaseVirtual(Item item, String currencyCode, int quantity, String checkpoint)
    {
        // Only delegates; the returned string comes from EconomyTransactionManager unchanged.
        return EconomyTransactionManager.getInstance().purchaseVirtual(item, currencyCode, quantity, checkpoint);
    }


    public String rewardVirtual(Item item, int quantity, String checkpoint)
    {
        return EconomyTransactionManager.getInstance().rewardVirtual(item, quantity, checkpoint);
    }


    public String spendVirtual(Item item, int quantity, String checkpoint)
    {
        return EconomyTransactionManager.getInstance().spendVirtual(item, quantity, checkpoint);
    }


    public String exchangeVirtual(Item item, int quantity, String checkpoint)
    {
        return EconomyTransactionManager.getInstance().exchangeVirtual(item, quantity, checkpoint);
    }


    public String purchaseVirtualGift(Item item, String currencyCode, int quantity, String checkpoint, int recipientSnid, long recipientZid)
    {
        return EconomyTransactionManager.getInstance().purchaseVirtualGift(item, currencyCode, quantity, checkpoint, recipientSnid, recipientZid);
    }


    public boolean checkBalance(Item item, String currencyCode, int quantity)
    {
        return EconomyTransactionManager.getInstance().checkBalance(item, currencyCode, quantity);
    }


    /**
     * Checks the balance for the item priced in its default currency.
     */
    public boolean checkBalance(Item item, int quantity)
    {
        // The cache maps the item's virtual currency price ordinal to a currency code.
        String currencyCode = getCache().getCurrencyCode(item.getVirtualCurrencyPriceOrdinal());
        return EconomyTransactionManager.getInstance().checkBalance(item, currencyCode, quantity);
    }


    public EconomyTransaction beginTransaction(String reason, String checkpoint)
    {
        return EconomyTransactionManager.getInstance().beginTransaction(reason, checkpoint);
    }


    public void grantVirtualCurrency(String transactionId, String currencyCode, long amount)
    {
        EconomyTransactionManager.getInstance().grantVirtualCurrency(transactionId, currencyCode, amount);
    }


    public void reduceVirtualCurrency(String transactionId, String currencyCode, long amount)
    {
        EconomyTransactionManager.getInstance().reduceVirtualCurrency(transactionId, currencyCode, amount);
    }


    public void grantGood(String transactionId, String goodCode, int quantity)
    {
        EconomyTransactionManager.getInstance().grantGood(transactionId, goodCode, quantity);
    }


    public void removeGood(String transactionId, String goodCode, int quantity)
    {
        EconomyTransactionManager.getInstance().removeGood(transactionId, goodCode, quantity);
    }


    public void commitTransaction(String transactionId)
    {
        EconomyTransactionManager.getInstance().commitTransaction(transactionId);
    }
    //endregion


    //region package methods
    EconomyListener getListener()
    {
        return mListener;
    }


    /**
     * Calls a method of the economy server with the given fields and the ones every request carries.
     */
    synchronized void callServer(String method, JSONObject fields, ServerCallback callback)
    {
        // Adds to the fields object the caller passed, so each call needs a fresh object; the
        // method shares its lock with startup's acknowledgment block.
        EconomyConfiguration configuration = EconomyConfiguration.sharedConfiguration();
        try
        {
            // Lower-cased with Locale.US so the result does not depend on the device locale:
            // PRODUCTION becomes production.
            fields.put(DapiFields.ENVIRONMENT, configuration.getTestEnvironment().name().toLowerCase(Locale.US));
            fields.put(DapiFields.DEVELOPER_MODE, configuration.isDeveloperMode());
            // Client time is either the current time in whole seconds since 1970, as a string, or
            // the string set with setClientTime.
            fields.put(DapiFields.CLIENT_TIME, configuration.isUseCurrentClientTime()
                ? String.valueOf(System.currentTimeMillis() / 1000) : configuration.getClientTime());
            fields.put(CommonHeaders.OS, CommonHeaders.OS_ANDROID);
            fields.put(CommonHeaders.OS_VERSION, Build.VERSION.RELEASE);
            fields.put(CommonHeaders.VERSION, EconomyConstants.MECO_VERSION);
            fields.put(CommonHeaders.GAME_ID, configuration.getGameId());
            fields.put(CommonHeaders.GAME_SKU_ID, configuration.getGameSkuId());
            fields.put(CommonHeaders.GAME_VERSION, configuration.getAppVersion());
            // The queued acknowledgments are attached and the queue replaced, so each code is sent
            // with exactly one request, whether or not that request succeeds.
            fields.put(DapiFields.ACKNOWLEDGED_PLAYER_MESSAGES, mAcknowledgedPlayerMessages);
            mAcknowledgedPlayerMessages = new JSONArray();
        }
        catch (JSONException e)
        {
            // A JSON error is reported on the caller's thread and no request is made; if it
            // happens before the queue is swapped, the queued acknowledgments wait for the next
            // call.
            callback.onFailure(EconomyErrorCode.UnknownError, e.getMessage());
            return;
        }

        String url = configuration.getOverrideApiUrl();
        // A non-empty override url wins; otherwise UserSession.sDapiUrl is read anew on each call.
        mDapiClient.setUrl(TextUtils.isEmpty(url) ? UserSession.sDapiUrl : url);
        mDapiClient.call(method, fields.toString(), callback);
    }
    //endregion


    //region what the server sends
    private static InMemoryCache getCache()
    {
        // All reads and all writes from server replies meet in LocalStorage's in-memory cache.
        return LocalStorage.getInstance().getInMemoryCache();
    }


    private void applyStartupData(JSONObject data)
    {
        applyCurrenciesAndGoods(data);
        // Startup data replaces the whole catalog, built from the same reply that carries
        // currencies, goods and the player.
        getCache().setCatalog(new Catalog(data));
        applyPlayer(data.optJSONObject(JsonFields.PLAYER));
    }


    private void applyCurrenciesAndGoods(JSONObject data)
    {
        LocalStorage localStorage = LocalStorage.getInstance();
        // A section missing from the reply leaves the stored one unchanged; a present one replaces
        // it.
        JSONObject currencyConfig = data.optJSONObject(JsonFields.VIRTUAL_CURRENCY_CONFIG);
        if (currencyConfig != null)
        {
            localStorage.setCurrencies(Currency.fromVirtualCurrencyConfig(currencyConfig));
        }

        JSONArray goodsJson = data.optJSONArray(JsonFields.GOODS);
        if (goodsJson != null)
        {
            List<Good> goods = new ArrayList<Good>();
            for (int i = 0; i < goodsJson.length(); i++)
            {
                goods.add(new Good(goodsJson.optJSONObject(i)));
            }
            localStorage.setGoods(goods);
        }
    }


    /**
     * The player's account: balance (currency code to amount), inventory (good code to quantity)
     * and player messages.
     */
    private void applyPlayer(JSONObject player)
    {
        if (player == null)
        {
            return;
        }

        LocalStorage localStorage = LocalStorage.getInstance();
        JSONObject balance = player.optJSONObject(JsonFields.BALANCE);
        if (balance != null)
        {
            Map<String, Long> balances = new HashMap<String, Long>();
            for (Iterator<String> codes = balance.keys(); codes.hasNext(); )
            {
                String code = codes.next();
                // optLong yields 0 for values that are not numbers; {gold: 120, gems: 5} becomes
                // gold=120, gems=5 and is passed whole to setBalances.
                balances.put(code, balance.optLong(code));
            }
            localStorage.setBalances(balances);
        }

        JSONObject inventoryJson = player.optJSONObject(JsonFields.INVENTORY);
        if (inventoryJson != null)
        {
            Map<String, Integer> inventory = new HashMap<String, Integer>();
            for (Iterator<String> codes = inventoryJson.keys(); codes.hasNext(); )
            {
                String code = codes.next();
                inventory.put(code, inventoryJson.optInt(code));
            }
            localStorage.setInventory(inventory);
        }

        JSONArray messagesJson = player.optJSONArray(JsonFields.PLAYER_MESSAGES);
        if (messagesJson != null)
        {
            List<PlayerMessage> messages = new ArrayList<PlayerMessage>();
            for (int i = 0; i < messagesJson.length(); i++)
            {
                messages.add(new PlayerMessage(messagesJson.optJSONObject(i)));
            }
            localStorage.setPlayerMessages(messages);
        }
    }
    //endregion


    /**
     * The outcome of a server call: the call's data, or an error code (NetworkError when the server
     * could not be reached, ServerError when it refused the call).
     */
    abstract static class ServerCallback implements ResponseListener<DAPIResponse>
    {
        /**
         * A JSONException thrown here is only logged by onSuccess; the caller then gets neither
         * data nor onFailure.
         */
        abstract void onData(JSONObject data) throws JSONException;

        abstract void onFailure(EconomyErrorCode errorCode, String errorMessage);

        @Override
        public void onSuccess(int statusCode, Header[] headers, DAPIResponse content)
        {
            JSONObject data;
            try
            {
                data = content.getDataJSONObject();
            }
            catch (JSONException e)
            {
                // Unreadable data counts as a server error.
                onFailure(EconomyErrorCode.ServerError, e.getMessage());
                return;
            }

            try
            {
                onData(data);
            }
            catch (JSONException e)
            {
                EconomyLog.e(LOG_TAG, e.getMessage(), e);
            }
        }

        @Override
        public void onError(int errorCode, String errorMessage, DAPIResponse content)
        {
            // A null content means no reply was received and maps to NetworkError, anything else
            // to ServerError; the numeric code is dropped and only the message is passed on.
            onFailure(content == null ? EconomyErrorCode.NetworkError : EconomyErrorCode.ServerError, errorMessage);
        }
    }


    /**
     * A server call whose failure goes to a GenericRequestListener.
     */
    private abstract static class RequestCallback extends ServerCallback
    {
        private final GenericRequestListener mListener;

        RequestCallback(GenericRequestListener listener)
        {
            mListener = listener;
        }

        @Override
        void onFailure(EconomyErrorCode errorCode, String errorMessage)
        {
            // Only failures are routed here; each onData calls the listener's onSuccess itself.
            mListener.onError(errorCode, errorMessage);
        }
    }


    /**
     * DAPI client of the economy. After a startup with a user id and token it signs its calls as
     * that user; otherwise as DAPIClient does, with the stored session of the network.
     */
    private static class EconomyDapiClient extends DAPIClient
    {
        /**
         * Written directly by startup; a non-null user switches call to the signed request below.
         */
        private String mUser;
        private String mToken;
        private SocialUtil.SNID mSnid;

        EconomyDapiClient(Context context)
        {
            // The url fixed here is replaced before each call by callServer's setUrl.
            super(context, UserSession.sDapiUrl, null);
        }

        @Override
        public void setSocialNetworkId(SocialUtil.SNID snid)
        {
            super.setSocialNetworkId(snid);
            // Kept here because the DAPIRequest built in call needs the network id directly.
            mSnid = snid;
        }

        @Override
        public void call(String method, String parameters, ResponseListener<DAPIResponse> listener)
        {
            if (mUser != null)
            {
                // getUrl returns the url callServer set just before this call.
                addRequestToQueue(new DAPIRequest(getUrl(), method, parameters, getAppId(), mSnid, mToken, mUser, listener));
            }
            else
            {
                super.call(method, parameters, listener);
            }
        }
    }
}
