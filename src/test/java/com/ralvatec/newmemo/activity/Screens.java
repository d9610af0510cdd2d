/*
 * Helpers shared by the activity tests. They write notes, tags and tag links through SugarRecord,
 * start activities, and imitate taps on toolbars, row menus, dialogs and list rows. After each
 * step they idle Robolectric's main looper, so work posted by the step has run before the caller
 * checks anything.
 */
package com.ralvatec.newmemo.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.hardware.biometrics.BiometricManager;
import android.view.View;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.ralvatec.newmemo.R;
import com.ralvatec.newmemo.adapter.MemoAdapter;
import com.ralvatec.newmemo.model.Memo;
import com.ralvatec.newmemo.model.MemoTagJoin;
import com.ralvatec.newmemo.model.Tag;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Notes and tags in the database, and a user's taps on the list screens. */
public class Screens {
    /** flags: archived, starred, secure. */
    public static Memo note(String text, long updateTime, boolean... flags) {
        // Flags not given default to false, so note("a", 1L) is active, unstarred and not secure;
        // date and time are the same for every note.
        Memo memo = new Memo();
        memo.setMemoText(text);
        memo.setDate("1 Jan 2024");
        memo.setTime("10:00 am");
        memo.setUpdateTime(updateTime);
        memo.setArchived(flags.length > 0 && flags[0]);
        memo.setStarred(flags.length > 1 && flags[1]);
        memo.setSecure(flags.length > 2 && flags[2]);
        memo.save();
        return memo;
    }

    public static Tag tag(String name) {
        Tag tag = new Tag();
        tag.setTagName(name);
        tag.save();
        return tag;
    }

    public static void join(Memo memo, Tag tag) {
        MemoTagJoin join = new MemoTagJoin();
        join.setMemoId(memo.getId());
        join.setTagId(tag.getId());
        join.save();
    }

    public static <T extends Activity> T start(Class<T> type) {
        // setup() brings the activity to resumed; idling then runs whatever it posted on the way.
        T activity = Robolectric.buildActivity(type).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    public static RecyclerView list(Activity activity) {
        return activity.findViewById(R.id.recycler_view);
    }

    public static List<String> texts(List<Memo> memos) {
        List<String> texts = new ArrayList<>();
        for (Memo memo : memos) texts.add(memo.getMemoText());
        return texts;
    }

    /**
     * Reads the adapter's data rather than the views, so rows that are not laid out count too; a
     * MemoAdapter must already be set.
     */
    public static List<String> texts(Activity activity) {
        return texts(((MemoAdapter) list(activity).getAdapter()).getList());
    }

    public static View row(RecyclerView list, int position) {
        // Robolectric gives the list no size, so it is measured and laid out at 2000 by 2000
        // pixels; only positions that fit in that area have a view holder.
        int size = View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY);
        list.measure(size, size);
        list.layout(0, 0, 2000, 2000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Dispatches the item through the toolbar's menu as if it were tapped.
     */
    public static void toolbar(Activity activity, int id) {
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        ShadowLooper.idleMainLooper();
    }

    public static void rowMenu(Activity activity, int position, int id) {
        row(list(activity), position).findViewById(R.id.options).performClick();
        // The adapter keeps the popup built for the options click in its "popupMenu" field, read
        // by reflection, and the item is then performed on its menu.
        PopupMenu popup = ReflectionHelpers.getField(list(activity).getAdapter(), "popupMenu");
        ((MenuBuilder) popup.getMenu()).performItemAction(popup.getMenu().findItem(id), 0);
        ShadowLooper.idleMainLooper();
    }

    public static void select(Activity activity, int... positions) {
        // A long press starts selection mode; later taps add rows to it.
        row(list(activity), positions[0]).performLongClick();
        for (int i = 1; i < positions.length; i++) row(list(activity), positions[i]).performClick();
    }

    /** Taps list item {@code item} of the newest dialog, or with item < 0 its positive button. */
    public static void dialog(int item) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A MaterialDialog always gets its positive button, whatever item is passed.
        if (dialog instanceof MaterialDialog) {
            ((MaterialDialog) dialog).getActionButton(DialogAction.POSITIVE).performClick();
        } else if (dialog instanceof AlertDialog) {
            if (item >= 0) ((AlertDialog) dialog).getListView().performItemClick(null, item, item);
            else ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        } else {
            // Any dialog that is neither kind is taken to be an androidx AlertDialog.
            androidx.appcompat.app.AlertDialog compat = (androidx.appcompat.app.AlertDialog) dialog;
            if (item >= 0) compat.getListView().performItemClick(null, item, item);
            else compat.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }
        ShadowLooper.idleMainLooper();
    }

    /** Lets the search filter's own thread finish: runs the main looper until done holds (5 s at most). */
    public static void until(BooleanSupplier done) throws InterruptedException {
        // 250 rounds of 20 ms make the 5 s limit; if done never holds, it returns quietly and the
        // caller's assertion fails.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
    }

    /**
     * Sets whether the shadowed BiometricManager reports that authentication is possible.
     */
    public static void biometrics(boolean available) {
        ((ShadowBiometricManager) Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(BiometricManager.class))).setCanAuthenticate(available);
    }
}
