package com.meldelix.sdk.economy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;

import com.meldelix.sdk.economy.localstorage.LocalStorage;
import com.meldelix.sdk.economy.model.PlayerMessage;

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

    @Test
    public void playerMessagesAreStoredAndReadBack() throws Exception {
        storage.setPlayerMessages(Arrays.asList(
                new PlayerMessage(new JSONObject("{\"code\":\"m1\",\"title\":\"Welcome\"}")),
                new PlayerMessage(new JSONObject("{\"code\":\"m2\",\"currency_adjustments\":{\"gems\":5}}"))));

        // Opening the storage again loads the messages from player_message.db into the cache.
        storage.init(app);
        assertEquals(2, storage.getInMemoryCache().getAllPlayerMessages().size());
        PlayerMessage gift = storage.getInMemoryCache().getPlayerMessage("m2");
        assertFalse(gift.isAcknowledged());
        assertEquals(5L, gift.getCurrencyAdjustments().getLong("gems"));
    }
}
