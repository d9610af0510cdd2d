/*
 * Shows starred memos, loaded through Utils.getStarredNotes into memoList and handed to a
 * MemoAdapter, in a one- or two-column layout chosen by a saved preference. A long press starts
 * choice mode in the adapter, and showToolBarIcons swaps the toolbar between browsing actions
 * (sort, filter, search) and selection actions (share, delete, unstar, tag, duplicate, clear).
 * Each bulk action saves or deletes the selected memos through SugarRecord, clears the selection
 * and calls refreshLayout. refreshLayout reloads the list, toggles the empty-state view and raises
 * Constant.IS_REFRESH_REQUIRED. Tag filtering and text search narrow what is shown without
 * changing stored data.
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
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.ralvatec.newmemo.R;
import com.ralvatec.newmemo.adapter.GenericRecyclerView;
import com.ralvatec.newmemo.adapter.MemoAdapter;
import com.ralvatec.newmemo.adapter.MemoCheckLayoutInterface;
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

public class StarredActivity extends BaseActivity implements GenericRecyclerView.OnViewHolderClick, MemoCheckLayoutInterface, UpdateDBInterface {

    private RecyclerView recyclerView;
    private MemoAdapter adapter;
    private List<Memo> memoList;
    /**
     * Tags last chosen in the filter dialog; passed to the dialog each time it opens and replaced
     * by each non-empty selection in showFilteredList.
     */
    private List<Tag> tagSelectedList = new ArrayList<>();
    /**
     * Captured in onPrepareOptionsMenu. showToolBarIcons and onMenuOpened dereference it, so they
     * rely on the menu having been prepared at least once.
     */
    private Menu menu;
    private LinearLayout nomemolayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_bar_home);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setTitle(getString(R.string.screen_star));
        }

        recyclerView = findViewById(R.id.recycler_view);

        // SWITCH_VIEW 0 gives a single-column list; any other value gives a two-column vertical
        // staggered grid.
        if (AppPreferenceManager.getInteger("SWITCH_VIEW") == 0) {
            RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this);
            recyclerView.setLayoutManager(mLayoutManager);
        } else {
            RecyclerView.LayoutManager mLayoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
            recyclerView.setLayoutManager(mLayoutManager);
        }

        nomemolayout = findViewById(R.id.nomemolayout);
        // This screen offers no create entry point; the matching menu action is hidden in
        // onCreateOptionsMenu.
        findViewById(R.id.create).setVisibility(View.GONE);

        memoList = Utils.getStarredNotes();

        // The activity is passed in all four arguments; it implements the three callback
        // interfaces declared on this class.
        adapter = new MemoAdapter(this, this, this, this);
        adapter.setFromStarred();
        adapter.removeIfNotStarred();
        adapter.setInitialList(memoList);
        // The empty-state view is chosen from the loaded size before the adapter is attached, so
        // an empty result shows the no-memo layout at once.
        checkLayout(memoList.size());
        recyclerView.setAdapter(adapter);

        FrameLayout adContainerView = findViewById(R.id.adView);
        adManagement(adContainerView);
    }

    @Override
    public void onResume() {
        super.onResume();
        // IS_REFRESH_REQUIRED is set by other screens after they change memos. The starred list is
        // then reloaded from the database. The flag stays raised for the main list, which clears it.
        if (Constant.IS_REFRESH_REQUIRED) {
            memoList = Utils.getStarredNotes();
            adapter.updateData(memoList);
            checkLayout(memoList.size());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu, menu);
        menu.findItem(R.id.action_create).setVisible(false);

        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        // The cursor drawable is swapped through reflection on TextView's private
        // mCursorDrawableRes field. Any failure, such as the field being absent or inaccessible,
        // is swallowed and the default cursor stays.
        EditText searchEditText = searchView.findViewById(R.id.search_src_text);
        try {
            Field mCursorDrawableRes = TextView.class.getDeclaredField("mCursorDrawableRes");
            mCursorDrawableRes.setAccessible(true);
            mCursorDrawableRes.set(searchEditText, R.drawable.cursor);
        } catch (Exception ignored) {
        }
        // Integer.MAX_VALUE lets the expanded search view take the full toolbar width instead of
        // its default limit.
        searchView.setMaxWidth(Integer.MAX_VALUE);

        searchView.setSearchableInfo(
                searchManager.getSearchableInfo(getComponentName()));
        searchView.setQueryHint(getString(R.string.search_memo));

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                // Returning true marks the submit as handled, so SearchView does not fire a search
                // intent; filtering has already happened as the text changed.
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Filtering runs on every keystroke; returning false leaves the SearchView free to
                // do its default handling of the change.
                adapter.filterList(newText);
                return false;
            }
        });

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        switch (item.getItemId()) {
            case R.id.action_remove_star:
                // Each selected memo is unstarred and saved separately; refreshLayout then
                // rebuilds the list from the database.
                for(Memo eachMemo : adapter.getSelectedItems()) {
                    eachMemo.setStarred(false);
                    SugarRecord.save(eachMemo);
                }
                // The same sequence closes every bulk action: clear the selection, restore the
                // browsing toolbar (which also ends choice mode), then reload.
                adapter.clearSelectedState();
                showToolBarIcons(true);
                refreshLayout();
                return true;
            case R.id.action_share:
                Utils.shareNotes(adapter, StarredActivity.this);
                return true;
            case R.id.action_delete:
                // Nothing is deleted until the positive button is pressed. The title carries the
                // selected count, and all selected memos are removed in one SugarRecord
                // transaction.
                new MaterialDialog.Builder(this)
                        .titleColor(ContextCompat.getColor(this, Utils.colorMode(this)))
                        .contentColor(ContextCompat.getColor(this, Utils.colorMode(this)))
                        .limitIconToDefaultSize()
                        .content(getString(R.string.delete_multiple_content))
                        .title(getString(R.string.delete_multiple, String.valueOf(adapter.getSelectedItemCount())))
                        .positiveText(getString(R.string.delete_note_yes))
                        .negativeText(getString(R.string.delete_note_no))
                        .onNegative((dialog, which) -> dialog.dismiss())
                        .onPositive((dialog, which) -> {
                            SugarRecord.deleteInTx(adapter.getSelectedItems());
                            adapter.clearSelectedState();
                            showToolBarIcons(true);
                            refreshLayout();
                        })
                        .show();
                return true;
            case R.id.action_duplicate:
                for(Memo eachMemo: adapter.getSelectedItems()) {
                    Utils.duplicateMemo(eachMemo);
                }
                adapter.clearSelectedState();
                showToolBarIcons(true);
                refreshLayout();
                return true;
            case R.id.action_clear:
                adapter.clearSelectedState();
                showToolBarIcons(true);
                return true;
            case R.id.action_tag:
                // Tag assignment is left to the Utils dialog; the selection and toolbar are not
                // reset here.
                Utils.showAssignTagDialog(this, adapter);
                return true;
            case R.id.action_archive:
                // Archive and secure run the same save loop, but showToolBarIcons keeps both menu
                // items hidden in either state.
                for(Memo eachMemo : adapter.getSelectedItems()) {
                    eachMemo.setArchived(true);
                    SugarRecord.save(eachMemo);
                }
                adapter.clearSelectedState();
                showToolBarIcons(true);
                refreshLayout();
                return true;
            case R.id.action_secure:
                for(Memo eachMemo : adapter.getSelectedItems()) {
                    eachMemo.setSecure(true);
                    SugarRecord.save(eachMemo);
                }
                adapter.clearSelectedState();
                showToolBarIcons(true);
                refreshLayout();
                return true;
            case R.id.action_sort:
                // Choice 0 orders by id ascending; choice 1 orders by update time, newest first,
                // so times 5, 9, 2 become 9, 5, 2. Each choice also stores SORT_BY_CREATION_DATE
                // and shows a snackbar, and any other index leaves the order as it was. The
                // background step returns null at once, so onPostExecute just rebinds the adapter
                // after the sort.
                new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.dialog_sort))
                        .setItems(R.array.sort_memo, (dialog, which) -> new AsyncTask<Void, Void, Void>() {
                            @Override
                            protected void onPreExecute() {
                                // The list the adapter shows is sorted here, on the main thread.
                                switch (which) {
                                    case 0:
                                        Collections.sort(memoList, (o1, o2) -> o1.getId().compareTo(o2.getId()));
                                        AppPreferenceManager.setBoolean("SORT_BY_CREATION_DATE", true);
                                        Snackbar.make(findViewById(android.R.id.content), getString(R.string.snackbar_sort_date), Snackbar.LENGTH_LONG).show();
                                        break;
                                    case 1:
                                        Collections.sort(memoList, (o1, o2) -> o2.getUpdateTime().compareTo(o1.getUpdateTime()));
                                        Snackbar.make(findViewById(android.R.id.content), getString(R.string.snackbar_sort_last_time), Snackbar.LENGTH_LONG).show();
                                        AppPreferenceManager.setBoolean("SORT_BY_CREATION_DATE", false);
                                        break;
                                }
                            }

                            @Override
                            protected Void doInBackground(Void... voids) {
                                return null;
                            }

                            @Override
                            protected void onPostExecute(Void result) {
                                adapter.notifyDataSetChanged();

                            }
                        }.execute())
                        .show();
                return true;
            case android.R.id.home:
                finish();
                return true;
            case R.id.action_filter:
                new DialogUtil() {
                    @Override
                    public void okPressed(List<Tag> tagSelectedList) {
                        // An empty selection resets the list to every starred memo; otherwise the
                        // list is rebuilt from the chosen tags.
                        if (tagSelectedList.size() > 0) {
                            showFilteredList(tagSelectedList);
                        } else {
                            memoList = Utils.getStarredNotes();
                            adapter.updateData(memoList);
                        }
                    }

                    @Override
                    public void addLabel() {

                    }

                    @Override
                    public void cancelPressed() {

                    }
                }.showTagListDialog(StarredActivity.this, tagSelectedList, getString(R.string.dialog_filter_by_tag), new MemoImpl(), false);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Reloads starred memos into both memoList and the adapter, then sizes the empty-state view
     * from the adapter count. Raising IS_REFRESH_REQUIRED marks memo data as changed for screens
     * that check it, including this one's onResume.
     */
    public void refreshLayout() {
        adapter.updateData(memoList = Utils.getStarredNotes());
        checkLayout(adapter.getItemCount());
        Constant.IS_REFRESH_REQUIRED = true;
    }

    /**
     * Builds the union of starred memos over the chosen tags. For each tag, the join rows supply
     * memo ids, formatted as a parenthesised list: ids 4 and 9 give "( 4, 9 )", and a single id 7
     * gives "( 7 )". That string is passed to Utils.getStarredNotesIN. A tag with no join rows
     * adds nothing, and clearing memoList first makes the filter replace whatever was shown.
     */
    private void showFilteredList(List<Tag> tagSelectedList) {
        memoList.clear();

        this.tagSelectedList = tagSelectedList;

        for (int i = 0; i < tagSelectedList.size(); i++) {
            List<MemoTagJoin> memoTagJoinList = SugarRecord.find(MemoTagJoin.class, "TAG_ID = ?", "" + tagSelectedList.get(i).getId());
            StringBuilder memoID = new StringBuilder();
            if(memoTagJoinList.size() > 0) {
                for(int j = 0;  j < memoTagJoinList.size(); j++) {
                    // The last row closes the list with " )" and earlier rows add ", ". The j == 0
                    // check appears in both branches, so a one-row list is still opened with "( ".
                    if(j == memoTagJoinList.size() - 1) {
                        if(j == 0) {
                            memoID.append("( ");
                        }
                        memoID.append(memoTagJoinList.get(j).getMemoId());
                        memoID.append(" )");
                    } else {
                        if(j==0) {
                            memoID.append("( ");
                        }
                        memoID.append(memoTagJoinList.get(j).getMemoId());
                        memoID.append(", ");
                    }
                }
                memoList.addAll(Utils.getStarredNotesIN(memoID.toString()));
            }
        }

        // A copy is needed because memoList is cleared and refilled from it below.
        List<Memo> memos = new ArrayList<>(memoList);

        // Drop memos matched by more than one tag, keeping the first occurrence
        Set<Long> memoSet = new LinkedHashSet<>();
        memoList.clear();
        for (Memo memo : memos) {
            if (memoSet.add(memo.getId())) {
                memoList.add(memo);
            }
        }
        this.adapter.updateDataWithoutClearing(memoList);
    }

    @Override
    public void checkLayout(int size) {
        // Any positive size shows the list; zero shows the no-memo layout instead.
        if(size > 0) {
            recyclerView.setVisibility(View.VISIBLE);
            nomemolayout.setVisibility(View.GONE);
        } else {
            recyclerView.setVisibility(View.GONE);
            nomemolayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onBackPressed() {
        // While rows are selected, back ends choice mode and restores the browsing toolbar instead
        // of closing the screen; with nothing selected it closes as usual.
        if (adapter != null && adapter.getSelectedItems() != null && adapter.getSelectedItemCount() > 0) {
            showToolBarIcons(true);
            adapter.clearSelectedState();
        } else
            super.onBackPressed();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        this.menu = menu;
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void star(Memo memo) {

    }

    @Override
    public void removeStar(Memo memo) {
        // Called by the adapter for a single memo; after the save, refreshLayout reloads the list
        // and raises the refresh flag.
        memo.setStarred(false);
        SugarRecord.save(memo);
        refreshLayout();
    }

    @Override
    public void assignTagFromAdapter(Memo memo) {
        // Utils.assignTag handles the tag choice; no reload follows here.
        Utils.assignTag(this, memo);
    }

    @Override
    public void duplicateMemo(Memo memo) {
        // Utils.duplicateMemo makes the copy, and the list is then reloaded from the database.
        Utils.duplicateMemo(memo);
        refreshLayout();
    }

    @Override
    public void archive(Memo memo) {

    }

    @Override
    public void removeArchive(Memo memo) {

    }

    @Override
    public void secure(Memo memo) {

    }

    @Override
    public void removeSecure(Memo memo) {

    }

    /**
     * true is browsing mode: sort, filter and search are visible, every selection action is
     * hidden, and the adapter leaves choice mode and rebinds all rows. false is selection mode:
     * the reverse, except secure and archive, which stay hidden in both modes. The stored menu
     * must already be set.
     */
    private void showToolBarIcons(boolean state) {
        if (state) {
            menu.findItem(R.id.action_sort).setVisible(true);
            menu.findItem(R.id.action_filter).setVisible(true);
            menu.findItem(R.id.action_search).setVisible(true);
            menu.findItem(R.id.action_share).setVisible(false);
            menu.findItem(R.id.action_delete).setVisible(false);
            menu.findItem(R.id.action_remove_star).setVisible(false);
            menu.findItem(R.id.action_clear).setVisible(false);
            menu.findItem(R.id.action_tag).setVisible(false);
            menu.findItem(R.id.action_duplicate).setVisible(false);
            menu.findItem(R.id.action_secure).setVisible(false);
            menu.findItem(R.id.action_archive).setVisible(false);
            adapter.setIsInChoiceMode(false);
            adapter.notifyDataSetChanged();
        } else {
            menu.findItem(R.id.action_sort).setVisible(false);
            menu.findItem(R.id.action_filter).setVisible(false);
            menu.findItem(R.id.action_search).setVisible(false);
            menu.findItem(R.id.action_share).setVisible(true);
            menu.findItem(R.id.action_delete).setVisible(true);
            menu.findItem(R.id.action_remove_star).setVisible(true);
            menu.findItem(R.id.action_tag).setVisible(true);
            menu.findItem(R.id.action_duplicate).setVisible(true);
            menu.findItem(R.id.action_clear).setVisible(true);
            menu.findItem(R.id.action_secure).setVisible(false);
            menu.findItem(R.id.action_archive).setVisible(false);

        }
    }

    @Override
    public void onClick(View view, int position) {
        // In choice mode a tap toggles the row, and once the count falls to zero,
        // showToolBarIcons(true) also ends choice mode. Outside choice mode the tap opens the
        // editor, passing the memo id under "DATA".
        if(adapter.getIsInChoiceMode()) {
            adapter.switchSelectedState(adapter.getItem(position), position);
            showToolBarIcons(adapter.getSelectedItemCount() > 0 ? false : true);
        } else {
            startActivity(new Intent(this, CreateUpdateNoteActivity.class)
                    .putExtra("DATA", adapter.getItem(position).getId()));
        }
    }

    @Override
    public boolean onLongClick(View view, int position) {
        // Starts choice mode if it is not already on, toggles the pressed row, then returns true
        // to report the long press as handled.
        if(!adapter.getIsInChoiceMode()) {
            adapter.beginChoiceMode();
        }
        adapter.switchSelectedState(adapter.getItem(position), position);
        showToolBarIcons(adapter.getSelectedItemCount() > 0 ? false : true);

        return true;
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        // Each time a menu panel opens, the browsing actions are hidden on the stored menu, so
        // they do not appear inside the opened panel.
        this.menu.findItem(R.id.action_sort).setVisible(false);
        this.menu.findItem(R.id.action_filter).setVisible(false);
        this.menu.findItem(R.id.action_search).setVisible(false);
        return super.onMenuOpened(featureId, menu);
    }

}
