/*
 * Drives the ad bookkeeping kept in preferences. Activities raise the ADS_SHOWN_COUNT counter as
 * they are created. The editor's banner hides while the keyboard is open and stays hidden once a
 * purchase is stored. Both tests start real activities through Robolectric and read the results
 * back through AppPreferenceManager or the banner's visibility.
 */
package com.ralvatec.newmemo;

import static org.junit.Assert.assertEquals;

import android.view.View;

import com.android.billingclient.api.Purchase;
import com.google.gson.Gson;
import com.ralvatec.newmemo.activity.CreateUpdateNoteActivity;
import com.ralvatec.newmemo.activity.MainActivity;
import com.ralvatec.newmemo.activity.SettingsActivity;
import com.ralvatec.newmemo.util.AppPreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityAdsTest {
    private static int count() {
        return AppPreferenceManager.getInteger("ADS_SHOWN_COUNT");
    }

    @Test
    public void collapsibleRequestResetsCountAfterTenLoadsOnListedScreensOnly() {
        // Trace from 10: SettingsActivity raises it to 11, MainActivity raises it to 12 without
        // resetting, and the next SettingsActivity start, already past ten, resets it to 0.
        AppPreferenceManager.setInteger("ADS_SHOWN_COUNT", 10);
        Robolectric.buildActivity(SettingsActivity.class).setup();
        assertEquals(11, count());
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(12, count());
        Robolectric.buildActivity(SettingsActivity.class).setup();
        assertEquals(0, count());
    }

    @Test
    public void editorBannerFollowsKeyboardUntilAPurchaseIsStored() throws Exception {
        CreateUpdateNoteActivity editor = Robolectric.buildActivity(CreateUpdateNoteActivity.class).setup().get();
        View ad = editor.findViewById(R.id.adView);
        // true reports the keyboard as shown, which hides the banner; false shows it again while
        // nothing is purchased.
        editor.adManagementForKeyboard(true);
        assertEquals(View.GONE, ad.getVisibility());
        editor.adManagementForKeyboard(false);
        assertEquals(View.VISIBLE, ad.getVisibility());
        // Both the purchased flag and a stored purchase with purchaseState 0 are written before
        // the banner is expected to stay hidden with the keyboard closed.
        AppPreferenceManager.setBoolean("memo_purchased", true);
        AppPreferenceManager.setString("memo_purchase_details", new Gson().toJson(new Purchase("{\"purchaseState\":0}", "sig")));
        editor.adManagementForKeyboard(false);
        assertEquals(View.GONE, ad.getVisibility());
    }
}
