/*
 * Checks the local storage layer on a Robolectric application. A transaction record with a
 * real-money purchase and two adjustments is written through TransactionHistoryDataHome, then has
 * its status and economy digest updated. It must read back with the same JSON as the in-memory
 * record after the same edits. Player messages stored through LocalStorage and acknowledged
 * through PlayerMessageDataHome must come back, acknowledged flag included, in the cache that a
 * second init fills.
 */
package com.meldelix.sdk.economy.localstorage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.meldelix.sdk.economy.model.AccountAdjustmentRecord;
import com.meldelix.sdk.economy.model.PlayerMessage;
import com.meldelix.sdk.economy.model.Purchase;
import com.meldelix.sdk.economy.model.RealMoneyPurchase;
import com.meldelix.sdk.economy.model.TransactionRecord;
import com.meldelix.sdk.economy.model.TransactionRecord.Status;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The first commit's DataHomes over history.db and player_message.db, through the column mapping. */
@RunWith(RobolectricTestRunner.class)
public class EconomyLocalStorageTest {
    private Application app;

    /**
     * Runs before each test, so the LocalStorage singleton is initialised against the application
     * before any data home is opened.
     */
    @Before
    public void openStorage() {
        app = RuntimeEnvironment.getApplication();
        LocalStorage.getInstance().init(app);
    }

    @Test
    public void transactionRecordIsWrittenToHistoryDbReadBackAndWiped() throws Exception {
        TransactionHistoryDataHome history = new TransactionHistoryDataHome(app);
        history.open();
        TransactionRecord record = new TransactionRecord("tx-1", "2026-12-12T05:00:00Z", Status.PENDING, "shop",
                "level3", null, 0, 0L, false);
        // The purchase JSON carries an item_real_price, and the record read back must hold a
        // RealMoneyPurchase, so the purchase type has to survive the round trip through
        // history.db.
        record.setPurchase(Purchase.fromJsonString("{\"processor_sku\":\"com.game.gems\",\"variant_code\":\"big\","
                + "\"description\":\"Big pack\",\"quantity\":2,\"is_restore\":true,\"receipt_data\":\"token-1\","
                + "\"item_real_price\":{\"unit_price_amount\":4.99,\"unit_price_currency_code\":\"USD\"}}"));
        record.addAdjustment(new AccountAdjustmentRecord(true, "gems", 50));
        record.addAdjustment(new AccountAdjustmentRecord(false, "sword", -1));
        assertTrue(history.addTransactionRecord(record));
        assertTrue(history.updateTransactionStatus("tx-1", Status.FINISHED));
        assertTrue(history.updateTransactionEconomyDigest("tx-1", "abc123"));

        TransactionRecord read = history.getTransactionRecord("tx-1");
        // The in-memory record gets the same status and digest that the updates wrote, so the
        // whole-record JSON comparison catches any column the write or the read drops or maps
        // wrongly.
        record.setStatus(Status.FINISHED);
        record.setEconomyDigest("abc123");
        assertEquals(record.toJsonObject().toString(), read.toJsonObject().toString());
        assertTrue(read.getPurchase() instanceof RealMoneyPurchase);
        // Only one FINISHED record exists here, so the status filter must return exactly that one.
        assertEquals(1, history.getAllTransactionRecords(Status.FINISHED).size());

        history.wipe();
        // After wipe, looking up the same id yields null.
        assertNull(history.getTransactionRecord("tx-1"));
        history.close();
    }

    @Test
    public void playerMessagesAreStoredAcknowledgedAndReadBack() throws Exception {
        LocalStorage.getInstance().setPlayerMessages(Arrays.asList(
                new PlayerMessage(new JSONObject("{\"code\":\"m1\",\"title\":\"Welcome\"}")),
                new PlayerMessage(new JSONObject("{\"code\":\"m2\",\"currency_adjustments\":{\"gems\":5}}"))));
        PlayerMessageDataHome messages = new PlayerMessageDataHome(app);
        messages.open();
        assertTrue(messages.acknowledgePlayerMessage("m1"));
        messages.close();

        // Opening the storage again loads the messages from player_message.db into the cache.
        LocalStorage.getInstance().init(app);
        InMemoryCache cache = LocalStorage.getInstance().getInMemoryCache();
        assertEquals(2, cache.getAllPlayerMessages().size());
        assertTrue(cache.getPlayerMessage("m1").isAcknowledged());
        PlayerMessage gift = cache.getPlayerMessage("m2");
        assertFalse(gift.isAcknowledged());
        // The gift's currency_adjustments object is restored from storage with its gems value of
        // 5.
        assertEquals(5L, gift.getCurrencyAdjustments().getLong("gems"));
    }
}
