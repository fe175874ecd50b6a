package com.velsavio.inapppurchases;

import java.util.List;

// A store that sells the game's in-app items
public interface ProviderWrapper
{
	void register(List<String> skus);

	void requestPurchase(String productId, boolean managed);

	void finishPurchase(String productId);

	void restorePurchases();

	void requestPendingPurchases();
}
