/*
 * Runs the screen for creating or editing one note. It builds a static MemoImpl from the launching
 * intent, shows the title, sets up a three-page pager (text, picture, canvas) and draws the note's
 * tags as chips. Tags are found through MemoTagJoin rows for the memo id, then loaded with an "ID
 * IN ( … )" query. The text fragment saves the note on every pause unless toViewPicture is set,
 * and onResume clears that flag again. The label menu opens a tag dialog whose new names are
 * checked, ignoring case, against the upper-cased names held in tagStringList.
 */
package com.ralvatec.newmemo.activity;

import android.database.Cursor;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.ralvatec.newmemo.AppClass;
import com.ralvatec.newmemo.R;
import com.ralvatec.newmemo.adapter.MyViewPager;
import com.ralvatec.newmemo.adapter.ViewPagerAdapter;
import com.ralvatec.newmemo.fragment.CanvasFragment;
import com.ralvatec.newmemo.fragment.CreateUpdateFragment;
import com.ralvatec.newmemo.fragment.PictureFragment;
import com.ralvatec.newmemo.model.MemoTagJoin;
import com.ralvatec.newmemo.model.Tag;
import com.ralvatec.newmemo.util.CustomLayoutNewLine;
import com.ralvatec.newmemo.util.DialogUtil;
import com.ralvatec.newmemo.util.Utils;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.orm.SugarDb;
import com.orm.SugarRecord;

import java.util.ArrayList;
import java.util.List;

public class CreateUpdateNoteActivity extends BaseActivity {

