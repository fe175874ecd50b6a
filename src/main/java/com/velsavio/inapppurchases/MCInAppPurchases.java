/*
 * Keeps the store data for each provider's items in one static map keyed by provider and SKU, and
 * forwards each provider's results to the single listener the game has set. Providers call the
 * setters as store data arrives, and the game reads it back with getItem. The signal methods pass
 * their arguments through unchanged and drop them while no listener is set. Map access is
 * synchronized on the class, and the listener is volatile, so a listener set on one thread is seen
 * by signals sent from another.
 */
package com.velsavio.inapppurchases;

import java.util.HashMap;

// The in-app purchases' bridge to the game: each provider keeps its items' data here
// and hands its results on to the listener that the game has registered
public class MCInAppPurchases
{
	/**
	 * Status codes handed to Listener.onPurchaseResponse as statusCode.
	 */
	public static final int PURCHASE_SUCCESS = 0;
	public static final int PURCHASE_INVALID_SKU = 1;
	public static final int PURCHASE_SERVER_FAILURE = 2;

	public interface Listener
	{
		void onRegisterProviderResult(boolean success, String[] unavailableSkus);

		void onPurchaseResponse(int statusCode, String itemId, String transactionId, String userId);

		void onPurchasesRestoredResult(boolean success, String[] itemIds, String[] transactionIds, String[] userIds);
	}

	public static class Item
	{
		public String price;
		public long priceAmountMicros;
		public String currencyCode;
		public boolean owned;
	}

	/**
	 * Keys join provider and SKU with "/", e.g. "Amazon" and "gold_100" give "Amazon/gold_100";
	 * guarded by the class lock.
	 */
	private static final HashMap<String, Item> items = new HashMap<String, Item>();
	private static volatile Listener listener;

	public static void setListener(Listener gameListener)
	{
		listener = gameListener;
	}

	// The item's data as the providers left it, null when none has told of it
	public static synchronized Item getItem(String provider, String sku)
	{
		return items.get(provider + "/" + sku);
	}

	/**
	 * Creates an empty Item on the first write, so after any setter getItem is non-null for that
	 * pair; callers must hold the class lock, as every setter does.
	 */
	private static Item item(String provider, String sku)
	{
		return items.computeIfAbsent(provider + "/" + sku, key -> new Item());
	}

	public static synchronized void setItemPrice(String provider, String sku, String price)
	{
		item(provider, sku).price = price;
	}

	public static synchronized void setItemPriceAmountMicros(String provider, String sku, long priceAmountMicros)
	{
		item(provider, sku).priceAmountMicros = priceAmountMicros;
	}

	public static synchronized void setItemCurrencyCode(String provider, String sku, String currencyCode)
	{
		item(provider, sku).currencyCode = currencyCode;
	}

	public static synchronized void setItemOwned(String provider, String sku, boolean owned)
	{
		item(provider, sku).owned = owned;
	}

	/**
	 * Results are dropped, not queued, while no listener is set.
	 */
	public static void signalRegisterProviderResult(boolean success, String[] unavailableSkus)
	{
		if (listener != null)
			listener.onRegisterProviderResult(success, unavailableSkus);
	}

	public static void signalPurchaseResponse(int statusCode, String itemId, String transactionId, String userId)
	{
		if (listener != null)
			listener.onPurchaseResponse(statusCode, itemId, transactionId, userId);
	}

	public static void signalPurchasesRestoredResult(boolean success, String[] itemIds, String[] transactionIds, String[] userIds)
	{
		if (listener != null)
			listener.onPurchasesRestoredResult(success, itemIds, transactionIds, userIds);
	}
}
