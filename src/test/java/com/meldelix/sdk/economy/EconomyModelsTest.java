package com.meldelix.sdk.economy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.meldelix.sdk.economy.model.Catalog;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EconomyModelsTest {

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
