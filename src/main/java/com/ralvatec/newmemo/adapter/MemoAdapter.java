/*
 * Binds Memo records into list or grid rows. Each row has a popup menu whose visible actions
 * depend on which screen flag is set. The adapter also handles dragging rows to reorder them and
 * swiping rows to archive or unarchive them, with undo. setInitialList must run before filterList,
 * because it creates the filter over the adapter's list; updateData then keeps that filter pointed
 * at the newest data. Star, archive, secure, duplicate and tag actions are passed to
 * UpdateDBInterface, while deleting and swiping write to the database through SugarRecord
 * directly. In choice mode, selected memos are kept in their own list and drawn with a gray
 * background.
 */
package com.ralvatec.newmemo.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;

import com.ralvatec.newmemo.R;
import com.ralvatec.newmemo.model.Memo;
import com.ralvatec.newmemo.model.MemoAlarm;
import com.ralvatec.newmemo.util.AppPreferenceManager;
import com.ralvatec.newmemo.util.Constant;
import com.ralvatec.newmemo.util.UpdateDBInterface;
import com.ralvatec.newmemo.util.Utils;
import com.google.android.material.snackbar.Snackbar;
import com.orm.SugarRecord;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MemoAdapter extends GenericRecyclerView<Memo> implements ItemTouchHelperAdapter {


    /**
     * The view type values are compared against the SWITCH_VIEW preference. In createView, 0
     * inflates the list row and any other value inflates the grid row.
     */
    private static final int LIST_ITEM = 0;
    private static final int GRID_ITEM = 1;
    /**
     * Screen flags that choose the popup menu variant. Each setFromX method sets one of them and
     * clears the other four.
     */
    boolean fromMain, fromArchive, fromStarred, fromSecure, fromLabel;
    /**
     * Receives the star, archive, secure, duplicate and tag actions chosen from a row's menu.
     */
    private final UpdateDBInterface dbInterface;
    private final Context context;
    /**
     * toggleItemViewType flips only this flag, which starts from the stored view. The layout
     * actually used comes from the preference in getItemViewType.
     */
    boolean isSwitchView = AppPreferenceManager.getInteger("SWITCH_VIEW") == 0;
    /**
     * True when this adapter shows archived memos. This decides which way a swipe moves a memo,
     * and which archive state the reload after a delete queries for.
     */
    private boolean isArchive;

    /**
     * The last swiped memo and its former position, kept for the Snackbar undo. Each swipe
     * replaces them.
     */
    private Memo editedMemo;
    private int editedMemoPos;
    /**
     * While true, bindView grays the background of selected rows.
     */
    private boolean mIsInChoiceMode;
    private List<Memo> mSelectedItems;
    /**
     * Only read for label lists. When true, archived memos are shown as well; otherwise their rows
     * are hidden.
     */
    private boolean showAll;
    boolean remove = false;
    /**
     * Checked on each bind, so a change only affects rows bound after it.
     */
    boolean disableOptionMenu = false;
    /**
     * When true, a delete reloads the secured, non-archived notes instead of the query used for
     * the main or archive screen.
     */
    private boolean isSecure;
    /**
     * This is null when the label-list constructor is used, which is why every call to it is
     * null-checked.
     */
    private MemoCheckLayoutInterface checkLayoutInterface;
    /**
     * Stays null until setInitialList runs.
     */
    private CustomMatchFilterClass filter;
    /**
     * When true, every row uses the list layout whatever the view type, and archived memos are
     * hidden unless showAll is set.
     */
    private boolean isFromLabelList;
    /**
     * The popup most recently opened. The menuForX methods change this popup's items, so they work
     * only after a click has assigned it.
     */
    private PopupMenu popupMenu;
    private boolean hideDeleteButton;
    private Memo removedMemo;
    private int removedMemoPos;
    /**
     * When true and the starred toolbar toggle is on, bindView hides unstarred rows.
     */
    private boolean showOnlyStarred;


    /**
     * Constructor for screens that need to update their layout from the item count.
     * isFromLabelList stays false, so the view type picks the layout.
     */
    public MemoAdapter(Context context, GenericRecyclerView.OnViewHolderClick listener, MemoCheckLayoutInterface checkLayoutInterface, UpdateDBInterface dbInterface) {
        super(context, listener);
        mSelectedItems = new ArrayList<>();
        this.context = context;
        this.checkLayoutInterface = checkLayoutInterface;
        this.dbInterface = dbInterface;
    }

    /**
     * Constructor for label lists. No layout callback is given, so checkLayoutInterface stays
     * null.
     */
    public MemoAdapter(Context context, GenericRecyclerView.OnViewHolderClick listener, boolean isFromLabelList, UpdateDBInterface dbInterface) {
        super(context, listener);
        mSelectedItems = new ArrayList<>();
        this.context = context;
        this.isFromLabelList = isFromLabelList;
        this.dbInterface = dbInterface;
    }

    public void removeIfNotStarred() {
        remove = true;
    }

    public void disableOptionMenu() {
        disableOptionMenu = true;
    }

    @Override
    protected View createView(Context context, ViewGroup viewGroup, int typeId) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view;

        // Label lists ignore typeId and always use the list layout.
        if (isFromLabelList) {
            view = inflater.inflate(R.layout.memo_item, viewGroup, false);
        } else {
            switch (typeId) {
                case LIST_ITEM:
                    view = inflater.inflate(R.layout.memo_item, viewGroup, false);
                    break;
                case GRID_ITEM:
                default:
                    view = inflater.inflate(R.layout.memo_item_grid, viewGroup, false);
                    break;
            }
        }
        return view;
    }

    @Override
    protected void bindView(final Memo memo, ViewHolder holder) {
        if (memo != null) {
            TextView text = (TextView) holder.getView(R.id.memotext);
            text.setText(memo.getMemoText());

            TextView date = (TextView) holder.getView(R.id.date);
            date.setText(memo.getDate());

            TextView time = (TextView) holder.getView(R.id.time);
            time.setText(memo.getTime());

            TextView title = (TextView) holder.getView(R.id.memoTitle);
            // A null or empty title hides the title view, and its text is set to an empty string
            // so a recycled row shows no old title.
            title.setVisibility(TextUtils.isEmpty(memo.getMemoTitle()) ? View.GONE : View.VISIBLE);
            title.setText(TextUtils.isEmpty(memo.getMemoTitle()) ? "" : memo.getMemoTitle());

            holder.getView(R.id.memo_item_parent_layout).setBackgroundColor(Utils.getColor(context, memo.getColor()));

            ImageView star = (ImageView) holder.getView(R.id.star);
            star.setVisibility(memo.isStarred() ? View.VISIBLE : View.GONE);

            final ImageView options = (ImageView) holder.getView(R.id.options);

            // Tinting with white leaves the icons' colours unchanged under MULTIPLY, while black
            // darkens them. The text colour follows the same mode.
            if (Utils.isDarkMode(context)) {
                star.setColorFilter(ContextCompat.getColor(context, android.R.color.white), android.graphics.PorterDuff.Mode.MULTIPLY);
                options.setColorFilter(ContextCompat.getColor(context, android.R.color.white), android.graphics.PorterDuff.Mode.MULTIPLY);

                text.setTextColor(ContextCompat.getColor(context, android.R.color.white));
                date.setTextColor(ContextCompat.getColor(context, android.R.color.white));
                time.setTextColor(ContextCompat.getColor(context, android.R.color.white));
                title.setTextColor(ContextCompat.getColor(context, android.R.color.white));
            } else {
                star.setColorFilter(ContextCompat.getColor(context, android.R.color.black), android.graphics.PorterDuff.Mode.MULTIPLY);

                text.setTextColor(ContextCompat.getColor(context, android.R.color.black));
                date.setTextColor(ContextCompat.getColor(context, android.R.color.black));
                time.setTextColor(ContextCompat.getColor(context, android.R.color.black));
                title.setTextColor(ContextCompat.getColor(context, android.R.color.black));
            }

            if (disableOptionMenu) {
                options.setVisibility(View.GONE);
            } else {
                options.setVisibility(View.VISIBLE);
                // Every click builds a fresh popup from the menu resource, so items hidden for one
                // row never carry over to another.
                options.setOnClickListener(view -> {

                    PopupMenu popup = new PopupMenu(MemoAdapter.this.context, options);
                    //Inflating the Popup using xml file
                    popup.inflate(R.menu.memo_item_menu);

                    // This must be stored before the menuForX calls below, because those methods
                    // read the field rather than the local popup.
                    popupMenu = popup;

                    // The first flag that is true wins. If no flag is set, every item stays
                    // visible except those changed below.
                    if (fromMain) {
                        menuForMain();
                    } else if (fromArchive) {
                        menuForArchive();
                    } else if (fromSecure) {
                        menuForSecure();
                    } else if (fromStarred) {
                        menuForStar();
                    } else if (fromLabel) {
                        menuForLabel();
                    }

                    // Only one of star and unstar is shown, matching the memo's current state. The
                    // label screen skips this because menuForLabel already hid both.
                    if (!fromLabel) {
                        popup.getMenu().findItem(R.id.action_memo_star).setVisible(!memo.isStarred());
                        popup.getMenu().findItem(R.id.action_remove_memo_star).setVisible(memo.isStarred());
                    }

                    popup.getMenu().findItem(R.id.action_memo_delete).setVisible(!hideDeleteButton);

                    popup.setOnMenuItemClickListener(item -> {

                        switch (item.getItemId()) {
                            case R.id.action_memo_delete:
                                DialogInterface.OnClickListener listener = (dialog, which) -> {
                                    // The same listener serves both buttons, and only the
                                    // positive one deletes.
                                    if (which == DialogInterface.BUTTON_POSITIVE) {

                                        // The memo is deleted first, then every MemoAlarm row
                                        // whose MEMO_ID equals this memo's id.
                                        SugarRecord.delete(memo);

                                        String memoId = String.valueOf(memo.getId());
                                        SugarRecord.deleteAll(MemoAlarm.class, "MEMO_ID = " + memoId);

                                        // When the preference is on, rows are sorted by ID
                                        // ascending, which is creation order; otherwise by
                                        // UPDATE_TIME descending. This order is used only by the
                                        // non-secure reload below.
                                        String arrangeBy = AppPreferenceManager.getBoolean("SORT_BY_CREATION_DATE") ? "ID ASC" : "UPDATE_TIME DESC";

                                        // Reloads the secure list or the non-secure list for the
                                        // current archive state; the starred and tag lists drop
                                        // just the deleted memo. Without this the deleted memo
                                        // would stay on screen.
                                        if(isSecure) updateData(Utils.getSecuredNonArchivedNotes());
                                        else if (fromStarred || fromLabel) deleteItem(memo);
                                        else
                                            updateData(SugarRecord.find(Memo.class, "IS_ARCHIVED = ? AND IS_SECURE = 0 order by " + arrangeBy, new String[]{isArchive ? "1" : "0"}));

                                        // The host is given the new count so it can update its
                                        // layout, for example when the list becomes empty.
                                        if (checkLayoutInterface != null) {
                                            checkLayoutInterface.checkLayout(getItemCount());
                                        }
                                    }
                                };

                                // Both buttons share the same listener, which acts only on the
                                // positive one.
                                new AlertDialog.Builder(context)
                                        .setTitle(context.getString(R.string.dialog_confirm_delete))
                                        .setMessage(context.getString(R.string.dialog_delete_confirm))
                                        .setPositiveButton(context.getString(R.string.delete_note_yes), listener)
                                        .setNegativeButton(context.getString(R.string.delete_note_no), listener)
                                        .show();
                                break;

                            // This and the cases below hand the memo to the host's database
                            // interface. The adapter itself does not reload or rebind rows for
                            // them.
                            case R.id.action_memo_star:
                                dbInterface.star(memo);
                                break;

                            case R.id.action_remove_memo_star:
                                dbInterface.removeStar(memo);
                                break;

                            case R.id.action_move_to_archives:
                                dbInterface.archive(memo);
                                break;

                            case R.id.action_remove_from_archives:
                                dbInterface.removeArchive(memo);
                                break;

                            case R.id.action_move_to_secure_notes:
                                dbInterface.secure(memo);
                                break;

                            case R.id.action_remove_from_secure_notes:
                                dbInterface.removeSecure(memo);
                                break;

                            case R.id.action_memo_duplicate_note:
                                dbInterface.duplicateMemo(memo);
                                break;

                            case R.id.action_memo_assign_tag:
                                dbInterface.assignTagFromAdapter(memo);
                                break;

                            case R.id.action_memo_share:
                                // Sharing needs no database change, so the adapter handles it
                                // through Utils directly.
                                Utils.shareNotes(memo, context);
                                break;
                        }
                        return false;
                    });

                    //displaying the popup
                    popup.show();
                });
            }

            // Both branches set visibility because rows are recycled; a hidden row reused for
            // another memo would otherwise stay hidden.
            if (isFromLabelList) {
                if (showAll) holder.getView(R.id.memo_item_parent_layout).setVisibility(View.VISIBLE);
                else
                    holder.getView(R.id.memo_item_parent_layout).setVisibility(memo.isArchived() ? View.GONE : View.VISIBLE);
            }

            if(showOnlyStarred){
                // When the starred toolbar toggle is off, every row is shown.
                if(!AppPreferenceManager.isToolBarStarredON()) holder.getView(R.id.memo_item_parent_layout).setVisibility(View.VISIBLE);
                else holder.getView(R.id.memo_item_parent_layout).setVisibility(memo.isStarred() ? View.VISIBLE: View.GONE);
            }

            // This runs after the earlier background call and overrides it. In choice mode a
            // selected memo is drawn gray, and every other row keeps its own colour.
            if (!mIsInChoiceMode) {
                holder.getView(R.id.memo_item_parent_layout).setBackgroundColor(Utils.getColor(context, memo.getColor()));
            } else {
                holder.getView(R.id.memo_item_parent_layout).setBackgroundColor(isSelected(memo) ?
                        context.getResources().getColor(android.R.color.darker_gray) : Utils.getColor(context, memo.getColor()));
            }
        }
    }

    /**
     * On the main list, the two "remove from" actions are hidden; moving to archive or secure
     * stays available.
     */
    public void menuForMain() {
        popupMenu.getMenu().findItem(R.id.action_remove_from_archives).setVisible(false);
        popupMenu.getMenu().findItem(R.id.action_remove_from_secure_notes).setVisible(false);
    }

    /**
     * In the archive, the move to archive is hidden; unarchiving stays available.
     */
    public void menuForArchive() {
        popupMenu.getMenu().findItem(R.id.action_move_to_archives).setVisible(false);
        popupMenu.getMenu().findItem(R.id.action_remove_from_secure_notes).setVisible(false);
    }

    /**
     * The starred screen offers no archive or secure moves in either direction.
     */
    public void menuForStar() {
        popupMenu.getMenu().findItem(R.id.action_remove_from_archives).setVisible(false);
        popupMenu.getMenu().findItem(R.id.action_remove_from_secure_notes).setVisible(false);
        popupMenu.getMenu().findItem(R.id.action_move_to_archives).setVisible(false);
        popupMenu.getMenu().findItem(R.id.action_move_to_secure_notes).setVisible(false);
    }

    /**
     * In secure notes, moving into secure is hidden, and so is removing from the archive.
     */
    public void menuForSecure() {
        popupMenu.getMenu().findItem(R.id.action_remove_from_archives).setVisible(false);
        popupMenu.getMenu().findItem(R.id.action_move_to_secure_notes).setVisible(false);
    }

    /**
     * Label lists keep only delete and share, together with any items this method does not touch.
     */
    public void menuForLabel() {
        popupMenu.getMenu().findItem(R.id.action_remove_from_archives).setVisible(false);
        popupMenu.getMenu().findItem(R.id.action_remove_from_secure_notes).setVisible(false);
        popupMenu.getMenu().findItem(R.id.action_move_to_archives).setVisible(false);
        popupMenu.getMenu().findItem(R.id.action_move_to_secure_notes).setVisible(false);
        popupMenu.getMenu().findItem(R.id.action_memo_assign_tag).setVisible(false);
        popupMenu.getMenu().findItem(R.id.action_memo_star).setVisible(false);
        popupMenu.getMenu().findItem(R.id.action_remove_memo_star).setVisible(false);
        popupMenu.getMenu().findItem(R.id.action_memo_duplicate_note).setVisible(false);
    }

    /**
     * The item is moved by swapping neighbours, so everything in between shifts by one. For
     * example, moving from 1 to 3 swaps (1,2) and then (2,3): the memo from 1 ends at 3, and the
     * memos that were at 2 and 3 move to 1 and 2. Only the in-memory order changes. Returning true
     * accepts the move.
     */
    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {

        if (fromPosition < toPosition) {

            for (int i = fromPosition; i < toPosition; i++) {
                Collections.swap(getList(), i, i + 1);
            }
        } else {
            for (int i = fromPosition; i > toPosition; i--) {
                Collections.swap(getList(), i, i - 1);
            }
        }
        notifyItemMoved(fromPosition, toPosition);
        return true;
    }

    /**
     * The filter is built over what getList() returns after setList, so searches run over this
     * list until updateData replaces it.
     */
    public void setInitialList(List<Memo> memoList) {
        setList(memoList);
        filter = new CustomMatchFilterClass(getList(), this);
    }

    public void archive(boolean flag) {
        isArchive = flag;
    }

    public void secure(boolean flag){
        isSecure = flag;
    }

    /**
     * updateMemoCustomList first clears the filter's current list and then points the filter at
     * memoList, so later searches use the new data. After that the adapter's own list is cleared
     * and refilled.
     */
    public void updateData(List<Memo> memoList) {
        if (filter != null && memoList != null) filter.updateMemoCustomList(memoList);

        clearList();
        refreshList(memoList);
    }

    public void updateDataWithoutClearing(List<Memo> memoList) {
        refreshList(memoList);
    }

    /**
     * Android's Filter runs performFiltering off the main thread and publishResults on it, and
     * publishResults calls updateFilteredList. The filter is null until setInitialList has been
     * called.
     */
    public void filterList(String s) {
        filter.filter(s);
    }

    /**
     * Receives only the memos whose text or title contains the search string, ignoring letter
     * case.
     */
    public void updateFilteredList(List<Memo> memoFilteredCustomFilterList) {
        refreshList(memoFilteredCustomFilterList);
    }

    /**
     * A swipe flips the memo's archive state to the opposite of this screen's. On the main list
     * (isArchive false) the memo becomes archived; on the archive screen it is unarchived. The
     * change is saved before the row is removed.
     */
    @Override
    public void onItemDismiss(View parentLayout, int position) {

        Memo memo = getList().get(position);

        // The memo is dropped from the selection so a removed row cannot stay selected.
        mSelectedItems.remove(memo);
        memo.setArchived(!isArchive);
        SugarRecord.save(memo);

        // The list must shrink before notifyItemRemoved, so the item count matches what
        // RecyclerView expects after the removal.
        getList().remove(position);

        if (checkLayoutInterface != null) {
            checkLayoutInterface.checkLayout(getItemCount());
        }

        notifyItemRemoved(position);

        editedMemo = memo;
        editedMemoPos = position;

        // Unarchiving raises the shared refresh flag. Archiving from the main list does not.
        if(isArchive) Constant.IS_REFRESH_REQUIRED = true;

        Snackbar snackbar = Snackbar.make(parentLayout, isArchive ? context.getString(R.string.snackbar_notify_unarchive) : context.getString(R.string.snackbar_notify_archive), Snackbar.LENGTH_LONG)
                .setAction(context.getString(R.string.note_undo), view -> {
                    // Undo puts back this screen's archive state, saves it, and reinserts the memo
                    // at the position it was swiped from.
                    editedMemo.setArchived(isArchive);
                    SugarRecord.save(editedMemo);

                    getList().add(editedMemoPos, editedMemo);

                    if (checkLayoutInterface != null) {
                        checkLayoutInterface.checkLayout(getItemCount());
                    }

                    notifyItemInserted(editedMemoPos);
                });

        snackbar.show();
    }

    /**
     * Calls notifyDataSetChanged because every label-list row reads showAll when it is bound.
     */
    public void switchUpdate(boolean showAllNotes) {
        showAll = showAllNotes;
        notifyDataSetChanged();
    }


    /**
     * Matching uses Memo.equals, which is called on a fresh copy of the selection.
     */
    public boolean isSelected(Memo memo) {
        return getSelectedItems().contains(memo);
    }

    /**
     * Starts with an empty selection and rebinds every row so the choice-mode backgrounds show.
     */
    public void beginChoiceMode() {
        mSelectedItems = new ArrayList<>();
        mIsInChoiceMode = true;
        notifyDataSetChanged();
    }

    /**
     * Selects the memo if it was not selected and deselects it if it was. Rebinding the row at
     * that position updates its background.
     */
    public void switchSelectedState(Memo memo, int position) {
        if (mSelectedItems.contains(memo)) {
            mSelectedItems.remove(memo);
        } else {
            mSelectedItems.add(memo);
        }
        notifyItemChanged(position);
    }

    /**
     * Clears the selection, leaves choice mode, and rebinds every row so the normal colours come
     * back.
     */
    public void clearSelectedState() {
        mSelectedItems.clear();
        setIsInChoiceMode(false);
        notifyDataSetChanged();
    }

    public int getSelectedItemCount() {
        return mSelectedItems.size();
    }

    /**
     * Returns a copy, so changes the caller makes do not affect the adapter's selection.
     */
    public List<Memo> getSelectedItems() {
        return new ArrayList<>(mSelectedItems);
    }

    public void setIsInChoiceMode(boolean b) {
        mIsInChoiceMode = b;
    }

    public boolean getIsInChoiceMode() {
        return mIsInChoiceMode;
    }

    /**
     * Every position returns the same type, read from SWITCH_VIEW on each call. When the
     * preference changes, rows that are bound again get the matching layout.
     */
    @Override
    public int getItemViewType(int position) {
        return AppPreferenceManager.getInteger("SWITCH_VIEW");
    }

    /**
     * Flips only isSwitchView and returns the new value. The preference and the layout are not
     * changed here.
     */
    public boolean toggleItemViewType() {
        isSwitchView ^= true;
        return isSwitchView;
    }

    /**
     * Marks the main list. Its popup hides the actions that take a memo out of the archive or out
     * of secure notes.
     */
    public void setFromMain() {
        fromMain = true;
        fromArchive = false;
        fromStarred = false;
        fromSecure = false;
        fromLabel = false;
    }

    /**
     * Marks the archive screen. Swiping there still depends on the separate isArchive flag set
     * through archive().
     */
    public void setFromArchive() {
        fromMain = false;
        fromArchive = true;
        fromStarred = false;
        fromSecure = false;
        fromLabel = false;
    }

    /**
     * Marks the starred screen. A delete there removes only that row instead of reloading from the
     * database.
     */
    public void setFromStarred() {
        fromMain = false;
        fromArchive = false;
        fromStarred = true;
        fromSecure = false;
        fromLabel = false;
    }

    /**
     * Marks the secure screen. A delete still reloads the secure list only when isSecure is also
     * set through secure().
     */
    public void setFromSecure() {
        fromMain = false;
        fromArchive = false;
        fromStarred = false;
        fromSecure = true;
        fromLabel = false;
    }

    /**
     * Marks a tag's memo list. Like the starred screen, a delete there removes only the deleted
     * row.
     */
    public void setFromLabel() {
        fromMain = false;
        fromArchive = false;
        fromStarred = false;
        fromSecure = false;
        fromLabel = true;
    }
}
