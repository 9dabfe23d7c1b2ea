/*
 * Exercises the economy_* host calls end to end. Each test initialises the economy with the
 * callback ids and clears stored data, and most then start up against a DAPI reply holding two
 * currencies, two goods, two items, a category, balances of 100 gold and 1 gem, and one
 * unacknowledged message. Asynchronous results are checked through the status events awaited on
 * their callback ids. What the SDK sent is read back from the DAPI server's recorded calls, and
 * for history straight from history.db. Purchases are covered for virtual items, multi-step
 * transactions, the default store and, after onKindle, the Amazon purchasing manager.
 */
package com.meldelix.sdk.mobile.ane.extensions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.adobe.fre.AirHost;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.meldelix.sdk.mobile.ane.AneTestCase;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import standin.DapiServer;

public class EconomyFunctionsTest extends AneTestCase {

    /** Callback ids in EconomyDelegate.Cb order. */
    private static final String CALLBACKS = "[\"txFailed\",\"txWarning\",\"handlePurchase\",\"purchaseFinished\","
            + "\"purchaseWarning\",\"purchaseError\",\"purchaseCancelled\",\"restoreInitiated\",\"restoreError\","
            + "\"txFinished\",\"syncTimeout\",\"sync\"]";

    /**
     * virtual_prices holds one price per currency in the codes order, so sword_item costs 30 gold
     * and grants one sword per unit. gems_pack has no virtual price, only a processor SKU, and is
     * bought with real money. The updated_at value of 1 is what a later catalog fetch must send
     * back.
     */
    private static final String STARTUP = "{\"virtual_currency_config\":{\"number_of_virtual_currencies\":2,"
            + "\"codes\":[\"gold\",\"gems\"],\"singular_names\":[\"Gold\",\"Gem\"],\"plural_names\":[\"Gold\",\"Gems\"]},"
            + "\"goods\":[{\"good_code\":\"sword\",\"good_type\":\"Weapon\"},{\"good_code\":\"hat\"}],"
            + "\"items\":[{\"item_code\":\"sword_item\",\"stereotype\":\"purchasable\",\"processor_sku\":\"sku.sword\","
            + "\"virtual_prices\":[30,2],\"virtual_currency_price_ordinal\":0,\"good_adjustments\":{\"sword\":1}},"
            + "{\"item_code\":\"gems_pack\",\"stereotype\":\"purchasable\",\"processor_sku\":\"sku.gems\"}],"
            + "\"categories\":[{\"category_code\":\"weapons\"}],\"updated_at\":\"1\","
            + "\"player\":{\"balance\":{\"gold\":100,\"gems\":1},\"inventory\":{},"
            + "\"player_messages\":[{\"code\":\"m1\",\"title\":\"Welcome\",\"acknowledged\":false}]}}";

    private void initialize() {
        // Passes the callback ids, game id 77 (sent as me_game_id at startup), 5, a version string
        // and an empty string. clearAllData follows so that history and messages from earlier
        // tests do not carry over.
        call("economy_initializeWithDelegate", CALLBACKS, 77, 5, "1.0", "");
        call("economy_clearAllData");
    }

    private void startUp() throws Exception {
        initialize();
        dapi.answer("VirtualGoods.getStartupData", new JSONObject(STARTUP));
        // Passes the social network id and the cache and result callback ids; only result is
        // awaited, and errorCode 0 there marks a successful startup.
        call("economy_startupWithSnid3", "24", "cache", "result");
        assertEquals(0, awaitEnvelope("result").getInt("errorCode"));
    }

    private String item(String code) {
        return (String) call("economy_itemWithCode", code);
    }

    /** The next count status events, by code. */
    private Map<String, JSONObject> awaitEnvelopes(int count) throws Exception {
        // Keyed by code, so events whose order is not fixed can be checked in any order. A second
        // event with the same code overwrites the first, and count must not exceed the events
        // actually sent, or awaitEvent fails after its 5 s limit.
        Map<String, JSONObject> envelopes = new HashMap<String, JSONObject>();
        for (int i = 0; i < count; i++) {
            AirHost.StatusEvent event = awaitEvent();
            envelopes.put(event.code, new JSONObject(event.level));
        }
        return envelopes;
    }

