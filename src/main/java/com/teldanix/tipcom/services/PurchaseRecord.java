/*
 * Holds one owned subscription's purchase data, signature and product ID, as filled in by
 * loadPurchases.
 */
package com.teldanix.tipcom.services;

public class PurchaseRecord {
    public String purchaseData;
    public String signature;
    public String productId;
}
