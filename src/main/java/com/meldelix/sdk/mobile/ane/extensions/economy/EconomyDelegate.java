/*
 * Forwards economy events to ActionScript. Each listener method builds a JSONObject and passes it,
 * with an error code and a message, to Utilities.callCallback under a callback id looked up from
 * the callbacks array given at construction. The array is positional and matched to the Cb enum by
 * ordinal, so its order must follow the order of the Cb constants. Only JSONException is caught in
 * these methods; any other exception propagates to whoever fires the event.
 */
package com.meldelix.sdk.mobile.ane.extensions.economy;

import com.adobe.fre.FREContext;
import com.meldelix.sdk.economy.EconomyErrorCode;
import com.meldelix.sdk.economy.EconomyListener;
import com.meldelix.sdk.economy.model.Purchase;
import com.meldelix.sdk.economy.model.RealMoneyPurchase;
import com.meldelix.sdk.economy.model.TransactionRecord;
import com.meldelix.sdk.mobile.ane.Utilities;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EconomyDelegate implements EconomyListener {

	/**
	 * Ordinals index the callbacks array: handlePurchase is 2, so its id is callbacks[2], and
	 * onSync is 11, so the array needs twelve entries to cover every constant. Inserting or
	 * reordering a constant shifts every later id.
	 */
	public enum Cb {
		onTransactionFailed, 
		onTransactionWarning, 
		handlePurchase,
		onPurchaseFinished,
		onPurchaseWarning,
		onPurchaseError,
		onPurchaseCancelled,
		onRestoreNonConsumablePurchasesInitiated,
		onRestoreNonConsumablePurchasesError,
		onTransactionFinished,
		onSyncTimeout,
		onSync,
	};

	private FREContext context;
	private JSONArray callbacks;

	public EconomyDelegate(FREContext context, JSONArray callbacks) {
		this.context = context;		
		this.callbacks = callbacks;

	};

	/**
	 * Get the callback ID for a callback
	 * 
	 * @param cb The callback to get the ID for, must not be null
	 * @return The callback ID or null
	 */
	private String GetCbId(Cb cb)
	{
		// optString returns null when the index lies past the end of the array, which is what the
		// null checks in the handlers test for.
		return callbacks.optString(cb.ordinal(), null);
	}

	@Override
	public void onTransactionFailed(TransactionRecord transactionRecord,
			EconomyErrorCode errorCode, String errorMessage) {

		try {
			Utilities.callCallback(context, GetCbId(Cb.onTransactionFailed), transactionRecord.toJsonObject(), errorCode.getErrorCode(), errorMessage);
		}
		catch (JSONException ev) {
			ev.printStackTrace();

		}

	}

	@Override
	public void onTransactionWarning(TransactionRecord transactionRecord) {
		try {
			Utilities.callCallback(context, GetCbId(Cb.onTransactionWarning), transactionRecord.toJsonObject(),0,"");
		} catch (JSONException ev) {
			ev.printStackTrace();
		}
	}

	@Override
	public void onTransactionFinished(TransactionRecord transactionRecord) {
		try {
			// Skipped when no id is registered, so a callbacks array shorter than ten entries
			// makes this event a no-op.
			if(GetCbId(Cb.onTransactionFinished) != null)
			{
				Utilities.callCallback(context, GetCbId(Cb.onTransactionFinished), transactionRecord.toJsonObject(),0,"");
			}
		} catch (JSONException ex) {
			ex.printStackTrace();
		}

	}

	@Override
	public void onRestoreNonConsumablePurchasesInitiated() {
		try {
			// Sends an empty object when an id is present at index 7.
			if(GetCbId(Cb.onRestoreNonConsumablePurchasesInitiated) != null)
			{
				JSONObject returnData = new JSONObject();
				Utilities.callCallback(context, GetCbId(Cb.onRestoreNonConsumablePurchasesInitiated), returnData,0,"");
			}
		} catch (JSONException ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void onRestoreNonConsumablePurchasesError(
			EconomyErrorCode errorCode, String errorMessage) {
		try {
			if(GetCbId(Cb.onRestoreNonConsumablePurchasesError) != null)
			{
				JSONObject returnData = new JSONObject();
				Utilities.callCallback(context, GetCbId(Cb.onRestoreNonConsumablePurchasesError), returnData,errorCode.getErrorCode(),errorMessage);	
			}
		} catch (JSONException ex) {
			ex.printStackTrace();
		}

	}

	@Override
	public void onPurchaseCancel(String itemSku) {
		try {

			JSONObject returnData = new JSONObject();
			returnData.put("itemSku", itemSku);
			// Quantity is always reported as 1; the callback is looked up under
			// onPurchaseCancelled.
			returnData.put("quantity", 1);
			Utilities.callCallback(context, GetCbId(Cb.onPurchaseCancelled), returnData,0,"");
		} catch (JSONException ev) {
			ev.printStackTrace();
		}
	}

	@Override
	public void onPurchaseWarning(String itemSku) {
		try {

			JSONObject returnData = new JSONObject();
			returnData.put("itemSku", itemSku);
			returnData.put("quantity", 1);
			Utilities.callCallback(context, GetCbId(Cb.onPurchaseWarning), returnData,0,"");
		} catch (JSONException ev) {
			ev.printStackTrace();
		}

	}

	@Override
	public void onPurchaseError(String itemSku, EconomyErrorCode errorCode,
			String reason) {
		try {

			JSONObject returnData = new JSONObject();
			returnData.put("itemSku", itemSku);
			returnData.put("quantity", 1);
			// The error code goes in the callback's code argument, and reason is passed as the
			// message.
			Utilities.callCallback(context, GetCbId(Cb.onPurchaseError), returnData,errorCode.getErrorCode(),reason);
		} catch (JSONException ev) {
			ev.printStackTrace();
		}

	}

	@Override
	public boolean handlePurchase(RealMoneyPurchase purchase) {
		try {
			Utilities.callCallback(context, GetCbId(Cb.handlePurchase), purchase.toJsonObject(),0,"");
		} catch (JSONException ev) {
			ev.printStackTrace();
		}
		// Always returns false after forwarding the purchase, whatever the callback does.
		return false;
	}

	@Override
	public void onPurchaseFinished(final Purchase purchase) {
		try {
			Utilities.callCallback(context, GetCbId(Cb.onPurchaseFinished), purchase.toJsonObject(),0,"");
		} catch (JSONException ev) {
			ev.printStackTrace();
		}
	}

	@Override
	public void onSyncTimeout() {
		try {
			JSONObject returnData = new JSONObject();
			if(GetCbId(Cb.onSyncTimeout) != null)
			{
				Utilities.callCallback(context, GetCbId(Cb.onSyncTimeout), returnData,0,"");

			}
		} catch (JSONException ev) {
			ev.printStackTrace();
		}
	}

	@Override
	public void onSync(boolean fullSync) {
		try {
			JSONObject returnData = new JSONObject();
			// The object {"data": fullSync} is built before the check but is sent only if index 11
			// holds an id.
			returnData.put("data",fullSync);
			if(GetCbId(Cb.onSync) != null)
			{
				Utilities.callCallback(context, GetCbId(Cb.onSync), returnData,0,"");
			}
		} catch (JSONException ev) {
			ev.printStackTrace();
		}

	}

}