    @Test
    public void startupFillsCatalogCurrenciesBalancesAndMessages() throws Exception {
        initialize();
        // Offline mode is unavailable before any startup has succeeded; after startup the same
        // call returns true.
        assertFalse((Boolean) call("economy_offlineModeAvailable"));
        dapi.answer("VirtualGoods.getStartupData", new JSONObject(STARTUP));
        // Setting the test environment to 1 makes startup send environment sandbox, and
        // getTestEnvironment reports 1; it is set back to 0 once checked.
        call("economy_setUseTestEnvironment", "1");
        call("economy_startupWithSnid3", "24", "cache", "result");

        JSONObject result = awaitEnvelope("result").getJSONObject("data");
        assertEquals("m1", result.getJSONArray("unacknowledgedPlayerMessages").getJSONObject(0).getString("code"));
        DapiServer.Call sent = dapi.lastCall("VirtualGoods.getStartupData");
        assertEquals("sandbox", sent.args.getString("environment"));
        assertEquals(77, sent.args.getInt("me_game_id"));
        assertEquals(1, call("economy_getTestEnvironment"));
        call("economy_setUseTestEnvironment", "0");

        assertTrue((Boolean) call("economy_hasStarted"));
        assertTrue((Boolean) call("economy_offlineModeAvailable"));
        // economy_virtualBalanceForCurrency returns the balance as a string, while
        // economy_virtualBalances holds it as a number inside its JSON.
        assertEquals("100", call("economy_virtualBalanceForCurrency", "gold"));
        assertEquals(1, new JSONObject((String) call("economy_virtualBalances")).getInt("gems"));
        assertEquals("Gems", new JSONObject((String) call("economy_currencyWithCode", "gems")).getString("plural_name"));
        assertEquals(2, new JSONArray((String) call("economy_virtualCurrencies")).length());
        // Only sword has good_type Weapon, so the type filter yields one good.
        assertEquals(1, new JSONArray((String) call("economy_goodsOfType", "Weapon")).length());
        assertEquals("Welcome", new JSONObject((String) call("economy_playerMessageWithCode", "m1")).getString("title"));
        assertEquals(1, new JSONArray((String) call("economy_playerMessages")).length());
    }

    @Test
    public void startupAcknowledgesItsMessagesWithTheNextRequest() throws Exception {
        startUp();
        dapi.answer("VirtualGoods.getUserState", new JSONObject("{}"));
        call("economy_fetchPlayerDetailsWithBlock", "details");
        awaitEnvelope("details");
        // The messages delivered by startup are acknowledged on the next DAPI request, here
        // getUserState, which carries m1 in acknowledgedPlayerMessages. Afterwards no message is
        // unacknowledged, and that also holds after a new initialise reads player_message.db.
        assertEquals("[\"m1\"]", dapi.lastCall("VirtualGoods.getUserState").args.getJSONArray("acknowledgedPlayerMessages").toString());
        assertFalse((Boolean) call("economy_hasUnacknowledgedPlayerMessages"));
        // A new initialize reads the messages back from player_message.db
        call("economy_initializeWithDelegate", CALLBACKS, 77, 5, "1.0", "");
        assertFalse((Boolean) call("economy_hasUnacknowledgedPlayerMessages"));
    }

    @Test
    public void startupErrorIsReportedWithTheUsersToken() throws Exception {
        initialize();
        dapi.fail("VirtualGoods.getStartupData", 500, "down");
        // This variant also passes a user id and a session token. The failed call still went out
        // with token-42 as its session, the HTTP 500 yields errorCode 3, and the economy stays
        // unstarted.
        call("economy_startupWithSnid5", "22", "42", "token-42", "cache", "result");
        JSONObject result = awaitEnvelope("result");
        assertEquals(3, result.getInt("errorCode"));
        assertEquals("token-42", dapi.lastCall("VirtualGoods.getStartupData").session);
        assertFalse((Boolean) call("economy_hasStarted"));
    }

