/*
 * Connects the Amazon in-app purchasing SDK to MCInAppPurchases. register makes this object the
 * SDK listener, and the SDK's asynchronous callbacks turn each response into MCInAppPurchases
 * calls that are queued onto the GL thread through the activity. Per-product state lives in a
 * private SharedPreferences file under "<sku>_IS_PENDING" and "<sku>_RECEIPT_ID". requestPurchase
 * sets the pending flag, purchase and purchase-update responses store receipt IDs, and
 * finishPurchase reports fulfillment and then clears both keys.
 */
package com.velsavio.inapppurchases.providers;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserDataResponse;
import com.velsavio.framework.VelsavioAndroidActivity;
import com.velsavio.framework.ThreadingContext;
import com.velsavio.inapppurchases.MCInAppPurchases;
import com.velsavio.inapppurchases.ProviderWrapper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AmazonWrapper implements ProviderWrapper, PurchasingListener {
	/**
	 * Name of the preferences file that every pending-flag and receipt-ID read or write in this
	 * class goes through.
	 */
	private static String settingsTag = "InAppPurchasesInfo";
	
	private VelsavioAndroidActivity _activity = null;
	/**
	 * Holds the product from the latest requestPurchase call. ALREADY_PURCHASED and failed
	 * responses carry no receipt, so they use this as their item id. Only one value is kept, so
	 * overlapping requests report the later product.
	 */
	private String requestedProductId = null;
	/**
	 * Keeps registerListener from running more than once per wrapper when register is called
	 * again.
	 */
	private boolean inited = false;
	
	public AmazonWrapper (VelsavioAndroidActivity activity) {
		_activity = activity;
	}
	
	@Override
	public void register (List<String> skus) {
		if (!inited) {
			PurchasingService.registerListener(_activity, this);
			inited = true;
		}
		// Duplicate SKUs collapse in the set. The answer arrives later in onProductDataResponse.
		PurchasingService.getProductData(new HashSet<String>(skus));
	}

	@Override
	public void requestPurchase (String productId, boolean managed) {
		requestedProductId = productId;
		Log.i("AmazonWrapper", "requestPurchase - " + productId);
		SharedPreferences settings = _activity.getSharedPreferences(settingsTag, Context.MODE_PRIVATE);
		// A product that has never been requested reads as not pending.
		boolean isPending = settings.getBoolean(productId + "_IS_PENDING", false);

		// Only finishPurchase clears this flag. Until it runs, further requests for the same
		// product start no purchase and signal nothing from here.
		if(isPending)
			Log.i("AmazonWrapper", "Purchase for product " + productId + " pending...");
		else{
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean(productId + "_IS_PENDING", true);
			// commit writes synchronously, so the flag is saved before the purchase flow starts.
			editor.commit();
			PurchasingService.purchase(productId);
		}
	}

	@Override
	public void finishPurchase(String productId) {
		SharedPreferences settings = _activity.getSharedPreferences(settingsTag, Context.MODE_PRIVATE);
		// An empty default means no receipt was stored for this product.
		String receiptID = settings.getString(productId + "_RECEIPT_ID", "");

		// With no receipt, Amazon is not notified, but both keys below are still reset.
		if(receiptID.isEmpty())
			Log.i("AmazonWrapper", "Failed to retrieve the receiptID for the last purchase!");
		else
			PurchasingService.notifyFulfillment(receiptID, FulfillmentResult.FULFILLED);

		SharedPreferences.Editor editor = settings.edit();
		editor.putString(productId + "_RECEIPT_ID", "");
		editor.putBoolean(productId + "_IS_PENDING", false);
		editor.commit();
	}

	@Override
	public void restorePurchases () {
		// Passing true asks the SDK for the full purchase history rather than only recent updates.
		// Results arrive in onPurchaseUpdatesResponse.
		PurchasingService.getPurchaseUpdates(true);
	}
	
	@Override
	public void requestPendingPurchases () {
		// Passing false asks only for updates since the last request, through the same callback.
		PurchasingService.getPurchaseUpdates(false);
	}

	public void refreshPurchases () {
		
	}

	@Override
	public void onUserDataResponse(UserDataResponse userDataResponse) {

	}

	@Override
	public void onProductDataResponse(ProductDataResponse productDataResponse) {
		Log.i("AmazonInAppPurchase", "onProductDataResponse: " + productDataResponse.toString());

		final Map<String, Product> productData = productDataResponse.getProductData();
		for (Map.Entry<String, Product> entry : productData.entrySet()) {
			final String sku = entry.getValue().getSku();

			// Store the price as string. The caller should parse the string if information
			// such as price amount is needed.
			MCInAppPurchases.setItemPrice("Amazon", sku, entry.getValue().getPrice());

			// Some default values, because we do not have it in the Amazon SDK
			MCInAppPurchases.setItemPriceAmountMicros("Amazon", sku, -1000000);
			MCInAppPurchases.setItemCurrencyCode("Amazon", sku, "USD");
		}

		final boolean resultSuccess = productDataResponse.getRequestStatus() == ProductDataResponse.RequestStatus.SUCCESSFUL;
		// Passes null, not an empty array, when there are no unavailable SKUs.
		final String[] unavailableSkus = productDataResponse.getUnavailableSkus() == null || productDataResponse.getUnavailableSkus().isEmpty() ? null : productDataResponse.getUnavailableSkus().toArray(new String[0]);

		// The result is delivered on the GL thread, so it reaches MCInAppPurchases after this
		// callback returns.
		_activity.queueEvent(ThreadingContext.GlThread, new Runnable() {
			@Override
			public void run() {
				MCInAppPurchases.signalRegisterProviderResult(resultSuccess, unavailableSkus);
			}
		});
	}

	@Override
	public void onPurchaseResponse(PurchaseResponse purchaseResponse) {
		Log.i("AmazonInAppPurchase", "onPurchaseResponse " + purchaseResponse.getRequestStatus() + ":" + purchaseResponse);

		int statusCode;
		String itemId;
		String transactionId;
		String userId;

		PurchaseResponse.RequestStatus status = purchaseResponse.getRequestStatus();
		if (status == PurchaseResponse.RequestStatus.SUCCESSFUL) {
			Receipt receipt = purchaseResponse.getReceipt();

			statusCode = MCInAppPurchases.PURCHASE_SUCCESS;
			itemId = receipt.getSku();
			transactionId = receipt.getReceiptId();
			userId = purchaseResponse.getUserData().getUserId();

			// Only ENTITLED products are marked owned; other product types are not recorded here.
			if (receipt.getProductType() == ProductType.ENTITLED) {
				MCInAppPurchases.setItemOwned("Amazon", purchaseResponse.getReceipt().getSku(), true);
			}

			// Saves the receipt ID so that a later finishPurchase for this SKU can send the
			// fulfillment notice.
			_activity.getSharedPreferences(settingsTag, Context.MODE_PRIVATE).edit().putString(itemId + "_RECEIPT_ID", transactionId).commit();
		}
		else if (status == PurchaseResponse.RequestStatus.ALREADY_PURCHASED) {
			statusCode = MCInAppPurchases.PURCHASE_SUCCESS;
			itemId = requestedProductId;
			transactionId = "";
			userId = purchaseResponse.getUserData().getUserId();
		}
		else {
			Log.d("AmazonInAppPurchase", "onPurchaseResponse failed: " + requestedProductId);

			// INVALID_SKU has its own code; every other non-success status is reported as a server
			// failure.
			if (status == PurchaseResponse.RequestStatus.INVALID_SKU) {
				statusCode = MCInAppPurchases.PURCHASE_INVALID_SKU;
			}
			else {
				statusCode = MCInAppPurchases.PURCHASE_SERVER_FAILURE;
			}

			itemId = requestedProductId;
			transactionId = null;
			userId = null;
		}

		// Final copies are needed so the anonymous Runnable can capture these values.
		final int statusCodeCopy = statusCode;
		final String itemIdCopy = itemId;
		final String transactionIdCopy = transactionId;
		final String userIdCopy = userId;

		_activity.queueEvent(ThreadingContext.GlThread, new Runnable() {
			@Override
			public void run() {
				MCInAppPurchases.signalPurchaseResponse(statusCodeCopy, itemIdCopy, transactionIdCopy, userIdCopy);
			}
		});
	}

	@Override
	public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse purchaseUpdatesResponse) {
		boolean resultSuccess;
		String[] purchasedItemIds = null;
		String[] purchaseTransactionIds = null;
		String[] purchaseUserIds = null;

		if (purchaseUpdatesResponse.getRequestStatus() == PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL) {
			resultSuccess = true;
			Log.i("AmazonInAppPurchase", "getPurchaseUpdatesRequestStatus :: successful");

			final List<Receipt> purchasedItems = new ArrayList<>();

			// Each receipt overwrites the stored receipt ID for its SKU. If one SKU appears twice,
			// the later receipt's ID is the one kept.
			for (Receipt receipt : purchaseUpdatesResponse.getReceipts()) {
				String sku = receipt.getSku();
				Log.v("AmazonInAppPurchase", String.format("Receipt: type: %s sku: %s", receipt.getProductType(), sku));

				if (receipt.getProductType() == ProductType.ENTITLED) {
					MCInAppPurchases.setItemOwned("Amazon", sku, true);
				}

				purchasedItems.add(receipt);

				SharedPreferences settings = _activity.getSharedPreferences(settingsTag, Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				editor.putString(sku + "_RECEIPT_ID", receipt.getReceiptId());
				editor.commit();
			}

			// These are parallel arrays: index i in all three describes the same receipt, and the
			// user id is the same for every entry. With zero receipts they are empty, not null.
			purchasedItemIds = new String[purchasedItems.size()];
			purchaseTransactionIds = new String[purchasedItems.size()];
			purchaseUserIds = new String[purchasedItems.size()];

			int counter = 0;

			for (Receipt item : purchasedItems) {
				purchasedItemIds[counter] = item.getSku();
				purchaseTransactionIds[counter] = item.getReceiptId();
				purchaseUserIds[counter] = purchaseUpdatesResponse.getUserData().getUserId();
				counter++;
			}
		}
		else {
			// On failure all three arrays stay null.
			resultSuccess = false;
			Log.i("AmazonInAppPurchase", "getPurchaseUpdatesRequestStatus :: failed");
		}

		final boolean resultSuccessCopy = resultSuccess;
		final String[] purchasedItemIdsCopy = purchasedItemIds;
		final String[] purchaseTransactionIdsCopy = purchaseTransactionIds;
		final String[] purchaseUserIdsCopy = purchaseUserIds;

		// The restore result is signalled once per page, so a paged history produces several
		// signals.
		_activity.queueEvent(ThreadingContext.GlThread, new Runnable() {
			@Override
			public void run() {
				MCInAppPurchases.signalPurchasesRestoredResult(resultSuccessCopy, purchasedItemIdsCopy, purchaseTransactionIdsCopy, purchaseUserIdsCopy);
			}
		});

		if (purchaseUpdatesResponse.getRequestStatus() == PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL) {
			// The next page is requested with false and comes back through this method. It signals
			// again and repeats until hasMore is false or a request fails.
			if (purchaseUpdatesResponse.hasMore()) {
				Log.v("AmazonInAppPurchase", "has more");
				// Fetch the next page of purchase updates.
				PurchasingService.getPurchaseUpdates(false);
			}
		}
	}
}
