/*
 * updateCatalog fills and merges three lists (items, categories and campaigns), and the lookup
 * methods scan them in order and return the first entry whose code, SKU, or SKU plus variant
 * matches. toJsonObject writes the lists under the same keys updateCatalog reads, so passing its
 * output to the constructor rebuilds an equal catalog. Entries are only ever replaced or added one
 * at a time; clear is the only way to drop them.
 */
package com.meldelix.sdk.economy.model;

import com.meldelix.sdk.economy.util.EconomyConstants.JsonFields;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The item catalog: items, categories and campaigns as the server sent them. Lookups return null
 * when nothing matches.
 */
public class Catalog {
    /**
     * Kept in arrival order; a replaced entry keeps the position of the one it replaces.
     */
    private final List<Item> mItems = new ArrayList<Item>();
    private final List<Category> mCategories = new ArrayList<Category>();
    private final List<Campaign> mCampaigns = new ArrayList<Campaign>();
    /**
     * Stays null until a merge carries a non-null updated_at, and becomes null again after clear.
     */
    private String mUpdatedAt;

    /**
     * @param json the server's catalog, or null for an empty catalog
     */
    public Catalog(JSONObject json) {
        // Skipping the merge leaves all lists empty; clone relies on this to start from an empty
        // catalog.
        if (json != null) {
            updateCatalog(json);
        }
    }

    /**
     * Merges the given catalog data in: an entry replaces the one with the same code, new entries
     * are added, and updated_at is taken over when present.
     */
    public void updateCatalog(JSONObject json) {
        // Each of the three arrays is optional, and a missing one leaves that list as it was.
        JSONArray items = json.optJSONArray(JsonFields.ITEMS);
        for (int i = 0; items != null && i < items.length(); i++) {
            Item item = new Item(items.optJSONObject(i));
            // Example: items [A, B] merged with [B2, C], where B2 has B's code, gives [A, B2, C].
            // An entry with a null code never matches, so it is always appended. Two entries with
            // the same code in one array leave only the later one.
            Item old = getItemByCode(item.getCode());
            if (old != null) {
                // indexOf finds the exact object the lookup returned, because Item does not
                // override equals.
                mItems.set(mItems.indexOf(old), item);
            } else {
                mItems.add(item);
            }
        }
        JSONArray categories = json.optJSONArray(JsonFields.CATEGORIES);
        for (int i = 0; categories != null && i < categories.length(); i++) {
            Category category = new Category(categories.optJSONObject(i));
            Category old = getCategoryByCode(category.getCode());
            if (old != null) {
                mCategories.set(mCategories.indexOf(old), category);
            } else {
                mCategories.add(category);
            }
        }
        JSONArray campaigns = json.optJSONArray(JsonFields.CAMPAIGNS);
        for (int i = 0; campaigns != null && i < campaigns.length(); i++) {
            Campaign campaign = new Campaign(campaigns.optJSONObject(i));
            Campaign old = getCampaignByCode(campaign.getCode());
            if (old != null) {
                mCampaigns.set(mCampaigns.indexOf(old), campaign);
            } else {
                mCampaigns.add(campaign);
            }
        }
        // isNull is true for a missing key and for a JSON null, so either keeps the previous
        // value: merging updated_at "a" and then a catalog without it leaves "a".
        if (!json.isNull(JsonFields.UPDATED_AT)) {
            mUpdatedAt = json.optString(JsonFields.UPDATED_AT);
        }
    }

    public void clear() {
        mItems.clear();
        mCategories.clear();
        mCampaigns.clear();
        mUpdatedAt = null;
    }

    /**
     * A copy with its own lists; the items, categories and campaigns themselves are shared, as
     * nothing changes them.
     */
    @Override
    public Catalog clone() {
        // Fresh lists, filled below with the same element objects, so adding or replacing entries
        // in the copy leaves this catalog's lists untouched.
        Catalog catalog = new Catalog(null);
        catalog.mItems.addAll(mItems);
        catalog.mCategories.addAll(mCategories);
        catalog.mCampaigns.addAll(mCampaigns);
        catalog.mUpdatedAt = mUpdatedAt;
        return catalog;
    }

    public String getUpdatedAt() {
        return mUpdatedAt;
    }

    /**
     * A null code matches nothing, because entries with a null code are skipped and equals(null)
     * is false.
     */
    public Item getItemByCode(String code) {
        for (Item item : mItems) {
            if (item.getCode() != null && item.getCode().equals(code)) {
                return item;
            }
        }
        return null;
    }

    public Item getItemBySku(String sku) {
        for (Item item : mItems) {
            if (item.getSku() != null && item.getSku().equals(sku)) {
                return item;
            }
        }
        return null;
    }

    /**
     * An empty variant code and no variant code are the same here.
     */
    public Item getItemBySkuAndVariantCode(String sku, String variantCode) {
        // Example: sku "s" with variant null matches an item with sku "s" whose variant code is
        // missing, JSON null or "", but not one with variant "v".
        String wanted = variantCode == null ? "" : variantCode;
        for (Item item : mItems) {
            String variant = item.getVariantCode() == null ? "" : item.getVariantCode();
            // An item with a null SKU never matches, even when the sku argument is null.
            if (item.getSku() != null && item.getSku().equals(sku) && variant.equals(wanted)) {
                return item;
            }
        }
        return null;
    }

    public Category getCategoryByCode(String code) {
        for (Category category : mCategories) {
            if (category.getCode() != null && category.getCode().equals(code)) {
                return category;
            }
        }
        return null;
    }

    public Campaign getCampaignByCode(String code) {
        for (Campaign campaign : mCampaigns) {
            if (campaign.getCode() != null && campaign.getCode().equals(code)) {
                return campaign;
            }
        }
        return null;
    }

    public JSONObject toJsonObject() throws JSONException {
        JSONArray items = new JSONArray();
        for (Item item : mItems) {
            items.put(item.toJsonObject());
        }
        JSONArray categories = new JSONArray();
        for (Category category : mCategories) {
            categories.put(category.toJsonObject());
        }
        JSONArray campaigns = new JSONArray();
        for (Campaign campaign : mCampaigns) {
            campaigns.put(campaign.toJsonObject());
        }
        JSONObject json = new JSONObject();
        json.put(JsonFields.ITEMS, items);
        json.put(JsonFields.CATEGORIES, categories);
        json.put(JsonFields.CAMPAIGNS, campaigns);
        // A null mUpdatedAt makes put remove the key, so a catalog rebuilt from this JSON also has
        // a null updated_at.
        json.put(JsonFields.UPDATED_AT, mUpdatedAt);
        return json;
    }

    public String toJsonString() throws JSONException {
        return toJsonObject().toString();
    }
}
