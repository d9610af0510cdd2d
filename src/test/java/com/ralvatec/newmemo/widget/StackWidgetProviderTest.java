/*
 * Checks the stack widget end to end: StackWidgetProvider builds the view from widget_layout, and
 * StackWidgetService's factory supplies one item per non-secure note. A tap on an item must open
 * CreateUpdateNoteActivity with the note id, and a tap on the empty view must broadcast to the
 * provider and open MainActivity. With fingerprint lock on and biometrics available, only the
 * locked view is built, and pausing MainActivity must broadcast UPDATE to the provider.
 */
package com.ralvatec.newmemo.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.hardware.biometrics.BiometricManager;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.StackView;
import android.widget.TextView;

import com.ralvatec.newmemo.R;
import com.ralvatec.newmemo.activity.CreateUpdateNoteActivity;
import com.ralvatec.newmemo.activity.MainActivity;
import com.ralvatec.newmemo.activity.Screens;
import com.ralvatec.newmemo.model.Memo;
import com.ralvatec.newmemo.util.AppPreferenceManager;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class StackWidgetProviderTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));

    @Test
    public void widgetListsNonSecureNotesAndTapsOpenThemOrTheApp() throws Exception {
        Memo shown = Screens.note("Buy milk", 1L);
        // Same second argument as the shown note, so only its secure flag keeps it off the widget.
        Screens.note("PIN 1234", 1L, false, false, true);
        View widget = widgets.getViewFor(widgets.createWidget(StackWidgetProvider.class, R.layout.widget_layout));
        assertMainActivityOpensOnClick(widget.findViewById(R.id.empty_view));

        // Gets the factory as a widget host would, then calls onCreate and onDataSetChanged before
        // the count and item are read.
        RemoteViewsService.RemoteViewsFactory factory = Robolectric.setupService(StackWidgetService.class)
                .onGetViewFactory(new Intent(app, StackWidgetService.class));
        factory.onCreate();
        factory.onDataSetChanged();
        // One item, not two, because the secure note is left out.
        assertEquals(1, factory.getCount());
        RemoteViews item = factory.getViewAt(0);
        // As the launcher's collection adapter does: mark the item as a collection child and show it in the stack.
        ReflectionHelpers.callInstanceMethod(item, "addFlags", ReflectionHelpers.ClassParameter.from(int.class, 2));
        StackView stack = widget.findViewById(R.id.stack_view);
        // apply inflates the item with the stack only as layout parent, without attaching it, so
        // the next line sets mParent by hand to make the item a child of the stack when clicked.
        View itemView = item.apply(app, stack);
        ReflectionHelpers.setField(itemView, "mParent", stack);
        assertEquals("Buy milk", ((TextView) itemView).getText().toString());
        // Clicks position 0 with id 0; idling the main looper then runs the posted work so that
        // the started activity can be read.
        stack.performItemClick(itemView, 0, 0);
        ShadowLooper.idleMainLooper();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(CreateUpdateNoteActivity.class.getName(), opened.getComponent().getClassName());
        // The note id must arrive as the long extra DATA; the default 0 would fail against the
        // real id.
        assertEquals((long) shown.getId(), opened.getLongExtra("DATA", 0));
    }

    @Test
    public void withAppLockTheWidgetShowsOnlyTheLockedViewThatOpensTheApp() throws Exception {
        Screens.note("Buy milk", 1L);
        ((ShadowBiometricManager) Shadow.extract(app.getSystemService(BiometricManager.class))).setCanAuthenticate(true);
        AppPreferenceManager.setBoolean(app.getString(R.string.use_fingerprint_to_authenticate_key), true);
        View widget = widgets.getViewFor(widgets.createWidget(StackWidgetProvider.class, R.layout.widget_layout));
        // The normal empty view is absent from the locked layout.
        assertEquals(null, widget.findViewById(R.id.empty_view));
        assertMainActivityOpensOnClick(widget.findViewById(R.id.empty_view_fingerprint));
    }

    @Test
    public void leavingAScreenAsksTheWidgetsToReloadTheirNotes() {
        Robolectric.buildActivity(MainActivity.class).setup().pause();
        // Only the latest broadcast is checked, so broadcasts sent earlier during setup do not
        // matter.
        Intent sent = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals(StackWidgetProvider.UPDATE, sent.getAction());
        assertEquals(StackWidgetProvider.class.getName(), sent.getComponent().getClassName());
    }

    /**
     * A click must both leave a broadcast addressed to StackWidgetProvider as the last one sent
     * and start MainActivity.
     */
    private void assertMainActivityOpensOnClick(View view) {
        view.performClick();
        ShadowLooper.idleMainLooper();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals(StackWidgetProvider.class.getName(), sent.get(sent.size() - 1).getComponent().getClassName());
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
