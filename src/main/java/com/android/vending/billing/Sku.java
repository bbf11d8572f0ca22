/*
 * Plain data holder for one subscription product: its id and price, the order details filled in
 * after a purchase, and flags that say whether it was paid, cancelled or failed.
 */
package com.android.vending.billing;

/**
 * A subscription product, with the purchase details once bought and how the purchase ended.
 */
public class Sku {
	public String productId;
	public String price;
	public String orderId;
	public String packageName;
	public long purchaseTime;
	public int purchaseState;
	public String developerPayload;
	public String purchaseToken;
	public boolean paid;
	public boolean isCancelled;
	public boolean isFailed;
}
