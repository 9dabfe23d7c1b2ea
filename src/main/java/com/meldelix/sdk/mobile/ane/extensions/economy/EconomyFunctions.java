/*
 * Registers the economy functions: addFunctions fills a caller-supplied map from string keys to
 * FREFunction instances, one new instance per put, so that each function can be looked up by its
 * key. The key string, not the Java class name, is what callers use, and several keys differ from
 * their class names: economy_startSyncTimerWithPlayerDataInterval maps to StartSyncTimer,
 * economy_locale to GetLocale, and economy_catalog to GetCatalog. The class keeps no state of its
 * own, and each call builds fresh function objects.
 */
package com.meldelix.sdk.mobile.ane.extensions.economy;

import com.adobe.fre.FREFunction;
import com.meldelix.sdk.mobile.ane.extensions.NullFREFunction;

import java.util.Map;

public class EconomyFunctions
{
    /**
     * Changes the given map in place and returns nothing, so it has to run before the map is used
     * for lookups or these keys will be absent. Map.put replaces any value already stored under
     * the same key, so if other registrars write into the same map, the one that runs last decides
     * any clashing key. A null map throws NullPointerException on the first put.
     */
    public static void addFunctions(Map<String, FREFunction> functionMap)
    {
        // economy_initialize is bound to the shared NullFREFunction from the parent package rather
        // than to an economy-specific class, while initializing with a delegate has its own
        // InitializeWithDelegate handler.
        functionMap.put("economy_initialize", new NullFREFunction());
        functionMap.put("economy_initializeWithDelegate", new InitializeWithDelegate());
        functionMap.put("economy_startupWithSnid3", new StartupWithSnid3());
        functionMap.put("economy_startupWithSnid5", new StartupWithSnid5());
        // Renaming a key breaks every ActionScript call that uses the old string even though no
        // Java class changes, while renaming a class only requires updating its line here.
        functionMap.put("economy_startSyncTimerWithPlayerDataInterval", new StartSyncTimer());
        functionMap.put("economy_stopSyncTimer", new StopSyncTimer());

        functionMap.put("economy_close", new Close());
        functionMap.put("economy_hasStarted", new HasStarted());
        functionMap.put("economy_offlineModeAvailable", new OfflineModeAvailable());
        functionMap.put("economy_clearAllData", new ClearAllData());
        functionMap.put("economy_clearLocalTransactionHistory", new ClearLocalTransactionHistory());
        functionMap.put("economy_setUseTestEnvironment", new SetUseTestEnvironment());
        functionMap.put("economy_getTestEnvironment", new GetTestEnvironment());
        functionMap.put("economy_setDeveloperMode", new SetDeveloperMode());
        functionMap.put("economy_setClientTime", new SetClientTime());
        functionMap.put("economy_setUseCurrentClientTime", new SetUseCurrentClientTIme());
        functionMap.put("economy_setOverrideApiUrl", new SetOverrideApiUrl());
        functionMap.put("economy_locale", new GetLocale());
        functionMap.put("economy_setStoreKitItemSKUS", new SetStoreKitItemsSKUs());

        // Among the handlers whose code is shown, the fetch handlers (catalog, currencies and
        // goods, player details) take a callback id and report their outcome through a callback.
        // The getters read what the EconomyManager already holds and return a JSON string
        // directly.
        functionMap.put("economy_fetchCatalogWithBlock", new FetchCatalog());
        functionMap.put("economy_fetchCurrenciesAndGoodsWithBlock", new FetchCurrenciesAndGoods());
        functionMap.put("economy_catalog", new GetCatalog());
        functionMap.put("economy_goods", new GetGoods());
        functionMap.put("economy_goodWithCode", new GetGoodWithCode());
        functionMap.put("economy_goodsOfType", new GetGoodsOfType());
        functionMap.put("economy_itemWithSku", new GetItemWithSku());
        functionMap.put("economy_itemWithSkuAndVariantCode", new GetItemWithSkuAndVariantCode());
        functionMap.put("economy_itemWithCode", new GetItemWithCode());
        functionMap.put("economy_itemWithSku", new GetItemWithSku());
        functionMap.put("economy_categoryWithCode", new GetCategoryWithCode());
        functionMap.put("economy_campaignWithCode", new GetCampaignWithCode());
        functionMap.put("economy_purchaseItemWithSku", new PurchaseItemWithSKU());
        functionMap.put("economy_purchaseItem", new PurchaseItem());
        functionMap.put("economy_finishPurchase", new FinishPurchase());
        functionMap.put("economy_fetchPlayerDetailsWithBlock", new FetchPlayerDetails());
        functionMap.put("economy_restoreNonConsumablePurchases", new RestoreNonConsumablePurchases());
        functionMap.put("economy_virtualCurrencies", new GetVirtualCurrencies());
        functionMap.put("economy_virtualBalances", new GetVirtualBalances());
        functionMap.put("economy_virtualBalanceForCurrency", new GetVirtualBalanceForCurrency());
        functionMap.put("economy_currencyWithCode", new GetCurrencyWithCode());
        functionMap.put("economy_quantityInInventoryForGoodCode", new GetQuantityInInventoryForGoodCode());
        functionMap.put("economy_fullInventory", new GetFullInventory());
        functionMap.put("economy_shouldOfferForPurchase", new ShouldOfferForPuchase());
        functionMap.put("economy_playerMessages", new GetPlayerMessages());
        functionMap.put("economy_playerMessagesWithAcknowledged", new GetPlayerMessagesWithAcknowledged());
        functionMap.put("economy_playerMessageWithCode", new GetPlayerMessageWithCode());
        functionMap.put("economy_hasUnacknowledgedPlayerMessages", new HasUnacknowledgedPlayerMessages());
        functionMap.put("economy_purchaseVirtualItem", new PurchaseVirtualItem());
        functionMap.put("economy_rewardVirtualItem", new RewardVirtualItem());
        functionMap.put("economy_spendVirtualItem", new SpendVirtualItem());
        functionMap.put("economy_exchangeVirtualItem", new ExchangeVirtualItem());
        functionMap.put("economy_purchaseVirtualGift", new PurchaseVirtualGift());
        functionMap.put("economy_beginTransactionForReason", new BeginTransactionForReason());
        functionMap.put("economy_hasSufficientAmount3", new HasSufficientAmount3());
        functionMap.put("economy_hasSufficientAmount2", new HasSufficientAmount2());
        functionMap.put("economy_commitTransactionWithId", new CommitTransactionWithId());
        functionMap.put("economy_grantVirtualCurrency", new GrantVirtualCurrency());
        functionMap.put("economy_reduceVirtualCurrency", new ReduceVirtualCurrency());
        functionMap.put("economy_grantGood", new GrantGood());
        functionMap.put("economy_removeGood", new RemoveGood());
        functionMap.put("economy_hasSufficientAmountForTransactionWithId", new HasSufficientAmountForTransactionWithId());
        functionMap.put("economy_prepareIncentive", new PrepareIncentive());
        functionMap.put("economy_applyIncentive", new ApplyIncentive());
    }
}
