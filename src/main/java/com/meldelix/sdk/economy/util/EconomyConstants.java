/*
 * Groups the economy SDK's string and number constants into nested interfaces by role: server
 * endpoint paths, server method names, header keys, request body fields, catalog tags, fallback
 * values, JSON keys and reserved catalog codes. Every member is a compile-time constant except
 * PROFILER_MODE, which is a mutable static flag. Interface fields are implicitly public, static
 * and final, so the nested interfaces serve purely as namespaces and nothing needs an instance.
 */
package com.meldelix.sdk.economy.util;

/**
 * All members are static and are reached through the class and nested interface names, for example
 * EconomyConstants.JsonFields.SKU.
 */
public class EconomyConstants {
    /**
     * As a static final String set from a literal, this is a compile-time constant copied into the
     * classes that read it, so changing it means rebuilding those classes.
     */
    public static final String MECO_VERSION = "1.75";
    public static final int ZWF_SNID = 22;

    /**
     * This is the only non-final field. It starts false and any code can change it at run time;
     * because it is not a constant, every read sees its current value.
     */
    public static boolean PROFILER_MODE = false;

    /**
     * Relative request paths: none begins with a slash, and two contain an inner slash. Each
     * constant name here has a same-named entry in ServerMethods.
     */
    public static interface ServerEndPoints {
        public static final String STARTUP = "startup";
        public static final String LIST_CURRENCIES_AND_GOODS = "currencies_and_goods";
        public static final String PLAYERS_MAP = "players/map";
        public static final String CREATE_TRANSACTION = "transactions";
        public static final String TRANSACTIONS_SCREEN = "transactions/screen";
        public static final String PREPARE_INCENTIVE = "prepare_incentive";
        public static final String LIST_USER_ACCOUNT = "account";
        public static final String LIST_ITEM_CATALOG = "catalog";
        public static final String VIRTUAL_TRANSACTIONS = "virtual_transactions";

    }

    /**
     * Dotted names of the form Group.method under three groups. LOG_COUNT is the only one without
     * a ServerEndPoints counterpart.
     */
    public static interface ServerMethods {
        public static final String STARTUP = "VirtualGoods.getStartupData";
        public static final String LIST_CURRENCIES_AND_GOODS = "VirtualGoods.getCurrenciesAndGoods";
        public static final String PLAYERS_MAP = "VirtualGoods.updateUserMapping";
        /**
         * CREATE_TRANSACTION and TRANSACTIONS_SCREEN are the two InAppPurchase methods, while
         * VIRTUAL_TRANSACTIONS belongs to the VirtualGoods group despite its similar name.
         */
        public static final String CREATE_TRANSACTION = "InAppPurchase.handle";
        public static final String TRANSACTIONS_SCREEN = "InAppPurchase.screen";
        public static final String PREPARE_INCENTIVE = "VirtualGoods.prepareIncentive";
        public static final String LIST_USER_ACCOUNT = "VirtualGoods.getUserState";
        public static final String LIST_ITEM_CATALOG = "VirtualGoods.getCatalog";
        public static final String LOG_COUNT = "Track.logCount";
        public static final String VIRTUAL_TRANSACTIONS = "VirtualGoods.createTransaction";

    }

    /**
     * Every value here starts with me_ except OS_ANDROID and ACKNOWLEDGED_PLAYER_MESSAGES.
     */
    public static interface CommonHeaders {
        public static final String OS_ANDROID = "android";
        public static final String OS = "me_os";
        public static final String VERSION = "me_version";
        public static final String OS_VERSION = "me_os_version";
        public static final String LANGUAGE = "me_language";
        public static final String LOCALE = "me_locale";
        public static final String TIME_ZONE = "me_time_zone";
        public static final String TIME_ZONE_OFFSET = "me_time_zone_offset";
        public static final String CLIENT_TIME = "me_client_time";
        public static final String IP_ADDRESS = "me_ip_address";
        public static final String GAME_ID = "me_game_id";
        public static final String GAME_SKU_ID = "me_game_sku_id";
        public static final String GAME_VERSION = "me_game_version";
        public static final String ENVIRONMENT = "me_env";
        public static final String DEVICE_UUID = "me_device_uuid";
        public static final String DEVICE_MODEL = "me_device_model";
        public static final String DEVICE_MANUFACTURER = "me_device_manufacturer";
        /**
         * JsonFields also has a ZID constant, which maps to plain zid, so references must keep the
         * interface qualifier to get the right string.
         */
        public static final String ZID = "me_zid";
        public static final String SNID = "me_snid";
        /**
         * This value is snake case, while DapiFields.ACKNOWLEDGED_PLAYER_MESSAGES spells the same
         * words in camel case.
         */
        public static final String ACKNOWLEDGED_PLAYER_MESSAGES = "acknowledged_player_messages";
        public static final String SCREEN_LAYOUT = "me_screen_layout";

    }

