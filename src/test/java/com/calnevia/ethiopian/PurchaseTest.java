/*
 * Checks the purchase flow in both directions: SettingsActivity must store what AppStore answers,
 * and showing the keyboard opens SettingsActivity unless the stored purchase was refreshed within
 * a day. The test writes preferences directly to set up each case. Because AppStore keeps its
 * answer in a static field, every test resets it afterwards.
 */
package com.calnevia.ethiopian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.text.InputType;
import android.widget.TextView;

import com.calnevia.ethiopian.billing.AppStore;
import com.calnevia.ethiopian.billing.MainViewController;
import com.calnevia.ethiopian.manager.SettingsActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest
{
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private static final long DAY = 24*60*60*1000L;

    /**
     * Mode 0 is MODE_PRIVATE, and the file name comes from MainViewController, so the test reads
     * and writes the very file the app uses.
     */
    private final SharedPreferences preferences = RuntimeEnvironment.getApplication()
            .getSharedPreferences(MainViewController.SHARED_PREFERENCE_FILE_KEY, 0);

    @After
    public void noPurchase() {
        // AppStore's answer is static and outlives a test, so it goes back to 0 (no purchase)
        // after each one.
        AppStore.setPurchaseTimeForTest(0);
    }

    private Intent showKeyboard() {
        new TypingExample().start(InputType.TYPE_CLASS_TEXT, 0);
        // This is the intent the keyboard started while showing, or null if it started none.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private String openSettings() {
        SettingsActivity activity = Robolectric.setupActivity(SettingsActivity.class);
        return ((TextView)activity.findViewById(R.id.purchase_status)).getText().toString();
    }

    @Test
    public void keyboardOpensSettingsUnlessAPurchaseWasRefreshedWithinADay() {
        Intent intent = showKeyboard();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, intent.getFlags());
        assertTrue(intent.getBooleanExtra("FromKeyboard", false));
        long now = System.currentTimeMillis();
        // Updated one day and one minute ago counts as stale, so settings open again.
        preferences.edit().putLong("purchase_time", now - 3*DAY).putLong("updated_time", now - DAY - 60000).commit();
        assertEquals(SettingsActivity.class.getName(), showKeyboard().getComponent().getClassName());
        // Updated one day less a minute ago counts as fresh, so nothing is started.
        preferences.edit().putLong("updated_time", now - DAY + 60000).commit();
        assertNull(showKeyboard());
    }

    @Test
    public void settingsStoreWhatTheStoreAnswers() {
        // With the store answering 0, opening settings stores purchase_time 0.
        assertEquals("The keyboard is not purchased.", openSettings());
        assertEquals(0, preferences.getLong("purchase_time", -1));
        long purchaseTime = System.currentTimeMillis() - 3*DAY;
        AppStore.setPurchaseTimeForTest(purchaseTime);
        long before = System.currentTimeMillis();
        assertEquals("The keyboard is purchased.", openSettings());
        assertEquals(purchaseTime, preferences.getLong("purchase_time", 0));
        assertTrue(preferences.getLong("updated_time", 0) >= before);
        // The refresh that just ran is fresh, so the keyboard no longer opens settings.
        assertNull(showKeyboard());
    }
}
