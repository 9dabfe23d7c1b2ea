/*
 * Dispatches one AS3 call to a Track handler chosen by name. The context registers this class
 * under "_native", so the first argument carries the Track function name and the rest are the
 * handler's own arguments. The name is matched case-insensitively, a new handler object is made
 * for each call, and that handler's result is returned. Any exception, including one from the name
 * lookup itself, is logged under the context's tag and yields null.
 */
package com.meldelix.sdk.mobile.ane.extensions;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.meldelix.core.util.Log;
import com.meldelix.sdk.mobile.ane.extensions.track.AssociateKey;
import com.meldelix.sdk.mobile.ane.extensions.track.BuildSendKeyForChannel;
import com.meldelix.sdk.mobile.ane.extensions.track.Count;
import com.meldelix.sdk.mobile.ane.extensions.track.DemographicAge;
import com.meldelix.sdk.mobile.ane.extensions.track.EconomyWithAmount;
import com.meldelix.sdk.mobile.ane.extensions.track.GoodsPurchaseWithName;
import com.meldelix.sdk.mobile.ane.extensions.track.GoodsUseWithName;
import com.meldelix.sdk.mobile.ane.extensions.track.Install;
import com.meldelix.sdk.mobile.ane.extensions.track.LanguageForLocaleIndentifier;
import com.meldelix.sdk.mobile.ane.extensions.track.MessageClickWithOptionalArgs;
import com.meldelix.sdk.mobile.ane.extensions.track.MessageToZIDList;
import com.meldelix.sdk.mobile.ane.extensions.track.MessageWithSendKey;
import com.meldelix.sdk.mobile.ane.extensions.track.MilestoneWithOptionalArgs;
import com.meldelix.sdk.mobile.ane.extensions.track.NumFriends;
import com.meldelix.sdk.mobile.ane.extensions.track.PaymentWithAmount;
import com.meldelix.sdk.mobile.ane.extensions.track.Perf;
import com.meldelix.sdk.mobile.ane.extensions.track.RebuildSendKey;
import com.meldelix.sdk.mobile.ane.extensions.track.Setup;
import com.meldelix.sdk.mobile.ane.extensions.track.Visit;

import java.util.Arrays;

/**
 * This is the native library behind the Meldelix Track feature.
 */

public class NativeFunctions implements FREFunction {

