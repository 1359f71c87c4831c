/*
 * On each creation, asks for the purchase again and shows the result in the settings layout.
 */
package com.calnevia.ethiopian.manager;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.calnevia.ethiopian.R;
import com.calnevia.ethiopian.billing.MainViewController;

/**
 * Refreshes the keyboard's purchase and says whether it is purchased.
 */
public class SettingsActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings);
        // The refresh runs in onCreate, so each time the screen opens the stored purchase_time and
        // updated_time are renewed; a time of 0 or less shows not_purchased.
        long purchaseTime = new MainViewController(this).refreshPurchase();
        ((TextView)findViewById(R.id.purchase_status))
                .setText(purchaseTime > 0 ? R.string.purchased : R.string.not_purchased);
    }
}
