/*
 * Single callback telling a caller whether a purchase attempt succeeded.
 */
package com.melnetor.whatswidget.license;

public interface PurchaseCallback {
  void onPurchaseResult(boolean success);
}
