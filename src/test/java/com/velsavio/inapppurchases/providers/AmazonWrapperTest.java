/*
 * Tests AmazonWrapper by feeding it store responses built with the Amazon SDK model builders, then
 * checking what it leaves behind: item data in MCInAppPurchases, listener signals with the thread
 * they arrived on, the "InAppPurchasesInfo" preferences and log lines. Each test registers a fresh
 * wrapper with PurchasingService and replaces the static game listener with a proxy that queues
 * each signal as text. Signals are read with a 5 s timeout, so a missing one shows as null in the
 * assertion rather than hanging the test.
 */
package com.velsavio.inapppurchases.providers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.internal.model.ProductBuilder;
import com.amazon.device.iap.internal.model.ProductDataResponseBuilder;
import com.amazon.device.iap.internal.model.PurchaseResponseBuilder;
import com.amazon.device.iap.internal.model.PurchaseUpdatesResponseBuilder;
import com.amazon.device.iap.internal.model.ReceiptBuilder;
import com.amazon.device.iap.internal.model.UserDataBuilder;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.velsavio.framework.VelsavioAndroidActivity;
import com.velsavio.inapppurchases.MCInAppPurchases;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AmazonWrapperTest
{
	// What the game heard, with the thread it heard it on
	private final LinkedBlockingQueue<String> signals = new LinkedBlockingQueue<String>();
	private VelsavioAndroidActivity activity;
	private AmazonWrapper wrapper;
	private SharedPreferences settings;

	@Before
	public void setUp()
	{
		activity = Robolectric.buildActivity(VelsavioAndroidActivity.class).setup().get();
		wrapper = new AmazonWrapper(activity);
		// The engine registers the provider before it buys: the store then knows the wrapper
		PurchasingService.registerListener(activity, wrapper);
		// The tests read per-SKU keys here, such as sword_IS_PENDING and potion_RECEIPT_ID.
		settings = activity.getSharedPreferences("InAppPurchasesInfo", Context.MODE_PRIVATE);
		// Each signal becomes "thread: method [args]", e.g. "GLThread: onRegisterProviderResult
		// [true, null]".
		MCInAppPurchases.setListener((MCInAppPurchases.Listener) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { MCInAppPurchases.Listener.class }, (proxy, signal, args) -> {
					signals.add(Thread.currentThread().getName() + ": " + signal.getName() + " " + Arrays.deepToString(args));
					return null;
				}));
	}

	private String nextSignal() throws InterruptedException
	{
		// Returns null after 5 s with no signal.
		return signals.poll(5, TimeUnit.SECONDS);
	}

	private static Receipt receipt(String sku, String receiptId, ProductType type)
	{
		return new ReceiptBuilder().setSku(sku).setReceiptId(receiptId).setProductType(type).setPurchaseDate(new Date()).build();
	}

	private static PurchaseResponse purchaseResponse(PurchaseResponse.RequestStatus status, Receipt receipt)
	{
		// Every built response carries the same user ID and marketplace, and the tests expect that
		// user ID back in the signals.
		return new PurchaseResponseBuilder().setRequestId(new RequestId()).setRequestStatus(status).setReceipt(receipt)
				.setUserData(new UserDataBuilder().setUserId("player-1").setMarketplace("US").build()).build();
	}

	private static PurchaseUpdatesResponse updatesResponse(PurchaseUpdatesResponse.RequestStatus status, boolean hasMore, Receipt... receipts)
	{
		return new PurchaseUpdatesResponseBuilder().setRequestId(new RequestId()).setRequestStatus(status).setHasMore(hasMore)
				.setReceipts(Arrays.asList(receipts)).setUserData(new UserDataBuilder().setUserId("player-1").setMarketplace("US").build()).build();
	}

	/**
	 * True only when a log entry under the tag matches the message exactly.
	 */
	private static boolean logged(String tag, String message)
	{
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
			if (item.msg.equals(message))
				return true;
		return false;
	}

	@Test
	public void registerKeepsThePricesAndSignalsTheResultOnTheGlThread() throws Exception
	{
		HashMap<String, Product> products = new HashMap<String, Product>();
		products.put("gold_100", new ProductBuilder().setSku("gold_100").setProductType(ProductType.CONSUMABLE).setPrice("$0.99")
				.setTitle("Gold").setDescription("100 gold").setSmallIconUrl("https://velsavio.example/gold.png").build());
		ProductDataResponse.RequestStatus successful = ProductDataResponse.RequestStatus.SUCCESSFUL;

		// The first response lists gold_500 as unavailable and the second lists none; the test
		// expects two signals in that order, the second passing null rather than an empty array.
		wrapper.onProductDataResponse(new ProductDataResponseBuilder().setRequestId(new RequestId()).setRequestStatus(successful)
				.setProductData(products).setUnavailableSkus(new HashSet<String>(Arrays.asList("gold_500"))).build());
		wrapper.onProductDataResponse(new ProductDataResponseBuilder().setRequestId(new RequestId()).setRequestStatus(successful)
				.setProductData(products).setUnavailableSkus(Collections.<String>emptySet()).build());

		MCInAppPurchases.Item gold = MCInAppPurchases.getItem("Amazon", "gold_100");
		assertEquals("$0.99", gold.price);
		assertEquals(-1000000, gold.priceAmountMicros);
		assertEquals("USD", gold.currencyCode);
		// The "GLThread" prefix shows the result arrived on the activity's handler thread, not the
		// calling thread.
		assertEquals("GLThread: onRegisterProviderResult [true, [gold_500]]", nextSignal());
		assertEquals("GLThread: onRegisterProviderResult [true, null]", nextSignal());
	}

	@Test
	public void registerWithoutAnAppstoreSignalsFailure() throws Exception
	{
		wrapper.register(Arrays.asList("gold_100", "gold_500"));

		// The SDK retries binding the Appstore for about 6 s per request, one request after another
		String signal = null;
		// Idles the main looper and polls in 100 ms steps for up to 90 s, skipping other signals
		// until a register result appears.
		for (long end = System.currentTimeMillis() + 90000; System.currentTimeMillis() < end && (signal == null || !signal.contains("onRegisterProviderResult")); )
		{
			shadowOf(Looper.getMainLooper()).idle();
			signal = signals.poll(100, TimeUnit.MILLISECONDS);
		}
		assertEquals("GLThread: onRegisterProviderResult [false, null]", signal);
	}

	@Test
	public void purchaseSignalsTheReceiptAndOwnsAnEntitledItem() throws Exception
	{
		wrapper.requestPurchase("sword", true);
		// The pending flag is expected to be set before any store response arrives.
		assertTrue(settings.getBoolean("sword_IS_PENDING", false));

		// An entitled receipt is expected to signal success with the receipt ID and user ID, and
		// to mark the item owned.
		wrapper.onPurchaseResponse(purchaseResponse(PurchaseResponse.RequestStatus.SUCCESSFUL, receipt("sword", "receipt-1", ProductType.ENTITLED)));

		assertEquals("GLThread: onPurchaseResponse [" + MCInAppPurchases.PURCHASE_SUCCESS + ", sword, receipt-1, player-1]", nextSignal());
		assertTrue(MCInAppPurchases.getItem("Amazon", "sword").owned);
	}

	@Test
	public void purchaseAnswersEachStatusAndWaitsForAPendingOne() throws Exception
	{
		wrapper.requestPurchase("shield", true);
		// Clearing the log leaves only the second request's lines, so the pending message shown
		// must come from the repeated request.
		ShadowLog.clear();
		wrapper.requestPurchase("shield", true);
		assertTrue(logged("AmazonWrapper", "Purchase for product shield pending..."));

		// None of these responses carries a receipt, and every expected signal names shield.
		// ALREADY_PURCHASED maps to success with an empty transaction ID, INVALID_SKU to
		// PURCHASE_INVALID_SKU with null IDs, and FAILED to PURCHASE_SERVER_FAILURE with null IDs.
		wrapper.onPurchaseResponse(purchaseResponse(PurchaseResponse.RequestStatus.ALREADY_PURCHASED, null));
		wrapper.onPurchaseResponse(purchaseResponse(PurchaseResponse.RequestStatus.INVALID_SKU, null));
		wrapper.onPurchaseResponse(purchaseResponse(PurchaseResponse.RequestStatus.FAILED, null));

		assertEquals("GLThread: onPurchaseResponse [" + MCInAppPurchases.PURCHASE_SUCCESS + ", shield, , player-1]", nextSignal());
		assertEquals("GLThread: onPurchaseResponse [" + MCInAppPurchases.PURCHASE_INVALID_SKU + ", shield, null, null]", nextSignal());
		assertEquals("GLThread: onPurchaseResponse [" + MCInAppPurchases.PURCHASE_SERVER_FAILURE + ", shield, null, null]", nextSignal());
	}

	@Test
	public void finishPurchaseFulfilsTheFreshPurchase() throws Exception
	{
		wrapper.requestPurchase("potion", false);
		wrapper.onPurchaseResponse(purchaseResponse(PurchaseResponse.RequestStatus.SUCCESSFUL, receipt("potion", "receipt-2", ProductType.CONSUMABLE)));
		// The consumable's receipt ID is kept, and finishPurchase is then expected to use it
		// without logging a failure, leaving the ID empty and the pending flag false.
		assertEquals("receipt-2", settings.getString("potion_RECEIPT_ID", ""));
		ShadowLog.clear();

		wrapper.finishPurchase("potion");

		assertFalse(logged("AmazonWrapper", "Failed to retrieve the receiptID for the last purchase!"));
		assertEquals("", settings.getString("potion_RECEIPT_ID", null));
		assertFalse(settings.getBoolean("potion_IS_PENDING", true));
	}

	@Test
	public void restorePurchasesOwnsEntitledItemsAndKeepsTheReceipts() throws Exception
	{
		wrapper.restorePurchases();

		wrapper.onPurchaseUpdatesResponse(updatesResponse(PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, false,
				receipt("crown", "receipt-3", ProductType.ENTITLED), receipt("elixir", "receipt-4", ProductType.CONSUMABLE)));

		// Both receipts are reported and kept, but only the entitled crown gets an Item marked
		// owned; the consumable elixir gets no Item entry.
		assertEquals("GLThread: onPurchasesRestoredResult [true, [crown, elixir], [receipt-3, receipt-4], [player-1, player-1]]", nextSignal());
		assertTrue(MCInAppPurchases.getItem("Amazon", "crown").owned);
		assertNull(MCInAppPurchases.getItem("Amazon", "elixir"));
		assertEquals("receipt-3", settings.getString("crown_RECEIPT_ID", ""));
		assertEquals("receipt-4", settings.getString("elixir_RECEIPT_ID", ""));
	}

	@Test
	public void purchaseUpdatesAskForMorePagesAndSignalFailure() throws Exception
	{
		wrapper.requestPendingPurchases();
		ShadowLog.clear();

		// A page with hasMore set is expected to log "has more" and still signal success with
		// empty arrays; a FAILED response below signals false with null arrays.
		wrapper.onPurchaseUpdatesResponse(updatesResponse(PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, true));
		assertTrue(logged("AmazonInAppPurchase", "has more"));
		assertEquals("GLThread: onPurchasesRestoredResult [true, [], [], []]", nextSignal());

		wrapper.onPurchaseUpdatesResponse(updatesResponse(PurchaseUpdatesResponse.RequestStatus.FAILED, false));
		assertEquals("GLThread: onPurchasesRestoredResult [false, null, null, null]", nextSignal());
	}
}