    @Test
    public void fetchedCatalogIsMergedAndRead() throws Exception {
        startUp();
        // The fetched catalog adds a shield item with variant blue and a spring campaign, while
        // the items and category from startup remain, so both old and new lookups must succeed.
        dapi.answer("VirtualGoods.getCatalog", new JSONObject("{\"items\":[{\"item_code\":\"shield\",\"processor_sku\":"
                + "\"sku.shield\",\"variant_code\":\"blue\"}],\"campaigns\":[{\"campaign_code\":\"spring\"}],\"updated_at\":\"2\"}"));
        call("economy_fetchCatalogWithBlock", "cat");
        assertEquals(0, awaitEnvelope("cat").getInt("errorCode"));
        // The request carries the stored catalog's updated_at, 1 from startup, and the stored
        // value becomes 2 from the reply.
        assertEquals("1", dapi.lastCall("VirtualGoods.getCatalog").args.getString("updated_at"));

        assertEquals("shield", new JSONObject((String) call("economy_itemWithSkuAndVariantCode", "sku.shield", "blue")).getString("item_code"));
        assertEquals("sword_item", new JSONObject((String) call("economy_itemWithSku", "sku.sword")).getString("item_code"));
        assertNotNull(call("economy_categoryWithCode", "weapons"));
        assertNotNull(call("economy_campaignWithCode", "spring"));
        assertEquals("2", new JSONObject((String) call("economy_catalog")).getString("updated_at"));

        dapi.fail("VirtualGoods.getCurrenciesAndGoods", 500, "down");
        call("economy_fetchCurrenciesAndGoodsWithBlock", "cg");
        // A failed currencies-and-goods fetch passes the server's message through as errorMsg.
        assertEquals("down", awaitEnvelope("cg").getString("errorMsg"));
    }

    @Test
    public void virtualPurchaseChangesBalanceAndFinishes() throws Exception {
        startUp();
        dapi.answer("VirtualGoods.createTransaction", new JSONObject("{\"virtual_transaction_receipt\":{\"economy_digest\":\"d1\"}}"));
        // Buying 2 sword_item with gold at 30 each sends a gold adjustment of -60, leaves 100 - 60
        // = 40 gold and adds 2 swords. The id returned here is the one in the txFinished record,
        // whose economy_digest comes from the receipt.
        String id = (String) call("economy_purchaseVirtualItem", item("sword_item"), "gold", 2, "cp");

        JSONObject record = awaitEnvelope("txFinished").getJSONObject("data");
        assertEquals(id, record.getString("transaction_identifier"));
        assertEquals("d1", record.getString("economy_digest"));
        JSONObject sent = dapi.lastCall("VirtualGoods.createTransaction").args.getJSONObject("transaction");
        assertEquals("sword_item", sent.getString("item_code"));
        assertEquals(-60, sent.getJSONObject("virtual_currency_adjustments").getInt("gold"));
        assertEquals("40", call("economy_virtualBalanceForCurrency", "gold"));
        assertEquals(2, call("economy_quantityInInventoryForGoodCode", "sword"));
        assertEquals(2, new JSONObject((String) call("economy_fullInventory")).getInt("sword"));
    }

    /**
     * Opens history.db read-only for each query and closes it in the finally block, returning the
     * first column of the first row as a string.
     */
    private String history(String query) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(activity.getDatabasePath("history.db").getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
        try {
            return DatabaseUtils.stringForQuery(db, query, null);
        } finally {
            db.close();
        }
    }

    @Test
    public void committedTransactionIsKeptInHistoryUntilCleared() throws Exception {
        startUp();
        dapi.answer("VirtualGoods.createTransaction", new JSONObject("{}"));
        call("economy_purchaseVirtualItem", item("sword_item"), "gold", 1, "cp");
        awaitEnvelope("txFinished");
        // The finished transaction stays in transaction_records until clearLocalTransactionHistory
        // empties the table.
        assertEquals("1", history("SELECT count(*) FROM transaction_records"));

        call("economy_clearLocalTransactionHistory");
        assertEquals("0", history("SELECT count(*) FROM transaction_records"));
    }

    @Test
    public void insufficientBalanceFailsWithoutAServerCall() throws Exception {
        startUp();
        // With 100 gold and sword_item at 30 gold, 3 units cost 90 and fit, while 4 cost 120 and
        // do not; the two-argument form, given the item code, also refuses 4 units.
        assertTrue((Boolean) call("economy_hasSufficientAmount3", "sku.sword", "gold", 3));
        assertFalse((Boolean) call("economy_hasSufficientAmount3", "sku.sword", "gold", 4));
        assertFalse((Boolean) call("economy_hasSufficientAmount2", "sword_item", 4));

        // The shortfall is caught locally: txFailed arrives with errorCode 4, createTransaction is
        // never called and gold stays at 100.
        call("economy_purchaseVirtualItem", item("sword_item"), "gold", 4, "cp");
        assertEquals(4, awaitEnvelope("txFailed").getInt("errorCode"));
        assertNull(dapi.lastCall("VirtualGoods.createTransaction"));
        assertEquals("100", call("economy_virtualBalanceForCurrency", "gold"));
    }

