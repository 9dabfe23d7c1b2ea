package com.meldelix.sdk.economy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.meldelix.sdk.economy.localstorage.LocalStorage;
import com.meldelix.sdk.economy.model.Catalog;
import com.meldelix.sdk.economy.model.Currency;
import com.meldelix.sdk.economy.model.Item;
import com.meldelix.sdk.economy.model.PlayerMessage;
import com.meldelix.sdk.economy.model.Purchase;
import com.meldelix.sdk.economy.model.RealMoneyPurchase;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EconomyModelsTest {

    @Test
    public void itemPurchaseAndPlayerMessageComeBackFromTheirJson() throws Exception {
        // ActionScript sends back exactly the JSON it was given.
        LocalStorage.getInstance().setCurrencies(Arrays.asList(
                new Currency("coins", "Coin", "Coins"), new Currency("gems", "Gem", "Gems")));
        Item item = Item.fromJsonString("{\"item_code\":\"sword\",\"processor_sku\":\"com.game.sword\","
                + "\"stereotype\":\"purchasable\",\"free\":false,\"virtual_prices\":[100,5],\"x_data\":{\"k\":1}}");
        Item back = Item.fromJsonString(item.toJsonString());
        assertEquals(item.toJsonString(), back.toJsonString());
        assertEquals(Item.Stereotype.PURCHASABLE, back.getStereotype());
        assertEquals(5.0, back.getVirtualPrice("gems").getAmount(), 0);
        assertNull(back.getVirtualPrice("stars"));

        Purchase purchase = new RealMoneyPurchase("com.game.gems", "big", "req-1", null, "token-1", "user-1");
        String purchaseJson = purchase.toJsonObject().toString();
        Purchase purchaseBack = Purchase.fromJsonString(purchaseJson);
        assertTrue(purchaseBack instanceof RealMoneyPurchase);
        assertEquals(purchaseJson, purchaseBack.toJsonObject().toString());

        PlayerMessage message = new PlayerMessage(new JSONObject("{\"code\":\"m1\",\"title\":\"Gift\","
                + "\"currency_adjustments\":{\"gems\":5},\"sending_player_snid\":1,\"sending_player_zid\":42}"));
        PlayerMessage messageBack = new PlayerMessage(new JSONObject(message.toJsonString()));
        assertEquals(message.toJsonString(), messageBack.toJsonString());
        assertEquals(42L, messageBack.getSenderZid());
    }

    @Test
    public void catalogFindsItemsByCodeSkuAndVariant() throws Exception {
        Catalog catalog = new Catalog(new JSONObject("{\"items\":["
                + "{\"item_code\":\"plain\",\"processor_sku\":\"sku1\"},"
                + "{\"item_code\":\"gold\",\"processor_sku\":\"sku1\",\"variant_code\":\"v2\"}],"
                + "\"categories\":[{\"category_code\":\"weapons\"}],\"campaigns\":[{\"campaign_code\":\"xmas\"}]}"));

        assertEquals("sku1", catalog.getItemByCode("gold").getSku());
        assertEquals("plain", catalog.getItemBySku("sku1").getCode());
        // An empty variant code matches the item without one, as HasSufficientAmount3 asks.
        assertEquals("plain", catalog.getItemBySkuAndVariantCode("sku1", "").getCode());
        assertEquals("gold", catalog.getItemBySkuAndVariantCode("sku1", "v2").getCode());
        assertEquals("weapons", catalog.getCategoryByCode("weapons").getCode());
        assertEquals("xmas", catalog.getCampaignByCode("xmas").getCode());

        assertNull(catalog.getItemByCode("shield"));
        assertNull(catalog.getItemBySku("sku9"));
        assertNull(catalog.getItemBySkuAndVariantCode("sku1", "v3"));
        assertNull(catalog.getCategoryByCode("armour"));
    }
}
