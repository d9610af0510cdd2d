/*
 * Opens SubscriptionActivity for the first time and checks that it offers nothing to buy. The
 * product list has no adapter and is hidden, and both the monthly info and the ad view are gone.
 */
package com.ralvatec.newmemo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.ralvatec.newmemo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SubscriptionActivityTest {
    @Test
    public void oldSubscriptionScreenListsNothingToBuy() {
        // The first visit starts the old billing processor and lists from it.
        SubscriptionActivity screen = Robolectric.buildActivity(SubscriptionActivity.class).setup().get();
        // Idling runs any callbacks posted to the main looper during setup before the views are
        // inspected.
        ShadowLooper.idleMainLooper();
        RecyclerView list = screen.findViewById(R.id.recycler_view);
        // A null adapter means no product list was built at all, not merely an empty one.
        assertNull(list.getAdapter());
        assertEquals(View.GONE, list.getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.sub_info_monthly).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.adView).getVisibility());
    }
}
