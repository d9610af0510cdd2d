/*
 * Lists every tag in a vertical RecyclerView fed by LabelAdapter; tapping a row opens
 * LabelFilteredActivity for that tag. New tags come from the menu's create item, or from a
 * floating button that is shown only when the "PLUS_SWITCH" preference is on. Both go through
 * showAddTagDialog. It checks the name against the upper-cased names from Utils.getTagStringList,
 * saves the tag and appends it to the adapter.
 */
package com.ralvatec.newmemo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralvatec.newmemo.R;
import com.ralvatec.newmemo.adapter.GenericRecyclerView;
import com.ralvatec.newmemo.adapter.LabelAdapter;
import com.ralvatec.newmemo.model.Tag;
import com.ralvatec.newmemo.util.AppPreferenceManager;
import com.ralvatec.newmemo.util.Utils;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.orm.SugarRecord;

import java.util.ArrayList;
import java.util.List;

public class LabelActivity extends BaseActivity implements GenericRecyclerView.OnViewHolderClick {

    /**
     * Owns the row list; new tags are appended to it directly rather than reloaded.
     */
    private LabelAdapter adapter;
    /**
     * Upper-cased names of all tags, reloaded whenever a duplicate check or a new tag needs
     * current data.
     */
    private List<String> tagStringList = new ArrayList<>();
    private FloatingActionButton fab;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.label_activity_layout);
        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setTitle(getString(R.string.screen_tag));
        }

        RecyclerView recyclerView = findViewById(R.id.tagRecyclerView);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(linearLayoutManager);

        // Row taps return to onClick, since the activity implements the adapter's click interface.
        adapter = new LabelAdapter(this, this, this);
        List<Tag> tagList = Utils.getTagList();
        adapter.setList(tagList);
        recyclerView.setAdapter(adapter);

        fab = findViewById(R.id.createLabel);
        // The button's starting visibility follows the preference, read once here.
        fab.setVisibility(AppPreferenceManager.getPlusSwitch("PLUS_SWITCH") ? View.VISIBLE : View.GONE);
        fab.setOnClickListener(v -> showAddTagDialog());
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // While the preference is on, scrolling down hides the button and scrolling up
                // shows it; dy of 0 changes nothing. With it off, the listener never shows the
                // button.
                if (AppPreferenceManager.getPlusSwitch("PLUS_SWITCH")) {
                    if (dy > 0) {
                        if (fab.isShown()) {
                            fab.hide();
                        }
                    } else if (dy < 0) {
                        if (!fab.isShown()) {
                            fab.show();
                        }
                    }
                }
            }
        });

        // Clears the old list, then replaces it with a fresh read.
        if (tagStringList != null) {
            tagStringList.clear();
        }
        tagStringList = Utils.getTagStringList(this);
        adManagement(findViewById(R.id.adView));

    }

    /**
     * Reads the names again, as the adapter renames and deletes tags. Returns false when the list
     * is null or empty.
     */
    public boolean checkIfTagPresent(String tag) {
        tagStringList = Utils.getTagStringList(this);
        // The input is upper-cased to match the stored names, so "car" matches a saved "Car".
        return tagStringList != null && tagStringList.size() > 0 && tagStringList.contains(tag.toUpperCase());
    }

    @Override
    public void onClick(View view, int position) {
        Intent intent = new Intent(LabelActivity.this, LabelFilteredActivity.class);
        // Sends the whole Tag under "tag"; LabelFilteredActivity reads it back with
        // getSerializableExtra.
        intent.putExtra("tag", adapter.getItem(position));
        startActivity(intent);

    }

    @Override
    public boolean onLongClick(View view, int position) {
        // Returning false leaves long presses unconsumed.
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.label_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_create) {
            showAddTagDialog();

            return true;
        }

        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Empty input is not accepted by the dialog; a duplicate name shows a snackbar and nothing is
     * saved.
     */
    private void showAddTagDialog() {
        new MaterialDialog.Builder(LabelActivity.this)
                .titleColor(ContextCompat.getColor(LabelActivity.this, Utils.colorMode(this)))
                .contentColor(ContextCompat.getColor(LabelActivity.this, Utils.colorMode(this)))
                .title(getString(R.string.add_tag))
                .inputType(InputType.TYPE_CLASS_TEXT)
                .input("Kitchen, Car, etc...", "", false, (dialog, input) -> {
                    if (checkIfTagPresent(input.toString())) {
                        Snackbar.make(findViewById(android.R.id.content), getString(R.string.snackbar_tag_already_added), Snackbar.LENGTH_LONG).show();
                    } else {
                        Tag tag = new Tag();
                        tag.setTagName(input.toString());
                        SugarRecord.save(tag);

                        // Appends the saved tag to the adapter instead of reloading, then reloads
                        // the names so later checks see it.
                        adapter.addItem(tag);
                        if (tagStringList != null) {
                            tagStringList.clear();
                        }
                        tagStringList = Utils.getTagStringList(this);
                    }
                }).show();
    }
}
