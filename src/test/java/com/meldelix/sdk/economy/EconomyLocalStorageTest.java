package com.meldelix.sdk.economy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.meldelix.sdk.economy.localstorage.LocalStorage;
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

@RunWith(RobolectricTestRunner.class)
public class EconomyLocalStorageTest {
    private Application app;
    private LocalStorage storage;

    @Before
    public void openStorage() {
        app = RuntimeEnvironment.getApplication();
        storage = LocalStorage.getInstance();
        storage.init(app);
    }

    private TransactionRecord record(String guid) throws Exception {
        TransactionRecord record = new TransactionRecord(guid, "2026-12-12T05:00:00Z", Status.PENDING, "shop", "level3",
                null, 0, 0L, false);
        record.setPurchase(Purchase.fromJsonString("{\"processor_sku\":\"com.game.gems\",\"variant_code\":\"big\","
                + "\"description\":\"Big pack\",\"quantity\":2,\"is_restore\":true,\"receipt_data\":\"token-1\","
                + "\"item_real_price\":{\"unit_price_amount\":4.99,\"unit_price_currency_code\":\"USD\"}}"));
        record.addAdjustment(new AccountAdjustmentRecord(true, "gems", 50));
        record.addAdjustment(new AccountAdjustmentRecord(false, "sword", -1));
        return record;
    }

    @Test
    public void transactionRecordIsWrittenToHistoryDbAndReadBack() throws Exception {
        TransactionRecord record = record("tx-1");
        assertTrue(storage.addTransactionRecord(record));
        assertTrue(storage.updateTransactionStatus("tx-1", Status.FINISHED));
        assertTrue(storage.updateTransactionEconomyDigest("tx-1", "abc123"));
        assertTrue(app.getDatabasePath("history.db").exists());

        TransactionRecord read = storage.getTransactionRecord("tx-1");
        record.setStatus(Status.FINISHED);
        record.setEconomyDigest("abc123");
        assertEquals(record.toJsonObject().toString(), read.toJsonObject().toString());
        assertTrue(read.getPurchase() instanceof RealMoneyPurchase);
        assertEquals(1, storage.getAllTransactionRecords(Status.FINISHED).size());
        assertTrue(storage.getAllTransactionRecords(Status.PENDING).isEmpty());
    }

    @Test
    public void playerMessagesAreStoredAcknowledgedAndReadBack() throws Exception {
        storage.setPlayerMessages(Arrays.asList(
                new PlayerMessage(new JSONObject("{\"code\":\"m1\",\"title\":\"Welcome\"}")),
                new PlayerMessage(new JSONObject("{\"code\":\"m2\",\"currency_adjustments\":{\"gems\":5}}"))));
        assertTrue(storage.acknowledgePlayerMessage("m1"));

        // Opening the storage again loads the messages from player_message.db into the cache.
        storage.init(app);
        assertEquals(2, storage.getInMemoryCache().getAllPlayerMessages().size());
        assertTrue(storage.getInMemoryCache().getPlayerMessage("m1").isAcknowledged());
        PlayerMessage gift = storage.getInMemoryCache().getPlayerMessage("m2");
        assertFalse(gift.isAcknowledged());
        assertEquals(5L, gift.getCurrencyAdjustments().getLong("gems"));
    }

    @Test
    public void wipeClearsTransactionHistoryButNotThePurchaseQueue() throws Exception {
        storage.addTransactionRecord(record("tx-2"));
        storage.addItemPurchaseInfo("com.game.gems", "big", "req-7");

        storage.wipeTransactionHistory();

        assertNull(storage.getTransactionRecord("tx-2"));
        assertTrue(storage.getAllTransactionRecords(Status.PENDING).isEmpty());
        assertEquals("big", storage.getItemPurchaseVariantCode("req-7"));
    }
}
