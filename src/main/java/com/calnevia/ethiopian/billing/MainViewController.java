/*
 * Stores the app store's answer about the keyboard's purchase, and the time of asking, in the
 * private preference file named by SHARED_PREFERENCE_FILE_KEY.
 */
package com.calnevia.ethiopian.billing;

import android.content.Context;

/**
 * Asks the app store for the keyboard's purchase and stores what it answers in the preference
 * file that the keyboard checks each time it shows.
 */
public class MainViewController
{
    public static final String SHARED_PREFERENCE_FILE_KEY = "com.calnevia.ethiopian.PREFERENCES";

    private final Context context;

    public MainViewController(Context context) {
        this.context = context;
    }

    /**
     * Stores purchase_time (0 for no purchase) and updated_time (now), and returns purchase_time.
     */
    public long refreshPurchase() {
        long purchaseTime = AppStore.queryPurchaseTime();
        // Both keys go in one edit, and apply() updates the in-memory preferences at once while
        // writing to disk later, so readers in this process see the new pair as soon as this
        // returns.
        context.getSharedPreferences(SHARED_PREFERENCE_FILE_KEY, Context.MODE_PRIVATE).edit()
                .putLong("purchase_time", purchaseTime)
                .putLong("updated_time", System.currentTimeMillis())
                .apply();
        return purchaseTime;
    }
}
