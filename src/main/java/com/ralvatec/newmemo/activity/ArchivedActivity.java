/*
 * Shows the archived memos in a list or a two-column grid and lets the user open, search, filter
 * by tag, sort and act on them. The memos are loaded with Utils.getArchiveNotes into memoList and
 * handed to MemoAdapter. Each change that writes to the database goes through refreshLayout, which
 * reloads that list, switches to the empty-state view through checkLayout when nothing is left,
 * and raises Constant.IS_REFRESH_REQUIRED. A long press starts choice mode, and showToolBarIcons
 * swaps the toolbar between browsing actions and bulk actions on the selected memos. The menu
 * field is set only in onPrepareOptionsMenu, so every toolbar swap depends on that having run
 * first.
 */
package com.ralvatec.newmemo.activity;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.ralvatec.newmemo.R;
import com.ralvatec.newmemo.adapter.GenericRecyclerView;
import com.ralvatec.newmemo.adapter.MemoAdapter;
import com.ralvatec.newmemo.adapter.MemoCheckLayoutInterface;
import com.ralvatec.newmemo.adapter.SimpleItemTouchHelperCallback;
import com.ralvatec.newmemo.model.Memo;
import com.ralvatec.newmemo.model.MemoTagJoin;
import com.ralvatec.newmemo.model.Tag;
import com.ralvatec.newmemo.util.AppPreferenceManager;
import com.ralvatec.newmemo.util.Constant;
import com.ralvatec.newmemo.util.DialogUtil;
import com.ralvatec.newmemo.util.UpdateDBInterface;
import com.ralvatec.newmemo.util.Utils;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.snackbar.Snackbar;
import com.orm.SugarRecord;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class ArchivedActivity extends BaseActivity implements GenericRecyclerView.OnViewHolderClick, MemoCheckLayoutInterface, UpdateDBInterface {

    private RecyclerView recyclerView;
    private LinearLayout nomemolayout;

    private MemoAdapter adapter;

    /**
     * Holds the memos currently behind the adapter; sorting reorders it in place and then only
     * calls notifyDataSetChanged, while reloads and the tag filter replace or rebuild it.
     */
    private List<Memo> memoList;

    /**
     * Stored in onPrepareOptionsMenu and read by showToolBarIcons and onMenuOpened, which would
     * fail on null if they ran before the options menu was prepared.
     */
    private Menu menu;

    /**
     * The tags from the last non-empty filter, passed to the filter dialog each time it opens;
     * choosing no tags reloads the full list but leaves this list as it was.
     */
    private List<Tag> tagSelectedList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_bar_home);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setTitle(getString(R.string.screen_archive));
        }
        recyclerView = findViewById(R.id.recycler_view);
        nomemolayout = findViewById(R.id.nomemolayout);
        // The archive screen hides its create button, and onCreateOptionsMenu hides the create
        // action as well.
        findViewById(R.id.create).setVisibility(View.GONE);
        memoList = Utils.getArchiveNotes();
        // The adapter is put into archive mode and given the list before checkLayout picks between
        // the list and the empty-state view from that list's size.
        adapter = new MemoAdapter(this, this, this, this);
        adapter.setFromArchive();
        adapter.setInitialList(memoList);
        adapter.archive(true);
        checkLayout(memoList.size());
        // A SWITCH_VIEW of 0 means a single-column list; any other value gives a two-column
        // staggered grid.
        if (AppPreferenceManager.getInteger("SWITCH_VIEW") == 0) {
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
        } else {
            recyclerView.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));
        }
        recyclerView.setAdapter(adapter);
        // Swipe and drag gestures on rows are handled by this callback, which gets the root
        // content view and the adapter.
        SimpleItemTouchHelperCallback callback = new SimpleItemTouchHelperCallback(findViewById(android.R.id.content), adapter);

        ItemTouchHelper touchHelper = new ItemTouchHelper(callback);
        touchHelper.attachToRecyclerView(recyclerView);
        // Hands the ad container to the shared ad logic in BaseActivity.
        adManagement(findViewById(R.id.adView));
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag is shared by all screens and refreshLayout raises it after any change. It is
        // left raised, so the main list, which clears it, reloads too.
        if (Constant.IS_REFRESH_REQUIRED) {
            memoList = Utils.getArchiveNotes();
            adapter.updateData(memoList);
            checkLayout(memoList.size());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu, menu);
        menu.findItem(R.id.action_create).setVisible(false);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        EditText searchEditText = searchView.findViewById(R.id.search_src_text);
        // Set the search cursor drawable through the hidden TextView field
        try {
            Field mCursorDrawableRes = TextView.class.getDeclaredField("mCursorDrawableRes");
            mCursorDrawableRes.setAccessible(true);
            mCursorDrawableRes.set(searchEditText, R.drawable.cursor);
        } catch (Exception e) {
        }

        // Lifts SearchView's default width limit so that the expanded search field can use the
        // whole toolbar.
        searchView.setMaxWidth(Integer.MAX_VALUE);
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setQueryHint(getString(R.string.search_memo));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning true marks the submit as handled, so SearchView does not launch a
                // search intent; the list is already filtered on each keystroke.
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Each text change, including clearing the field, refilters the adapter with the
                // new text.
                adapter.filterList(newText);
                return false;
            }
        });
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Bulk actions work on adapter.getSelectedItems, then clear the selection, restore the
        // normal toolbar and reload through refreshLayout, so no selection is left pointing at
        // memos that were moved or deleted.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.action_clear:
                adapter.clearSelectedState();
                showToolBarIcons(true);
                return true;
            case R.id.action_delete:
                // The title is filled with the selected count, so with 3 memos selected
                // delete_multiple receives "3"; nothing is deleted until the positive button is
                // pressed.
                new MaterialDialog.Builder(this)
                        .limitIconToDefaultSize()
                        .titleColor(ContextCompat.getColor(this, Utils.colorMode(this)))
                        .contentColor(ContextCompat.getColor(this, Utils.colorMode(this)))
                        .content(getString(R.string.delete_multiple_content))
                        .title(getString(R.string.delete_multiple, String.valueOf(adapter.getSelectedItemCount())))
                        .positiveText(getString(R.string.delete_note_yes))
                        .negativeText(getString(R.string.delete_note_no))
                        .onNegative((dialog, which) -> dialog.dismiss()).onPositive((dialog, which) -> {
                    // Deletes all selected memos in one SugarRecord transaction before the
                    // selection is cleared.
                    SugarRecord.deleteInTx(adapter.getSelectedItems());
                    adapter.clearSelectedState();
                    showToolBarIcons(true);
                    refreshLayout();
                }).show();
                return true;
            case R.id.action_share:
                Utils.shareNotes(adapter, this);
                return true;
            case R.id.action_filter:
                new DialogUtil() {
                    @Override
                    public void okPressed(List<Tag> tagList) {
                        // A non-empty choice filters the list by those tags; an empty choice
                        // removes the filter by reloading every archived memo.
                        if (tagList.size() > 0) {
                            showFilteredList(tagList);
                        } else {
                            memoList = Utils.getArchiveNotes();
                            adapter.updateData(memoList);
                        }
                    }

                    @Override
                    public void cancelPressed() {
                    }

                    @Override
                    public void addLabel() {
                    }
                }.showTagListDialog(this, tagSelectedList, getString(R.string.dialog_filter_by_tag), new MemoImpl(), false);
                return true;
            case R.id.action_sort:
                // Option 0 sorts by id in ascending order and stores SORT_BY_CREATION_DATE as
                // true; option 1 sorts by update time with the newest first and stores false.
                new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.dialog_sort))
                        .setItems(R.array.sort_memo, (di, which) -> new AsyncTask<Void, Void, Void>() {

                            @Override
                            protected void onPreExecute() {
                                if (which == 0) {
                                    // Ids are compared as Long values, so id 3 comes before id 10.
                                    Collections.sort(memoList, (memo1, memo2) -> memo1.getId().compareTo(memo2.getId()));
                                    AppPreferenceManager.setBoolean("SORT_BY_CREATION_DATE", true);
                                    Snackbar.make(findViewById(android.R.id.content), getString(R.string.snackbar_sort_date), Snackbar.LENGTH_LONG).show();
                                } else if (which == 1) {
                                    // Comparing memo2 to memo1 reverses the natural order, so the
                                    // most recently updated memo comes first.
                                    Collections.sort(memoList, (memo1, memo2) -> memo2.getUpdateTime().compareTo(memo1.getUpdateTime()));
                                    Snackbar.make(findViewById(android.R.id.content), getString(R.string.snackbar_sort_last_time), Snackbar.LENGTH_LONG).show();
                                    AppPreferenceManager.setBoolean("SORT_BY_CREATION_DATE", false);
                                }
                            }

                            @Override
                            protected Void doInBackground(Void... voids) {
                                return null;
                            }

                            @Override
                            protected void onPostExecute(Void aVoid) {
                                // The adapter is redrawn on the main thread after the sort in
                                // onPreExecute.
                                adapter.notifyDataSetChanged();
                            }
                        }.execute()).show();
                return true;
            case R.id.action_tag:
                Utils.showAssignTagDialog(this, adapter);
                return true;
            case R.id.action_duplicate:
                // Each selected memo is copied through Utils.duplicateMemo, and refreshLayout then
                // reloads the list from the database.
                for (Memo memo : adapter.getSelectedItems()) {
                    Utils.duplicateMemo(memo);
                }
                adapter.clearSelectedState();
                showToolBarIcons(true);
                refreshLayout();
                return true;
            case R.id.action_secure:
                // Securing also clears the archived flag, so these memos leave this screen when
                // the list reloads.
                for (Memo memo : adapter.getSelectedItems()) {
                    memo.setSecure(true);
                    memo.setArchived(false);
                    SugarRecord.save(memo);
                }
                adapter.clearSelectedState();
                showToolBarIcons(true);
                refreshLayout();
                return true;
            case R.id.action_star:
                // Starring leaves the archived flag set, so the memos stay on this screen after
                // the reload.
                for (Memo memo : adapter.getSelectedItems()) {
                    memo.setStarred(true);
                    SugarRecord.save(memo);
                }
                adapter.clearSelectedState();
                showToolBarIcons(true);
                refreshLayout();
                return true;
            case R.id.action_remove_archives:
                // Clearing the archived flag moves the memos out of the archive, and the reload
                // drops them from this list.
                for (Memo memo : adapter.getSelectedItems()) {
                    memo.setArchived(false);
                    SugarRecord.save(memo);
                }
                adapter.clearSelectedState();
                showToolBarIcons(true);
                refreshLayout();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        this.menu = menu;
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * With true, shows the browsing actions, hides the selection actions, takes the adapter out of
     * choice mode and redraws it; with false, only the menu items are swapped and choice mode
     * stays as the caller set it.
     */
    private void showToolBarIcons(boolean isNormalMode) {
        if (isNormalMode) {
            menu.findItem(R.id.action_sort).setVisible(true);
            menu.findItem(R.id.action_filter).setVisible(true);
            menu.findItem(R.id.action_search).setVisible(true);
            menu.findItem(R.id.action_share).setVisible(false);
            menu.findItem(R.id.action_delete).setVisible(false);
            menu.findItem(R.id.action_clear).setVisible(false);
            menu.findItem(R.id.action_remove_archives).setVisible(false);
            menu.findItem(R.id.action_tag).setVisible(false);
            menu.findItem(R.id.action_duplicate).setVisible(false);
            menu.findItem(R.id.action_secure).setVisible(false);
            menu.findItem(R.id.action_star).setVisible(false);
            adapter.setIsInChoiceMode(false);
            adapter.notifyDataSetChanged();
        } else {
            menu.findItem(R.id.action_sort).setVisible(false);
            menu.findItem(R.id.action_filter).setVisible(false);
            menu.findItem(R.id.action_search).setVisible(false);
            menu.findItem(R.id.action_share).setVisible(true);
            menu.findItem(R.id.action_delete).setVisible(true);
            menu.findItem(R.id.action_clear).setVisible(true);
            menu.findItem(R.id.action_remove_archives).setVisible(true);
            menu.findItem(R.id.action_tag).setVisible(true);
            menu.findItem(R.id.action_duplicate).setVisible(true);
            menu.findItem(R.id.action_secure).setVisible(true);
            menu.findItem(R.id.action_star).setVisible(true);
        }
    }

    /**
     * Reloads from the database, replaces memoList and the adapter data, then passes the adapter's
     * item count to checkLayout; a tag filter applied in memory is lost by this reload.
     */
    public void refreshLayout() {
        adapter.updateData(memoList = Utils.getArchiveNotes());
        checkLayout(adapter.getItemCount());
        Constant.IS_REFRESH_REQUIRED = true;
    }

    @Override
    public void onBackPressed() {
        // Back first leaves choice mode when anything is selected; it closes the screen only when
        // no memo is selected.
        if (adapter != null && adapter.getSelectedItems() != null && adapter.getSelectedItemCount() > 0) {
            showToolBarIcons(true);
            adapter.clearSelectedState();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Collects the archived memos that carry any of the chosen tags: for each tag it reads the
     * MemoTagJoin rows, builds an id list and fetches the matching archived memos, then removes
     * duplicates. For memo ids 4 and 9 the list is "( 4, 9 )", and for a single id 4 it is "( 4
     * )".
     */
    private void showFilteredList(List<Tag> tagList) {
        memoList.clear();
        tagSelectedList = tagList;
        for (int i = 0; i < tagList.size(); i++) {
            // The tag id is passed to the query as a string argument.
            List<MemoTagJoin> memoTagJoinList = SugarRecord.find(MemoTagJoin.class, "TAG_ID = ?", tagList.get(i).getId() + "");
            // Build an "( id1, id2, ... )" list of memo ids for this tag
            StringBuilder arr = new StringBuilder();
            // A tag with no joins is skipped, so no empty list is ever passed to
            // getArchiveNotesIN.
            if (memoTagJoinList.size() > 0) {
                for (int j = 0; j < memoTagJoinList.size(); j++) {
                    if (j == memoTagJoinList.size() - 1) {
                        if (j == 0) {
                            arr.append("( ");
                        }
                        arr.append(memoTagJoinList.get(j).getMemoId()).append(" )");
                    } else {
                        if (j == 0) {
                            arr.append("( ");
                        }
                        arr.append(memoTagJoinList.get(j).getMemoId()).append(", ");
                    }
                }
                memoList.addAll(Utils.getArchiveNotesIN(arr.toString()));
            }
        }
        // Drop memos matched by more than one tag, keeping the first occurrence
        List<Memo> finalList = new ArrayList<>(memoList);
        // LinkedHashSet.add returns false for an id already seen, so a memo tagged with both A and
        // B is kept once, at the position it had under A.
        Set<Long> ids = new LinkedHashSet<>();
        memoList.clear();
        for (Memo memo : finalList) {
            if (ids.add(memo.getId())) {
                memoList.add(memo);
            }
        }
        adapter.updateDataWithoutClearing(memoList);
    }

    @Override
    public void checkLayout(int size) {
        // A size of zero shows the empty-state layout in place of the list; any positive size
        // shows the list.
        if (size > 0) {
            recyclerView.setVisibility(View.VISIBLE);
            nomemolayout.setVisibility(View.GONE);
        } else {
            recyclerView.setVisibility(View.GONE);
            nomemolayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v, int position) {
        // In choice mode a tap toggles the memo's selection, and the toolbar returns to normal
        // once the count drops to zero; outside choice mode the tap opens the editor with the memo
        // id as the DATA extra.
        if (adapter.getIsInChoiceMode()) {
            adapter.switchSelectedState(adapter.getItem(position), position);
            showToolBarIcons(adapter.getSelectedItemCount() <= 0);
        } else {
            startActivity(new Intent(this, CreateUpdateNoteActivity.class)
                    .putExtra("DATA", adapter.getItem(position).getId()));
        }
    }

    @Override
    public boolean onLongClick(View v, int position) {
        // Starts choice mode if it is not active yet, then toggles the pressed memo; returning
        // true consumes the long press so that no click follows it.
        if (!adapter.getIsInChoiceMode()) {
            adapter.beginChoiceMode();
        }
        adapter.switchSelectedState(adapter.getItem(position), position);
        showToolBarIcons(adapter.getSelectedItemCount() <= 0);
        return true;
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        // Hides sort, filter and search on the stored menu whenever a menu panel opens, and does
        // not show them again here.
        this.menu.findItem(R.id.action_sort).setVisible(false);
        this.menu.findItem(R.id.action_filter).setVisible(false);
        this.menu.findItem(R.id.action_search).setVisible(false);
        return super.onMenuOpened(featureId, menu);
    }

    @Override
    public void secure(Memo memo) {
        // Like the bulk secure action, this clears the archived flag too, so the memo drops off
        // this list after refreshLayout.
        memo.setSecure(true);
        memo.setArchived(false);
        SugarRecord.save(memo);
        refreshLayout();
    }

    @Override
    public void removeArchive(Memo memo) {
        // The memo is saved as unarchived, and the reload removes it from this screen.
        memo.setArchived(false);
        SugarRecord.save(memo);
        refreshLayout();
    }

    @Override
    public void star(Memo memo) {
        memo.setStarred(true);
        SugarRecord.save(memo);
        refreshLayout();
    }

    @Override
    public void removeSecure(Memo memo) {

    }

    @Override
    public void removeStar(Memo memo) {
        // Only the star is cleared; the memo stays archived and so stays on this screen.
        memo.setStarred(false);
        SugarRecord.save(memo);
        refreshLayout();
    }

    @Override
    public void archive(Memo memo) {

    }

    @Override
    public void duplicateMemo(Memo memo) {
        Utils.duplicateMemo(memo);
        refreshLayout();
    }

    @Override
    public void assignTagFromAdapter(Memo memo) {
        // Tag assignment is handed to Utils.assignTag, and refreshLayout is not called here.
        Utils.assignTag(this, memo);
    }
}
