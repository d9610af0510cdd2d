/*
 * Shows the memos that carry one tag, which arrives as a serialized Tag under "tag". generateList
 * collects memo ids from MEMO_TAG_JOIN into an "( … )" list and asks Utils for the non-secure
 * memos IN it, or NOT IN it for tag id 1, which stands for untagged memos. The toolbar switch
 * passes its state to the adapter. A row tap opens CreateUpdateNoteActivity with the memo id under
 * "DATA". The list is rebuilt on resume while Constant.IS_REFRESH_REQUIRED is set.
 */
package com.ralvatec.newmemo.activity;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.ralvatec.newmemo.R;
import com.ralvatec.newmemo.adapter.GenericRecyclerView;
import com.ralvatec.newmemo.adapter.MemoAdapter;
import com.ralvatec.newmemo.model.Memo;
import com.ralvatec.newmemo.model.MemoTagJoin;
import com.ralvatec.newmemo.model.Tag;
import com.ralvatec.newmemo.util.Constant;
import com.ralvatec.newmemo.util.UpdateDBInterface;
import com.ralvatec.newmemo.util.Utils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.orm.SugarDb;
import com.orm.SugarRecord;

import java.util.ArrayList;
import java.util.List;

public class LabelFilteredActivity extends BaseActivity implements GenericRecyclerView.OnViewHolderClick, UpdateDBInterface {

    private MemoAdapter adapter;
    private RecyclerView recyclerView;
    private LinearLayout nomemolayout;
    private FloatingActionButton fab;
    /**
     * Read from the intent in onCreate and used without a null check for the title and every
     * query.
     */
    private Tag tag;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.app_bar_home);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        tag = (Tag) getIntent().getSerializableExtra("tag");
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setTitle(tag.getTagName());
        }

        recyclerView = findViewById(R.id.recycler_view);
        nomemolayout = findViewById(R.id.nomemolayout);

        // Marks the adapter as used from a tag screen.
        adapter = new MemoAdapter(this, this, true, this);
        adapter.setFromLabel();

        generateList();

        fab = findViewById(R.id.create);
        fab.setVisibility(View.GONE);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // The button starts GONE and is only ever hidden here, so on this screen it is
                // never shown.
                if (dy > 0) {
                    if (fab.isShown()) {
                        fab.hide();
                    }
                }
            }
        });

        SwitchCompat archiveSwitch = findViewById(R.id.toolbarSwitch);
        archiveSwitch.setVisibility(View.VISIBLE);
        // The switch state goes to the adapter, which handles the filtering.
        archiveSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> adapter.switchUpdate(isChecked));

        adManagement(findViewById(R.id.adView));
    }


    /**
     * Builds the memo list for the current tag, sets it on the adapter, and switches to the empty
     * view when nothing matches.
     */
    private void generateList() {
        List<Memo> memoList = new ArrayList<>();
        // Tag id 1 lists memos that have no tag assigned
        if (tag.getId() == 1) {
            List<String> list = new ArrayList<>();
            SugarDb sugarDb = new SugarDb(this);
            // Distinct MEMO_ID values, one for each memo that has at least one tag.
            Cursor cursor = sugarDb.getDB().query(true, "MEMO_TAG_JOIN", new String[]{"MEMO_ID"}, null, null, null, null, null, null);
            // With no join rows at all, every non-secure memo is untagged, so all of them are
            // listed.
            if (cursor.getCount() == 0) {
                memoList = Utils.getAllNotesExceptSecure();
            } else {
                if (cursor.moveToFirst()) {
                    do {
                        list.add(cursor.getString(0));
                    } while (cursor.moveToNext());
                }
                StringBuilder builder = new StringBuilder();

                // Join rows with memo ids "4" and "9" give "( 4, 9 )", and the memos not in that
                // list are returned.
                if (list.size() > 0) {
                    for (int i = 0; i < list.size(); i++) {
                        if (i == list.size() - 1) {
                            if (i == 0)
                                builder.append("( ");

                            builder.append(list.get(i));
                            builder.append(" )");
                        } else {
                            if (i == 0)
                                builder.append("( ");

                            builder.append(list.get(i));
                            builder.append(", ");
                        }
                    }

                    memoList = Utils.getAllNotesExceptSecureNotIN(builder.toString());
                }
            }
            cursor.close();
            // Closes the database handle taken from the helper, after the cursor.
            sugarDb.getDB().close();
        } else {
            // Join rows for this tag; with none, memoList stays empty and the empty layout is
            // shown.
            List<MemoTagJoin> tagList = SugarRecord.find(MemoTagJoin.class, "TAG_ID = ?", tag.getId() + "");

            StringBuilder builder = new StringBuilder();
            if (tagList.size() > 0) {
                for (int i = 0; i < tagList.size(); i++) {
                    if (i == tagList.size() - 1) {
                        if (i == 0)
                            builder.append("( ");

                        builder.append(tagList.get(i).getMemoId());
                        builder.append(" )");
                    } else {
                        if (i == 0)
                            builder.append("( ");

                        builder.append(tagList.get(i).getMemoId());
                        builder.append(", ");
                    }
                }

                // Loads the non-secure memos whose ids are in the list.
                memoList = Utils.getAllNotesExceptSecureIN(builder.toString());
            }
        }

        adapter.setList(memoList);
        // The adapter is set again on each rebuild, so onResume refreshes the shown list too.
        recyclerView.setAdapter(adapter);
        checkLayout(memoList.size());

    }

    @Override
    protected void onResume() {
        super.onResume();
        // The static flag stays raised for the main list, which clears it.
        if (Constant.IS_REFRESH_REQUIRED && adapter != null) {
            // Reruns the same queries, so tag changes made in the editor appear on return.
            generateList();
        }
    }

    @Override
    public void onClick(View view, int position) {
        Intent intent = new Intent(LabelFilteredActivity.this, CreateUpdateNoteActivity.class);
        // Passes only the memo id; CreateUpdateNoteActivity builds its MemoImpl from this intent.
        intent.putExtra("DATA", adapter.getItem(position).getId());
        startActivity(intent);
    }

    @Override
    public boolean onLongClick(View view, int position) {
        // Returning true consumes long presses, with no action.
        return true;
    }

    @Override
    public void removeArchive(Memo memo) {
        // Do nothing
    }

    @Override
    public void star(Memo memo) {
        // Do nothing
    }

    @Override
    public void removeStar(Memo memo) {
        // Do nothing
    }

    @Override
    public void archive(Memo memo) {
        // Do nothing
    }

    @Override
    public void secure(Memo memo) {
        // Do nothing
    }

    @Override
    public void removeSecure(Memo memo) {
        // Do nothing
    }

    @Override
    public void assignTagFromAdapter(Memo memo) {
        // Do nothing
    }

    @Override
    public void duplicateMemo(Memo memo) {
        // Do nothing
    }

    /**
     * A size of 0 hides the list and shows the empty layout; any positive size does the reverse.
     */
    void checkLayout(int size) {
        if (size > 0) {
            recyclerView.setVisibility(View.VISIBLE);
            nomemolayout.setVisibility(View.GONE);
        } else {
            recyclerView.setVisibility(View.GONE);
            nomemolayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
