package com.calnevia.ethiopian.billing;

/**
 * Stand-in for the app store's billing service, which can't be had here. It answers that the
 * keyboard has not been purchased, unless a test's own call gives it a purchase time.
 */
public final class AppStore
{
    private static long purchaseTime;

    private AppStore() {}

    /** For tests only: the time in ms of the purchase the store reports, 0 for none. */
    public static void setPurchaseTimeForTest(long time) {
        purchaseTime = time;
    }

    /** The time in ms of the keyboard's purchase, or 0 when there is none. */
    public static long queryPurchaseTime() {
        return purchaseTime;
    }
}