    // Subset of the Dapi fields used by the economy requests
    public static interface DapiFields {
        /**
         * Body field names in camel case, unlike the snake case keys in JsonFields.
         * VIRTUAL_TRANSACTION holds the same string, transaction, as JsonFields.TRANSACTION.
         */
        public static final String VIRTUAL_TRANSACTION = "transaction";
        public static final String INCENTIVE = "incentive";
        public static final String CLIENT_TIME = "clientTime";
        public static final String ENVIRONMENT = "environment";
        public static final String DEVELOPER_MODE = "developerMode";
        /**
         * VIRTUAL_PURCHASE and IAP_PURCHASE hold the same string, so a JSON object cannot carry
         * both under distinct keys; putting one replaces the other.
         */
        public static final String VIRTUAL_PURCHASE = "purchase";
        public static final String IAP_PURCHASE = "purchase";
        public static final String ACKNOWLEDGED_PLAYER_MESSAGES = "acknowledgedPlayerMessages";
    }

    /**
     * Lowercase tag strings, with no separator in onsale. String.equals is case-sensitive, so a
     * tag written as OnSale would not equal ONSALE.
     */
    public static interface Tags {
        public static final String FEATURED = "featured";
        public static final String ONSALE = "onsale";
    }

    /**
     * Fallback values: QUANTITY is 1, PRICE is 0.00d, which equals 0.0 as a double, and
     * CURRENCY_CODE holds the ISO 4217 code for US dollars.
     */
    public static interface Defaults {
        public static final String CONTENT_TYPE_JSON = "application/json";
        public static final int QUANTITY = 1;
        public static final String CURRENCY_CODE = "USD";
        public static final double PRICE = 0.00d;
        public static final String RECEIPT_DATA = "";
        public static final String DEVELOPER_PAYLOAD = "";
        public static final String RECEIPT_SIGNATURE = "";
        public static final String GOOD_TYPE = "Custom";
        public static final boolean GOOD_DURABLE = false;
    }