    /**
     * Upper-cased name of every stored tag, used to reject a new tag whose name differs only in
     * case; getTagStringList replaces it as a whole.
     */
    private List<String> tagStringList = new ArrayList<>();
    /**
     * Static: onPrepareOptionsMenu sets it to the memo's starred state when the menu is prepared,
     * or false when there is no memo.
     */
    public static boolean initialStarred = false;
    /**
     * Static and rebuilt from the intent in each onCreate, so the latest screen's memo replaces
     * any earlier one.
     */
    public static MemoImpl memoImpl;
    /**
     * When true, onPause skips the save; onResume sets it back to false.
     */
    public static boolean toViewPicture;
    private CreateUpdateFragment createUpdateFragment;
    private EditText title;
    CustomLayoutNewLine customLayoutNewLine;
    /**
     * Tags shown as chips, loaded by prepareTagList and handed to the label dialog as its starting
     * selection.
     */
    private List<Tag> tagSelectedList;
    public FrameLayout adView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_create_update_note);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Must come before the title fill and prepareTagList below, which both read the memo from
        // it.
        memoImpl = new MemoImpl(getIntent());

        MyViewPager viewPager = findViewById(R.id.viewpager);
        // With three pages, a limit of 2 keeps all three fragments alive while the user moves
        // between tabs.
        viewPager.setOffscreenPageLimit(2);
        setupViewPager(viewPager);

        final TabLayout tabLayout = findViewById(R.id.tabs);
        tabLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.newBackground));
        tabLayout.setTabTextColors(getResources().getColor(android.R.color.darker_gray), getResources().getColor(android.R.color.white));
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setSelectedTabIndicatorColor(getResources().getColor(android.R.color.white));

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        adView = findViewById(R.id.adView);
        adManagement(findViewById(R.id.adView));


        customLayoutNewLine = findViewById(R.id.customLayoutNewLine);
        title = findViewById(R.id.memoEditTexttitle);
        Utils.setRTL(title);
        // Only an existing memo with a non-empty title fills the field, and the cursor is placed
        // at the end of the text.
        if (!memoImpl.isNewMemo() && !TextUtils.isEmpty(memoImpl.getMemo().getMemoTitle())) {
            title.setText(memoImpl.getMemo().getMemoTitle());
            title.setSelection(title.getText().length());
        }

        // Loads the upper-cased tag names used by the duplicate check in the add-tag dialog.
        tagStringList = getTagStringList();
        prepareTagList();
    }

    /**
     * For an existing memo, turns its join rows into an SQL list: tag ids 3 and 7 give "( 3, " at
     * i=0, then "7 )" at the last index, so "( 3, 7 )"; one id 5 gives "( 5 )". No rows, or a new
     * memo, gives an empty list and no query.
     */
    private void prepareTagList() {
        if (!memoImpl.isNewMemo()) {
            StringBuilder builder = new StringBuilder();
            List<MemoTagJoin> tagList = SugarRecord.find(MemoTagJoin.class, "MEMO_ID = ?", memoImpl.getMemo().getId() + "");
            if (tagList.size() > 0) {
                for (int i = 0; i <tagList.size(); i++) {
                    if (i == tagList.size()-1) {
                        if(i == 0)
                            builder.append("( ");

                        builder.append(tagList.get(i).getTagId());
                        builder.append(" )");
                    } else {
                        if(i == 0)
                            builder.append("( ");

                        builder.append(tagList.get(i).getTagId());
                        builder.append(", ");
                    }

                }

                String memoIn = builder.toString();
                tagSelectedList = SugarRecord.find(Tag.class, "ID IN " + memoIn);
            } else {
                tagSelectedList = new ArrayList<>();
            }
        } else {
            tagSelectedList = new ArrayList<>();
        }

        // Initial and selected lists get the same list object, and the chips are drawn from it.
        memoImpl.setInitialTagList(tagSelectedList);
        memoImpl.setSelectedTagList(tagSelectedList);

        setLabelLayout(tagSelectedList);

    }

    /**
     * The order of addFragment calls sets the tab order, so the text fragment is page 0.
     */
    private void setupViewPager(ViewPager viewPager) {
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());
        createUpdateFragment = new CreateUpdateFragment();
        adapter.addFragment(createUpdateFragment, getString(R.string.pager_text));

        PictureFragment pictureFragment = new PictureFragment();
        adapter.addFragment(pictureFragment, getString(R.string.pager_image));

        CanvasFragment canvasFragment = new CanvasFragment();
        adapter.addFragment(canvasFragment, getString(R.string.pager_canvas));
        viewPager.setAdapter(adapter);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Any page change hides the keyboard, so it doesn't stay open over the picture or
                // canvas page.
                Utils.hideKeyboard(CreateUpdateNoteActivity.this);

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saves with the current title on each pause, including after finish(), unless the user is
        // leaving to view a picture.
        if (!toViewPicture && createUpdateFragment != null) {
            createUpdateFragment.save(getMemoTitle());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Resets the flag so the next pause saves again.
        toViewPicture = false;
        memoImpl.setLabelScreenFromMemo(false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.create_menu, menu);
        return true;
    }


    public String getMemoTitle() {
        return title.getEditableText().toString();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_save) {
            // Takes the first fragment held by the fragment manager and casts it to the text
            // fragment.
            CreateUpdateFragment textFragment = (CreateUpdateFragment) getSupportFragmentManager().getFragments().get(0);
            textFragment.saveButton();
            return true;
        }

        if (id == android.R.id.home) {
            // Marks that the screen was left through the Up button; the pause that follows
            // finish() still saves.
            memoImpl.setFromHome(true);
            finish();
            return true;
        }

        if (id == R.id.action_label) {
            DialogUtil dialogUtil = new DialogUtil() {
                @Override
                public void okPressed(List<Tag> updatedTagList) {
                    // The dialog's result becomes memoImpl's selected list and redraws the chips.
                    memoImpl.setSelectedTagList(updatedTagList);
                    setLabelLayout(updatedTagList);
                }

                @Override
                public void cancelPressed() {

                }

                @Override
                public void addLabel() {
                    new MaterialDialog.Builder(CreateUpdateNoteActivity.this)
                            .titleColor(ContextCompat.getColor(CreateUpdateNoteActivity.this, Utils.colorMode(CreateUpdateNoteActivity.this)))
                            .contentColor(ContextCompat.getColor(CreateUpdateNoteActivity.this, Utils.colorMode(CreateUpdateNoteActivity.this)))
                            .title(getString(R.string.add_tag))
                            .inputType(InputType.TYPE_CLASS_TEXT)
                            .input("Car, Kitchen, Work, etc...", "", false, (dialog, input) -> {
                                // Both sides are upper-case, so typing "car" is rejected when
                                // "Car" exists.
                                if (tagStringList.contains(input.toString().toUpperCase())) {
                                    Snackbar.make(findViewById(android.R.id.content), getString(R.string.snackbar_tag_already_added), Snackbar.LENGTH_LONG).show();
                                } else {
                                    // Stores the tag under the name as typed, reloads the memo's
                                    // tags, and refreshes the names so the new one counts as a
                                    // duplicate next time.
                                    Tag tag = new Tag();
                                    tag.setTagName(input.toString());
                                    SugarRecord.save(tag);
                                    prepareTagList();

                                    tagStringList = getTagStringList();
                                }
                            }).show();
                }
            };

            // A null selection is passed as an empty list.
            dialogUtil.showTagListDialog(this, (this.tagSelectedList == null ? new ArrayList<>() : this.tagSelectedList), getString(R.string.add_tag), memoImpl, true);
            return true;
        }

        if (id == R.id.action_pin) {

            // The pin only works when a memo exists; after toggling, the icon shows the new
            // starred state.
            if (memoImpl.getMemo() != null) {
                memoImpl.setStarred();
                item.setIcon(memoImpl.getMemo().isStarred() ? R.drawable.baseline_star_white_24 : R.drawable.baseline_star_border_white_24);
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        System.gc();
        Runtime.getRuntime().gc();
        super.onDestroy();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Without a stored memo the pin item is hidden.
        if (memoImpl.getMemo() == null) {
            menu.findItem(R.id.action_pin).setVisible(false);
            initialStarred = false;
        } else {
            initialStarred = memoImpl.getMemo().isStarred();
            menu.findItem(R.id.action_pin).setIcon(memoImpl.getMemo().isStarred() ? R.drawable.baseline_star_white_24 : R.drawable.baseline_star_border_white_24);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Clears the layout, then adds one chip per tag; an empty list leaves it empty. Padding values
     * are in pixels.
     */
    private void setLabelLayout(List<Tag> tagList) {
        customLayoutNewLine.removeAllViews();

        for (int i = 0; i < tagList.size(); i++) {
            FrameLayout frameLayout = new FrameLayout(CreateUpdateNoteActivity.this);
            TextView textView = new TextView(CreateUpdateNoteActivity.this);
            textView.setText(tagList.get(i).getTagName());
            textView.setTextSize(18f);
            textView.setBackgroundResource(R.drawable.label_border);
            textView.setPadding(25, 0, 25, 0);
            textView.setTextColor(getResources().getColor(R.color.white));
            frameLayout.addView(textView);
            // The listener makes each chip clickable, but a click does nothing.
            frameLayout.setOnClickListener(v -> {
            });

            frameLayout.setPadding(25, 20, 25, 20);

            ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            customLayoutNewLine.addView(frameLayout, lp);
        }
    }

    /**
     * Reads the distinct TAG_NAME values straight from the TAG table, upper-cases each, and closes
     * the cursor and helper. The field is cleared first and then set to the new list.
     */
    private List<String> getTagStringList() {
        tagStringList.clear();
        List<String> list = new ArrayList<>();
        SugarDb sugarDb = new SugarDb(this);
        Cursor cursor = sugarDb.getDB().query(true, "TAG", new String[]{"TAG_NAME"}, null, null, null, null, null, null);
        if (cursor.getCount() > 0) {
            if (cursor.moveToFirst()) {
                do {
                    list.add(cursor.getString(0).toUpperCase());
                } while (cursor.moveToNext());
            }
        }
        cursor.close();
        sugarDb.close();
        tagStringList = list;
        return list;
    }

    /**
     * Passes the ad container stored in onCreate together with the keyboard state.
     */
    public void adManagementForKeyboard(Boolean opened) {
        adManagementKeyboard(adView, opened);
    }

    /**
     * Nothing is logged when there is no analytics instance.
     */
    public void logEvent(String event, int promptTokens, int completionTokens, int totalTokens) {
        if (AppClass.getFirebaseAnalytics() != null) {
            Bundle bundle = new Bundle();
            // Token counts go out under the event "ai_action_and_token", next to the action name.
            bundle.putString("action", event);
            bundle.putInt("promptToken", promptTokens);
            bundle.putInt("completionToken", completionTokens);
            bundle.putInt("totalToken", totalTokens);
            AppClass.getFirebaseAnalytics().logEvent("ai_action_and_token", bundle);
        }
    }

    public void logError(String tag, String s) {
        Utils.logError(tag, s);
    }
}