    /**
     * {@inheritDoc}
     */
	@Override
    public FREObject call(FREContext context, FREObject[] args) {
    	      
	    // Stays null for "MeldelixTrack_initialize", for unknown function names and when a handler
	    // throws.
	    FREObject spawn_result = null;
	    
	    // One try block covers reading the name, slicing the arguments and running the handler, so
	    // every failure takes the same null path.
	    try{
	    	// With no arguments at all, this index throws and the call returns null.
	    	String functionString = args[ 0 ].getAsString();
	    	// Drops the function name; for args [name, a, b] the handler gets [a, b], and a lone
	    	// name gives it an empty array.
	    	FREObject[] newArgs = Arrays.copyOfRange(args, 1, args.length);
		    
	        // equalsIgnoreCase matches the whole name, so "meldelixtrack_logvisit" selects Visit
	        // but a name with extra characters matches nothing.
	        if (functionString.equalsIgnoreCase( "MeldelixTrack_initialize" ) ) {
	        	// Nothing to do; returns null
	        }
	        
	        else if (functionString.equalsIgnoreCase( "MeldelixTrack_setup" ) ){
	        	Setup call = new Setup();
		    	// The handler runs with the same context and its return value becomes this call's
		    	// result.
		    	spawn_result = call.call(context, newArgs);
	        }
	        
	        else if (functionString.equalsIgnoreCase( "MeldelixTrack_logVisit" ) ){
	        	Visit call = new Visit();
		    	spawn_result = call.call(context, newArgs);
	        }
	        
	        else if (functionString.equalsIgnoreCase( "MeldelixTrack_logCount" ) ){
	        	Count call = new Count();
		    	spawn_result = call.call(context, newArgs);
	        }
	        
	        else if (functionString.equalsIgnoreCase( "MeldelixTrack_logInstall" ) ){
	        	Install call = new Install();
		    	spawn_result = call.call(context, newArgs);
	        }
	        
	        else if (functionString.equalsIgnoreCase( "MeldelixTrack_logPerf" ) ){
	        	Perf call = new Perf();
		    	spawn_result = call.call(context, newArgs);
	        }
	        
	        else if (functionString.equalsIgnoreCase( "MeldelixTrack_logLanguage" ) ){
	        	LanguageForLocaleIndentifier call = new LanguageForLocaleIndentifier();
		    	spawn_result = call.call(context, newArgs);
	        }
	        
	        else if (functionString.equalsIgnoreCase( "MeldelixTrack_logAssociate" ) ){
	        	AssociateKey call = new AssociateKey();
		    	spawn_result = call.call(context, newArgs);
	        }
	        
	        else if (functionString.equalsIgnoreCase( "MeldelixTrack_logMilestone" ) ){
	        	MilestoneWithOptionalArgs call = new MilestoneWithOptionalArgs();
		    	spawn_result = call.call(context, newArgs);
	        }
	        
	        else if (functionString.equalsIgnoreCase( "MeldelixTrack_logMessageSendKey" ) ){
	        	MessageWithSendKey call = new MessageWithSendKey();
		    	spawn_result = call.call(context, newArgs);
	        }
	        
	        else if (functionString.equalsIgnoreCase( "MeldelixTrack_logMessage" ) ){
	        	MessageToZIDList call = new MessageToZIDList();
		    	spawn_result = call.call(context, newArgs);
	        }
	        
	        else if (functionString.equalsIgnoreCase( "MeldelixTrack_logMessageClick" ) ){
	        	MessageClickWithOptionalArgs call = new MessageClickWithOptionalArgs();
		    	spawn_result = call.call(context, newArgs);
	        }
	        
	        else if (functionString.equalsIgnoreCase( "MeldelixTrack_logPayment" ) ){
	        	PaymentWithAmount call = new PaymentWithAmount();
		    	spawn_result = call.call(context, newArgs);
	        }
	        
	        else if (functionString.equalsIgnoreCase( "MeldelixTrack_logEconomy" ) ){
	        	EconomyWithAmount call = new EconomyWithAmount();
		    	spawn_result = call.call(context, newArgs);
	        }
	        
	        else if (functionString.equalsIgnoreCase( "MeldelixTrack_logNumFriends" ) ){
	        	NumFriends call = new NumFriends();
		    	spawn_result = call.call(context, newArgs);
	        }
	        
	        else if (functionString.equalsIgnoreCase( "MeldelixTrack_logDemographic" ) ){
	        	DemographicAge call = new DemographicAge();
		    	spawn_result = call.call(context, newArgs);
	        }
	        
	        else if (functionString.equalsIgnoreCase( "MeldelixTrack_logGoodsPurchaseWithNameAndCustomTypes" ) ){
	        	// This longer name is compared for an exact match, so it never collides with the
	        	// shorter "MeldelixTrack_logGoodsPurchase" below.
	        	GoodsPurchaseWithName call = new GoodsPurchaseWithName();
		    	spawn_result = call.call(context, newArgs);
	        }
	        
	        else if (functionString.equalsIgnoreCase( "MeldelixTrack_logGoodsPurchase" ) ){
	        	// The name "MeldelixTrack_logGoodsPurchase" is routed to GoodsUseWithName, not
	        	// GoodsPurchaseWithName.
	        	GoodsUseWithName call = new GoodsUseWithName();
		    	spawn_result = call.call(context, newArgs);
	        }
	        else if (functionString.equalsIgnoreCase( "MeldelixTrack_rebuildSendKey" ) ){
	        	RebuildSendKey call = new RebuildSendKey();
		    	spawn_result = call.call(context, newArgs);
	        }
	        
	        else if (functionString.equalsIgnoreCase( "MeldelixTrack_buildSendKey" ) ){
	        	BuildSendKeyForChannel call = new BuildSendKeyForChannel();
	        	// A name that matches none of the branches falls through with no handler run.
	        	spawn_result = call.call(context, newArgs);
	        }
	    }
	    catch (Exception e) {
	    	// Logs the exception and the stack trace rather than rethrowing, so AS3 only sees a
	    	// null result.
	    	Log.e(ZdkANEContext.TAG, e.getMessage(), e);
	    }

	    return spawn_result;
	}

}