    @Test
    public void itemWithNoPriceInTheCurrencyIsNotBoughtWithIt() throws Exception {
        startUp();
        dapi.answer("VirtualGoods.createTransaction", new JSONObject("{}"));
        String goldOnly = "{\"item_code\":\"shield\",\"stereotype\":\"purchasable\",\"virtual_prices\":[25],\"good_adjustments\":{\"sword\":1}}";
        // The item has only a gold price, so buying or gifting it with gems returns null and
        // changes neither the gems balance nor the sword count.
        assertNull(call("economy_purchaseVirtualItem", goldOnly, "gems", 1, "cp"));
        assertNull(call("economy_purchaseVirtualGift", goldOnly, "gems", 1, "cp", "24", "9"));
        assertEquals("1", call("economy_virtualBalanceForCurrency", "gems"));
        assertEquals(0, call("economy_quantityInInventoryForGoodCode", "sword"));
    }

    @Test
    public void multiStepTransactionIsCommitted() throws Exception {
        startUp();
        dapi.answer("VirtualGoods.createTransaction", new JSONObject("{}"));
        String id = (String) call("economy_beginTransactionForReason", "quest", "cp");
        call("economy_grantVirtualCurrency", "gems", 5, id);
        call("economy_reduceVirtualCurrency", "gold", 30, id);
        call("economy_grantGood", "hat", 2, id);
        call("economy_removeGood", "hat", 1, id);
        assertTrue((Boolean) call("economy_hasSufficientAmountForTransactionWithId", id));
        // Commit returns an empty string when it succeeds; committing the same id again returns
        // null.
        assertEquals("", call("economy_commitTransactionWithId", id));

        assertEquals(id, awaitEnvelope("txFinished").getJSONObject("data").getString("transaction_identifier"));
        JSONObject sent = dapi.lastCall("VirtualGoods.createTransaction").args.getJSONObject("transaction");
        // The net result is gold 100 - 30 = 70, gems 1 + 5 = 6 and hats 2 - 1 = 1, and the sent
        // transaction carries the -30 gold.
        assertEquals(-30, sent.getJSONObject("virtual_currency_adjustments").getInt("gold"));
        assertEquals("70", call("economy_virtualBalanceForCurrency", "gold"));
        assertEquals("6", call("economy_virtualBalanceForCurrency", "gems"));
        assertEquals(1, call("economy_quantityInInventoryForGoodCode", "hat"));
        assertNull(call("economy_commitTransactionWithId", id));
    }

    @Test
    public void realMoneyPurchaseOnGooglePlayIsNotSupported() throws Exception {
        startUp();
        // Without onKindle the real-money purchase fails with errorCode 6, and the error data
        // names the item's SKU.
        call("economy_purchaseItem", item("gems_pack"));
        JSONObject error = awaitEnvelope("purchaseError");
        assertEquals(6, error.getInt("errorCode"));
        assertEquals("sku.gems", error.getJSONObject("data").getString("itemSku"));
    }

    /**
     * Sets the device build to an Amazon manufacturer and Kindle model and signs a user into
     * PurchasingManager; tests call it before startUp.
     */
    private void onKindle() {
        ShadowBuild.setManufacturer("Amazon");
        ShadowBuild.setModel("KFTT");
        PurchasingManager.signIn("amazon-user");
    }

    @Test
    public void amazonRefusesAnUnpaidPurchase() throws Exception {
        onKindle();
        startUp();
        call("economy_purchaseItem", item("gems_pack"));
        // Without PurchasingManager.pay for the SKU, the purchase is refused with errorCode 5 and
        // InAppPurchase.handle is never called.
        assertEquals(5, awaitEnvelope("purchaseError").getInt("errorCode"));
        assertNull(dapi.lastCall("InAppPurchase.handle"));
    }