    /**
     * Keys in snake case. Several pairs hold identical strings: LOCALIZED_PRICE_AMOUNT and
     * LOCALIZED_UNIT_PRICE_AMOUNT, LOCALIZED_PRICE_CURRENCY and LOCALIZED_UNIT_PRICE_CURRENCY,
     * PRICE_AMOUNT and UNIT_PRICE_AMOUNT, and PRICE_CURRENCY and UNIT_PRICE_CURRENCY. Changing one
     * member of a pair does not change the other.
     */
    public static interface JsonFields {
        public static final String STEREOTYPE = "stereotype";
        public static final String LOCALIZED_PRICE_AMOUNT = "localized_unit_price_amount";
        /**
         * Each ORIGINAL_ key is its counterpart's string with original_ in front; for example,
         * PRICE_AMOUNT's unit_price_amount becomes original_unit_price_amount.
         */
        public static final String ORIGINAL_LOCALIZED_PRICE_AMOUNT = "original_localized_unit_price_amount";
        public static final String LOCALIZED_PRICE_CURRENCY = "localized_unit_price_currency_code";
        public static final String ORIGINAL_LOCALIZED_PRICE_CURRENCY = "original_localized_unit_price_currency_code";
        public static final String MESSAGE = "message";
        public static final String VIRTUAL_TRANSACTION_RECEIPT = "virtual_transaction_receipt";
        public static final String VIRTUAL_TRANSACTION = "virtual_transaction";
        public static final String DATE = "date";
        public static final String REJECT = "reject";
        public static final String TRANSACTION_IDENTIFIER = "transaction_identifier";
        public static final String APPLIED = "applied";
        public static final String REASON = "reason";
        public static final String QUANTITY = "quantity";
        public static final String GOOD_ADJUSTMENT_EXPIRIES = "good_adjustment_expiries";
        public static final String UPDATED_AT = "updated_at";
        public static final String DESC = "description";
        public static final String CURRENCY_ADJUSTMENTS = "currency_adjustments";
        public static final String EXPIRES_AT = "expires_at";
        public static final String PRIORITY = "priority";
        /**
         * The constant name differs from its key: IDENTIFIERS reads and writes codes.
         */
        public static final String IDENTIFIERS = "codes";
        public static final String GOOD_CODE = "good_code";
        public static final String DURABLE = "durable";
        public static final String GOOD_TYPE = "good_type";
        public static final String INVENTORY = "inventory";
        public static final String VARIANT_DESCRIPTION = "variant_description";
        public static final String VARIANT_NAME = "variant_name";
        public static final String CATEGORY_CODE = "category_code";
        public static final String VARIANT_CODE = "variant_code";
        public static final String ORIGINAL_PRICE_AMOUNT = "original_unit_price_amount";
        public static final String ORIGINAL_VIRTUAL_PRICES = "original_virtual_prices";
        public static final String GLOBAL_GRANT_CODE = "global_grant_code";
        public static final String RELEASES_AT = "releases_at";
        public static final String PRICE_AMOUNT = "unit_price_amount";
        public static final String VIRTUAL_PRICES = "virtual_prices";
        public static final String PRICE_CURRENCY = "unit_price_currency_code";
        public static final String LOCALIZED_UNIT_PRICE_CURRENCY = "localized_unit_price_currency_code";
        public static final String LOCALIZED_UNIT_PRICE_AMOUNT = "localized_unit_price_amount";
        public static final String ORIGINAL_PRICE_CURRENCY = "original_unit_price_currency_code";
        public static final String ORIGINAL_SKU = "original_processor_sku";
        /**
         * SKU maps to processor_sku and ORIGINAL_SKU maps to original_processor_sku, so neither
         * key is plain sku.
         */
        public static final String SKU = "processor_sku";
        public static final String OCCURRED_AT = "occurred_at";
        public static final String GOODS = "goods";
        public static final String VIRTUAL_CURRENCY_CONFIG = "virtual_currency_config";
        public static final String NUMBER_OF_VIRTUAL_CURRENCIES = "number_of_virtual_currencies";
        public static final String PLURAL_NAMES = "plural_names";
        public static final String SINGULAR_NAMES = "singular_names";
        public static final String BALANCE = "balance";
        public static final String UNIT_PRICE_CURRENCY = "unit_price_currency_code";
        public static final String UNIT_PRICE_AMOUNT = "unit_price_amount";
        public static final String FREE = "free";
        public static final String ITEMS = "items";
        public static final String TAG_LIST = "tags";
        public static final String ITEM_CODE = "item_code";
        public static final String TITLE = "title";
        public static final String TYPE = "type";
        public static final String CAMPAIGN_CODE = "campaign_code";
        public static final String VIRTUAL_CURRENCY_PRICE_ORDINAL = "virtual_currency_price_ordinal";
        public static final String VIRTUAL_PURCHASE_AVAILABLE = "virtual_purchase_available";
        public static final String REAL_PURCHASE_AVAILABLE = "real_purchase_available";
        public static final String CATEGORIES = "categories";
        public static final String CAMPAIGNS = "campaigns";
        public static final String PLAYER = "player";
        public static final String REAL_PURCHASE_REQUIRED = "real_purchase_required";
        public static final String VIRTUAL_PURCHASE_REQUIRED = "virtual_purchase_required";
        public static final String PLAYER_MESSAGES = "player_messages";
        public static final String TRANSACTION = "transaction";
        public static final String VIRTUAL_CURRENCY_ADJUSTMENTS = "virtual_currency_adjustments";
        public static final String GOOD_ADJUSTMENTS = "good_adjustments";
        public static final String RECEIPT_DATA = "receipt_data";
        /**
         * Receiver keys use the receiver_ prefix while the sender keys below use sending_player_,
         * so the two sides do not share a naming pattern.
         */
        public static final String RECEIVER_SNID = "receiver_snid";
        public static final String RECEIVER_ZID = "receiver_zid";
        public static final String RECEIPT_SIGNATURE = "receipt_signature";
        /**
         * Same name and same string as DapiFields.INCENTIVE.
         */
        public static final String INCENTIVE = "incentive";
        public static final String RECEIPT_USER = "receipt_user";
        public static final String PREPARED = "prepared";
        public static final String SENDER_SNID = "sending_player_snid";
        public static final String ZID = "zid";
        public static final String SENDER_ZID = "sending_player_zid"; 
        public static final String NAME = "name";
        public static final String ECONOMY_DIGEST = "economy_digest";
        public static final String XDATA = "x_data";

    }

    /**
     * Both item prefixes begin with INCENTIVE_CATEGORY plus a dot. Example: the item code
     * com.meldelix.economy.incentives.ad_42 starts with REWARD_AD_ITEM_PREFIX and also with
     * INCENTIVE_CATEGORY. A startsWith test against the category code therefore matches upgrade
     * and reward ad items alike, while neither item prefix is a prefix of the other.
     */
    public static interface ReservedCatalogCodes {
        // Category Code for the Incentives Category
        public static final String INCENTIVE_CATEGORY = "com.meldelix.economy.incentives";

        // Item Code prefix for Global_grant items. Append a unique identifier to this prefix for the Item Code for your Upgrade item
        // Note: The Format for the Item Code for an Upgrade Category Item is [INCENTIVE_UPGRADE_ITEM_PREFIX]_[upgrade_item_specific_id]
        public static final String INCENTIVE_UPGRADE_ITEM_PREFIX = "com.meldelix.economy.incentives.upgrade";

        // Item Code prefix for Reward_ad items. Append a unique identifier to this prefix for the Item Code for your Reward Ad item
        // Note: The Format for the Item Code for an Reward Ad Category Item is [REWARD_AD_ITEM_PREFIX]_[reward_ad_item_specific_id]
        public static final String REWARD_AD_ITEM_PREFIX = "com.meldelix.economy.incentives.ad";
    }
}
