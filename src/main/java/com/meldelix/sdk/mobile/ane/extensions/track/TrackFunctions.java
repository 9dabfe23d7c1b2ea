/*
 * Fills the caller's map with ActionScript-visible function names bound to the FREFunction objects
 * that handle them, creating one instance per name.
 */
package com.meldelix.sdk.mobile.ane.extensions.track;

import com.adobe.fre.FREFunction;
import com.meldelix.sdk.mobile.ane.extensions.NullFREFunction;

import java.util.Map;

public class TrackFunctions
{
    /**
     * Uses put, so a name already in the map is replaced: an entry the caller adds under one of
     * these names before this call is lost, while one added after it wins.
     */
    public static void addFunctions(Map<String, FREFunction> map)
    {
        // MeldelixTrack_initialize is bound to a NullFREFunction rather than to a Track call.
        map.put("MeldelixTrack_initialize", new NullFREFunction());
        map.put("MeldelixTrack_setup", new Setup());
        map.put("MeldelixTrack_logVisit", new Visit());
        map.put("MeldelixTrack_logCount", new Count());
        map.put("MeldelixTrack_logInstall", new Install());

        map.put("MeldelixTrack_logPerf", new Perf());
        map.put("MeldelixTrack_logLanguage", new LanguageForLocaleIndentifier());
        map.put("MeldelixTrack_logAssociate", new AssociateKey());
        map.put("MeldelixTrack_logMilestone", new MilestoneWithOptionalArgs());

        
        map.put("MeldelixTrack_logMessageSendKey", new MessageWithSendKey());
        map.put("MeldelixTrack_logMessage", new MessageToZIDList());
        map.put("MeldelixTrack_logMessageClick", new MessageClickWithOptionalArgs());
        map.put("MeldelixTrack_logPayment", new PaymentWithAmount());


        map.put("MeldelixTrack_logEconomy", new EconomyWithAmount());
        map.put("MeldelixTrack_logNumFriends", new NumFriends());
        map.put("MeldelixTrack_logDemographic", new DemographicAge());
        map.put("MeldelixTrack_logGoodsPurchaseWithNameAndCustomTypes", new GoodsPurchaseWithName());
        map.put("MeldelixTrack_rebuildSendKey", new RebuildSendKey());        
        map.put("MeldelixTrack_buildSendKey", new BuildSendKeyForChannel());
        map.put("MeldelixTrack_logGoodsPurchase", new GoodsUseWithName());
    }
}