    @Test
    public void paidAmazonPurchaseIsHandledAndFinished() throws Exception {
        onKindle();
        startUp();
        PurchasingManager.pay("sku.gems");
        dapi.answer("InAppPurchase.handle", new JSONObject("{\"virtual_transaction_receipt\":{\"virtual_currency_adjustments\":{\"gems\":10}}}"));
        // The second argument is the item's real price and the third its localized price: history
        // keeps the 0.99 real price, while the handle call sends the EUR localized price.
        call("economy_purchaseItemWithSku", "sku.gems", "{\"unit_price_amount\":0.99}", "{\"unit_price_amount\":1.09,\"unit_price_currency_code\":\"EUR\"}");

        // handlePurchase and txFinished are collected by code, so they may arrive in either order.
        Map<String, JSONObject> events = awaitEnvelopes(2);
        JSONObject purchase = events.get("handlePurchase").getJSONObject("data");
        assertEquals("sku.gems", purchase.getString("processor_sku"));
        assertEquals("amazon-user", purchase.getString("receipt_user"));
        assertNotNull(events.get("txFinished"));
        JSONObject sent = dapi.lastCall("InAppPurchase.handle").args.getJSONObject("purchase");
        assertEquals(purchase.getString("receipt_data"), sent.getString("receipt_data"));
        assertEquals("EUR", sent.getJSONObject("item_localized_real_price").getString("unit_price_currency_code"));
        assertEquals(0.99, new JSONObject(history("SELECT item_real_price FROM purchases")).getDouble("unit_price_amount"), 0);
        // The receipt's adjustment of 10 gems is stored in adjustment_records and added to the
        // starting 1 gem, giving 11.
        assertEquals("currency gems 10", history("SELECT type || ' ' || identifier || ' ' || amount FROM adjustment_records"));
        assertEquals("11", call("economy_virtualBalanceForCurrency", "gems"));

        call("economy_finishPurchase", purchase.toString());
        assertEquals(purchase.getString("receipt_data"), awaitEnvelope("purchaseFinished").getJSONObject("data").getString("receipt_data"));

        // Restoring sends restoreInitiated and handles the earlier purchase again under the same
        // receipt_data. Three events are awaited, though only these two codes are checked.
        call("economy_restoreNonConsumablePurchases");
        events = awaitEnvelopes(3);
        assertNotNull(events.get("restoreInitiated"));
        assertEquals(purchase.getString("receipt_data"), events.get("handlePurchase").getJSONObject("data").getString("receipt_data"));
    }

    @Test
    public void incentiveIsAnsweredOnItsCallbackId() throws Exception {
        startUp();
        // prepareIncentive forwards the incentive JSON and answers on its own callback id;
        // applyIncentive goes through createTransaction, and the player balance in that reply sets
        // gold to 150.
        dapi.answer("VirtualGoods.prepareIncentive", new JSONObject("{\"prepared\":true}"));
        call("economy_prepareIncentive", item("sword_item"), "{\"ad\":\"video\"}", "incentive");
        assertEquals(0, awaitEnvelope("incentive").getInt("errorCode"));
        assertEquals("video", dapi.lastCall("VirtualGoods.prepareIncentive").args.getJSONObject("incentive").getString("ad"));

        dapi.answer("VirtualGoods.createTransaction", new JSONObject("{\"player\":{\"balance\":{\"gold\":150}}}"));
        call("economy_applyIncentive", item("sword_item"), "{\"ad\":\"video\"}", "applied");
        assertEquals(0, awaitEnvelope("applied").getInt("errorCode"));
        assertEquals("150", call("economy_virtualBalanceForCurrency", "gold"));
    }

    @Test
    public void syncTimerRefreshesTheAccount() throws Exception {
        startUp();
        dapi.answer("VirtualGoods.getUserState", new JSONObject("{\"player\":{\"balance\":{\"gold\":7}}}"));
        // Idling the main looper for the 60 s interval fires one sync. Its getUserState reply sets
        // gold to 7, and the sync event's data flag is false.
        call("economy_startSyncTimerWithPlayerDataInterval", 60, 3600, 3600);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertFalse(awaitEnvelope("sync").getJSONObject("data").getBoolean("data"));
        assertEquals("7", call("economy_virtualBalanceForCurrency", "gold"));
        call("economy_stopSyncTimer");
    }

    @Test
    public void logFileThatCannotBeWrittenIsNotRetried() throws Exception {
        // A directory named zlog.log keeps the log file from being opened, and the half-second
        // wait gives log writing time to run. The number of "file not found" lines must be above
        // zero but below 100, so the failure is reported without being retried for every line.
        assertTrue(new File(activity.getCacheDir(), "zlog.log").mkdirs());
        initialize();
        com.meldelix.core.util.Log.i("test", "a line for the log file");
        Thread.sleep(500);
        int failedWrites = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            failedWrites += item.msg.startsWith("file not found") ? 1 : 0;
        }
        assertTrue(failedWrites + " failed writes", failedWrites > 0 && failedWrites < 100);
    }
}
