/*
 * Drives the home screen that lists memos. It first puts the list behind an optional biometric or
 * device-credential prompt, then builds a RecyclerView of memos loaded through Utils.getNotes,
 * where the user can search, sort, filter by tag and switch between a list and a two-column grid.
 * A long press enters a choice mode in which the toolbar swaps to bulk actions that write through
 * SugarRecord and then reload the list via refreshLayout. The fields recyclerView, adapter and fab
 * stay null until showList runs, which may wait for authentication, so several lifecycle callbacks
 * check them first. On launch it also asks Play Core about immediate updates, counts launches
 * toward an in-app review request, and two seconds later asks the consent platform whether a form
 * must be shown.
 */
package com.ralvatec.newmemo.activity;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.ralvatec.newmemo.R;
import com.ralvatec.newmemo.adapter.GenericRecyclerView;
import com.ralvatec.newmemo.adapter.MemoAdapter;
import com.ralvatec.newmemo.adapter.MemoCheckLayoutInterface;
import com.ralvatec.newmemo.adapter.SimpleItemTouchHelperCallback;
import com.ralvatec.newmemo.ai.AIActivity;
import com.ralvatec.newmemo.fingerprint.CreateBiometric;
import com.ralvatec.newmemo.model.Memo;
import com.ralvatec.newmemo.model.MemoTagJoin;
import com.ralvatec.newmemo.model.Tag;
import com.ralvatec.newmemo.util.AppPreferenceManager;
import com.ralvatec.newmemo.util.Constant;
import com.ralvatec.newmemo.util.DialogUtil;
import com.ralvatec.newmemo.util.UpdateDBInterface;
import com.ralvatec.newmemo.util.Utils;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.tasks.Task;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;
import com.orm.SugarRecord;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executor;

import static androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_WEAK;
import static androidx.biometric.BiometricManager.Authenticators.DEVICE_CREDENTIAL;
import static com.google.android.material.snackbar.Snackbar.LENGTH_LONG;

/**
 * Acts as its own drawer listener, item click handler, layout-count callback and memo-update
 * callback, so the drawer and the adapter call straight back into the methods below.
 */
public class MainActivity extends BaseActivity
        implements NavigationView.OnNavigationItemSelectedListener, GenericRecyclerView.OnViewHolderClick, MemoCheckLayoutInterface, UpdateDBInterface {

    /**
     * Memos currently loaded for display; replaced from Utils.getNotes on refresh, emptied and
     * refilled in place by showFilteredList, and sorted in place by the sort dialog.
     */
    private List<Memo> memoList;
    private RecyclerView recyclerView;
    private MemoAdapter adapter;
    /**
     * Empty-state view that checkLayout shows in place of the RecyclerView when there are no
     * memos.
     */
    private LinearLayout nomemolayout;
    /**
     * Options menu captured in onPrepareOptionsMenu; showToolBarIcons and onMenuOpened read it, so
     * they only work once the menu has been prepared.
     */
    private Menu menu;
    private DrawerLayout drawer;
    private NavigationView navigationView;
    /**
     * Tags of the active filter, handed to the filter dialog so its choices start from the current
     * filter; emptied when onResume reloads the unfiltered list.
     */
    private List<Tag> tagSelectedList = new ArrayList<>();
    private FloatingActionButton fab;
    private SearchView searchView;
    private AppUpdateManager appUpdateManager;
    /**
     * Request code passed with every immediate update flow started from this activity.
     */
    private static final int UPDATE_REQUEST = 555;
    /**
     * Assigned only in consentGDPR; isPrivacyOptionsRequired reads it and is called only from
     * inside that method's callbacks.
     */
    private ConsentInformation consentInformation;

    /**
     * Builds the prompt that guards the list: an error, which includes the user cancelling, closes
     * the activity, while success builds the list. The callbacks run on the main executor, so they
     * can touch views.
     */
    private BiometricPrompt createBiometricPrompt() {
        Executor executor = ContextCompat.getMainExecutor(this);
        BiometricPrompt.AuthenticationCallback callback = new BiometricPrompt.AuthenticationCallback() {
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                super.onAuthenticationError(errorCode, errString);
                finish();
            }

            public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                super.onAuthenticationSucceeded(result);
                showList();
            }

            // A failed match only calls super; the prompt stays up so the user can try again.
            public void onAuthenticationFailed() {
                super.onAuthenticationFailed();
            }
        };
        return new BiometricPrompt(this, executor, callback);
    }

    /**
     * Decides whether the list appears at once or after authentication. With biometrics available
     * and the setting on, a device with nothing enrolled gets a snackbar linking to the security
     * settings and still sees the list; otherwise the prompt starts and showList waits for its
     * success. With the setting off the list is shown and, unless don't-show-again was ticked
     * earlier, a dialog offers to open the settings. Without biometrics the list is shown
     * directly.
     */
    private void biometricControl() {
        BiometricManager biometricManager = BiometricManager.from(this);
        if (Utils.biometricAvailable(this))
        {
            if (AppPreferenceManager.getFingerPrintBoolean(getString(R.string.use_fingerprint_to_authenticate_key))) {
                // Weak biometrics and the device PIN, pattern or password both count, so
                // NONE_ENROLLED means neither is set up.
                if (biometricManager.canAuthenticate(BIOMETRIC_WEAK | DEVICE_CREDENTIAL)== BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED ) {
                    Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content), getString(R.string.no_security_found), LENGTH_LONG)
                            .setAction(getString(R.string.home_settings), view -> startActivity(new Intent(Settings.ACTION_SECURITY_SETTINGS)));
                    snackbar.show();
                    // The list is still shown, so a device without enrolment is not locked out.
                    showList();
                } else {
                    BiometricPrompt.PromptInfo promptInfo = new CreateBiometric().createPromptInfo(this);
                    BiometricPrompt biometricPrompt = createBiometricPrompt();
                    biometricPrompt.authenticate(promptInfo);
                }
            } else {
                if (AppPreferenceManager.isFingerprintDialogShown()) {
                    showList();
                } else {
                    // The list is built before the dialog, so it sits behind it and stays usable
                    // after Cancel.
                    showList();
                    MaterialDialog dialog = new MaterialDialog.Builder(this)
                            .limitIconToDefaultSize()
                            .title(getString(R.string.enable_security))
                            .titleColor(ContextCompat.getColor(this, Utils.colorMode(this)))
                            .contentColor(ContextCompat.getColor(this, Utils.colorMode(this)))
                            .content(getString(R.string.fingerprint_enable_info))
                            .negativeText(getString(R.string.cancel_button)).onNegative((dialog1, which) -> dialog1.dismiss())
                            .positiveText(getString(R.string.enable_security)).onPositive((dialog1, which) -> {
                                dialog1.dismiss();
                                startActivity(new Intent(this, SettingsActivity.class));
                            }).checkBoxPromptRes(R.string.checkbox_dont_show_again, false, (buttonView, isChecked) -> {
                                if (isChecked) {
                                    AppPreferenceManager.setFingerprintDialogShown();
                                }
                            }).show();
                }
            }
        }else {
            showList();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before biometricControl, because showList can run inside that
        // call and looks up views.
        setContentView(R.layout.activity_home);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // May build the list synchronously or leave it to the prompt callback; code after this
        // line must not assume adapter or recyclerView exist.
        biometricControl();

        drawer = findViewById(R.id.drawer_layout);

        // The toggle links the toolbar's home button to the drawer; each open or close rebuilds
        // the options menu, so onPrepareOptionsMenu can hide the actions while the drawer is open.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this,
                drawer,
                toolbar,
                R.string.navigation_drawer_open,
                R.string.navigation_drawer_close
        ) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                invalidateOptionsMenu();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                invalidateOptionsMenu();
                // Opening the drawer also leaves any active multi-selection.
                resetToolBar();
            }
        };
        drawer.addDrawerListener(toggle);
        // Matches the toggle icon to the drawer's current open state.
        toggle.syncState();

        navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // Created before checkAppUpdate and before onResume, both of which use it.
        appUpdateManager = AppUpdateManagerFactory.create(this);
        checkAppUpdate();
        // Runs on every onCreate, so each creation of this activity moves the review counter.
        inAppReview(this);

        // The consent request waits two seconds after creation; the navigation view is passed so
        // the privacy-options item can be revealed later.
        new Handler().postDelayed(() -> consentGDPR(navigationView), 2000);
    }

    /**
     * Ends choice mode only when something is selected; used when the drawer opens and on resume.
     * The null checks cover the time before showList has created the adapter.
     */
    private void resetToolBar(){
        if (((adapter != null) && (adapter.getSelectedItems() != null)) && (adapter.getSelectedItemCount() > 0)) {
            showToolBarIcons(true);
            adapter.clearSelectedState();
        }
    }

    /**
     * Handles clicks on the view with id create, the add button that showList sets up; any other
     * view is ignored.
     */
    public void onClick(View v) {
        if (v.getId() == R.id.create) {
            startActivity(new Intent(this, CreateUpdateNoteActivity.class));
        }
    }

    @Override
    public void onBackPressed() {
        // Back first clears an active selection, then closes an open drawer, and only then falls
        // back to the default behaviour.
        if (((adapter != null) && (adapter.getSelectedItems() != null)) && (adapter.getSelectedItemCount() > 0)) {
            showToolBarIcons(true);
            adapter.clearSelectedState();
        } else {
            DrawerLayout drawer = findViewById(R.id.drawer_layout);
            if (drawer.isDrawerOpen(GravityCompat.START)) {
                drawer.closeDrawer(GravityCompat.START);
            } else {
                super.onBackPressed();
            }
        }
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Each entry opens its screen; the drawer is closed afterwards whatever was chosen, and
        // returning true marks the item as handled.
        int id = item.getItemId();

        if (id == R.id.nav_archive) {
            startActivity(new Intent(this, ArchivedActivity.class));
        } else if (id == R.id.nav_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
        } else if (id == R.id.nav_starred) {
            startActivity(new Intent(this, StarredActivity.class));
        } else if (id == R.id.nav_import_export) {
            startActivity(new Intent(this, BackupRestoreActivity.class));
        } else if (id == R.id.nav_reminder) {
            startActivity(new Intent(this, ReminderActivity.class));
        } else if (id == R.id.nav_label) {
            startActivity(new Intent(this, LabelActivity.class));
        } else if (id == R.id.nav_secure) {
            startActivity(new Intent(this, SecureActivity.class));
        } else if (id == R.id.nav_sync) {
            startActivity(new Intent(this, SyncActivity.class));
        } else if (id == R.id.nav_share_app) {
            // Shares plain text through the system chooser; the store link is built from this
            // app's package name.
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Download Memo App from Google Play Store");
            sendIntent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + getPackageName());
            startActivity(Intent.createChooser(sendIntent, "Share"));
        } else if (id == R.id.nav_remove_ads) {
            onPurchase();
        } else if (id == R.id.nav_ai) {
            startActivity(new Intent(this, AIActivity.class));
        } else if (id == R.id.nav_ai_sub) {
            startActivity(new Intent(this, NewPurchaseActivity.class));
        } else if (id == R.id.nav_gdpr_consent) {
            // Opens the consent platform's privacy options form; form errors are ignored.
            UserMessagingPlatform.showPrivacyOptionsForm(this, formError -> { });
        }

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Receives a memo count; zero or a negative count shows the empty-state view instead of the
     * list.
     */
    @Override
    public void checkLayout(int count) {
        if (count > 0) {
            recyclerView.setVisibility(View.VISIBLE);
            nomemolayout.setVisibility(View.GONE);
        } else {
            recyclerView.setVisibility(View.GONE);
            nomemolayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Leaves choice mode so a returning user sees the normal toolbar.
        resetToolBar();
        // IS_REFRESH_REQUIRED is a shared static flag. It is cleared only once the adapter exists,
        // so a refresh requested before authentication finishes is still carried out on a later
        // resume.
        if (Constant.IS_REFRESH_REQUIRED) {
            if (adapter != null) {
                Constant.IS_REFRESH_REQUIRED = false;
                memoList = Utils.getNotes();
                adapter.updateData(memoList);
                checkLayout(memoList.size());
                // After a full reload the search box is collapsed and the tag filter forgotten,
                // since the new list is unfiltered.
                if (searchView != null) {
                    searchView.setIconified(true);
                    searchView.clearFocus();
                }
                if (tagSelectedList != null) {
                    if (tagSelectedList.size() > 0) {
                        tagSelectedList.clear();
                    }
                }
            }
        }
        if(fab != null) {
            // The add button follows the PLUS_SWITCH setting, which other screens can change.
            fab.setVisibility(AppPreferenceManager.getPlusSwitch("PLUS_SWITCH") ? View.VISIBLE : View.GONE);
        }
        // Resumes an immediate update that was started earlier and is still in progress, so the
        // user returns to the update screen; launch failures are only logged.
        appUpdateManager.getAppUpdateInfo().addOnSuccessListener(appUpdateInfo -> {
            if(appUpdateInfo.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS){
                try {
                    appUpdateManager.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.IMMEDIATE, this, UPDATE_REQUEST);
                } catch (Exception e) {
                    Utils.logError("App_Update_Fail_OnResume", e.getMessage());
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        SearchManager searchManager = (SearchManager) getSystemService(SEARCH_SERVICE);
        // The search action view comes from the inflated menu; its text field is found by the
        // AppCompat id search_src_text.
        searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        EditText searchPlate = searchView.findViewById(R.id.search_src_text);
        // Sets TextView's private cursor drawable field by reflection to use R.drawable.cursor.
        // Any exception, for example when the field is absent or access is refused, is swallowed
        // and the default cursor stays.
        try {
            Field mCursorDrawableRes = TextView.class
                    .getDeclaredField("mCursorDrawableRes");
            mCursorDrawableRes.setAccessible(true);
            mCursorDrawableRes.set(searchPlate, R.drawable.cursor);
        } catch (Exception e) {
            // Do nothing
        }
        // Lets the expanded search field take the whole toolbar width.
        searchView.setMaxWidth(Integer.MAX_VALUE);
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setQueryHint(getString(R.string.search_memo));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            // Returning true consumes the submit, so no search intent is sent; filtering already
            // happens while typing.
            @Override
            public boolean onQueryTextSubmit(String query) {
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Filters on every keystroke; returning false lets the SearchView keep its default
                // handling.
                adapter.filterList(newText);
                return false;
            }
        });
        // Index 4 gets the same icon pair the switch_view branch uses, picked from the saved
        // SWITCH_VIEW value: 0 gives the list icon, anything else the module icon.
        if (AppPreferenceManager.getInteger("SWITCH_VIEW") == 0) {
            menu.getItem(4).setIcon(R.drawable.ic_view_list_white_24dp);
        } else {
            menu.getItem(4).setIcon(R.drawable.ic_view_module_white_24dp);
        }
        return super.onCreateOptionsMenu(menu);
    }

    public void onPurchase() {
        startActivity(new Intent(this, PurchaseActivity.class));
    }

    public void onClickSubscription(View view) {
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Keeps the menu for later toggling. With the drawer open, the browsing actions are hidden
        // and the title is shown; with it closed, the reverse.
        this.menu = menu;
        boolean check = drawer.isDrawerOpen(navigationView);
        menu.findItem(R.id.action_filter).setVisible(!check);
        menu.findItem(R.id.action_sort).setVisible(!check);
        menu.findItem(R.id.action_create).setVisible(!check);
        menu.findItem(R.id.action_search).setVisible(!check);
        menu.findItem(R.id.switch_view).setVisible(!check);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(check);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The chosen order is applied in onPreExecute, the background step does nothing, and
        // onPostExecute redraws the adapter; the choice is saved in SORT_BY_CREATION_DATE.
        if (item.getItemId() == R.id.action_sort) {
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.dialog_sort))
                    .setItems(R.array.sort_memo, (dialogInterface, which) -> new AsyncTask<Void, Void, Void>() {

                        @Override
                        protected void onPreExecute() {
                            // The list the adapter shows is sorted here, on the main thread.
                            if (which == 0) {
                                // Option 0 orders ascending by id; ids 4, 1, 9 become 1, 4, 9.
                                Collections.sort(memoList, (memo, t1) -> memo.getId().compareTo(t1.getId()));
                                AppPreferenceManager.setBoolean("SORT_BY_CREATION_DATE", true);
                                Snackbar.make(findViewById(android.R.id.content), getString(R.string.snackbar_sort_date), LENGTH_LONG).show();
                            } else if (which == 1) {
                                // Option 1 orders by update time, newest first, because t1 is
                                // compared to memo; times 10 and 20 come out as 20, 10.
                                Collections.sort(memoList, (memo, t1) -> t1.getUpdateTime().compareTo(memo.getUpdateTime()));
                                Snackbar.make(findViewById(android.R.id.content), getString(R.string.snackbar_sort_last_time), LENGTH_LONG).show();
                                AppPreferenceManager.setBoolean("SORT_BY_CREATION_DATE", false);
                            }
                        }

                        @Override
                        protected Void doInBackground(Void... params) {
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void result) {
                            adapter.notifyDataSetChanged();
                        }
                    }.execute()).show();
            return true;
        } else if (item.getItemId() == R.id.action_create) {
            startActivity(new Intent(this, CreateUpdateNoteActivity.class));
            return true;
        } else if (item.getItemId() == R.id.action_filter) {
            // The filter dialog starts from tagSelectedList; OK with no tags reloads all memos,
            // while any selection runs showFilteredList.
            new DialogUtil() {
                @Override
                public void cancelPressed() {
                    // Do nothing when cancel pressed
                }

                @Override
                public void okPressed(List<Tag> tagList) {
                    if (tagList.size() > 0) {
                        showFilteredList(tagList);
                    } else {
                        memoList = Utils.getNotes();
                        adapter.updateData(memoList);
                    }
                }

                @Override
                public void addLabel() {
                    // Do nothing when add label pressed
                }
            }.showTagListDialog(MainActivity.this, tagSelectedList, getString(R.string.dialog_filter_by_tag), new MemoImpl(), false);
            return true;
        } else if (item.getItemId() == R.id.action_clear) {
            adapter.clearSelectedState();
            showToolBarIcons(true);
            return true;
        } else if (item.getItemId() == R.id.action_delete) {
            // The title shows how many memos are selected. On confirm they are deleted in one
            // SugarRecord transaction, choice mode is left and the list is reloaded.
            new MaterialDialog.Builder(this)
                    .limitIconToDefaultSize()
                    .titleColor(ContextCompat.getColor(this, Utils.colorMode(this)))
                    .contentColor(ContextCompat.getColor(this, Utils.colorMode(this)))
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
                    }).show();
            return true;
        } else if (item.getItemId() == R.id.action_secure) {
            // Secure, archive and star each set their flag on every selected memo, save them one
            // by one, leave choice mode and reload through refreshLayout.
            for (Memo memo : adapter.getSelectedItems()) {
                memo.setSecure(true);
                SugarRecord.save(memo);
            }
            adapter.clearSelectedState();
            showToolBarIcons(true);
            refreshLayout();
            return true;
        } else if (item.getItemId() == R.id.action_archive) {
            for (Memo memo : adapter.getSelectedItems()) {
                memo.setArchived(true);
                SugarRecord.save(memo);
            }
            adapter.clearSelectedState();
            showToolBarIcons(true);
            refreshLayout();
            return true;
        } else if (item.getItemId() == R.id.action_star) {
            for (Memo memo : adapter.getSelectedItems()) {
                memo.setStarred(true);
                SugarRecord.save(memo);
            }
            adapter.clearSelectedState();
            showToolBarIcons(true);
            refreshLayout();
            return true;
        } else if (item.getItemId() == R.id.action_share) {
            // Sharing leaves the selection in place.
            Utils.shareNotes(adapter, this);
            return true;
        } else if (item.getItemId() == R.id.switch_view) {
            // toggleItemViewType returns true for list mode: list saves 0 and uses a
            // LinearLayoutManager, grid saves 1 and uses a two-column staggered grid, which is the
            // same mapping showList reads at start.
            supportInvalidateOptionsMenu();
            boolean check = adapter.toggleItemViewType();
            if (check) {
                AppPreferenceManager.setInteger("SWITCH_VIEW", 0);
                item.setIcon(R.drawable.ic_view_list_white_24dp);
            } else {
                AppPreferenceManager.setInteger("SWITCH_VIEW", 1);
                item.setIcon(R.drawable.ic_view_module_white_24dp);
            }
            recyclerView.setLayoutManager(check ? new LinearLayoutManager(MainActivity.this) : new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));
            adapter.notifyDataSetChanged();
            return true;
        } else if (item.getItemId() == R.id.action_tag) {
            // Tag assignment is handed to Utils together with the adapter, which holds the
            // selection.
            Utils.showAssignTagDialog(MainActivity.this, adapter);
            return true;
        }
        else if (item.getItemId() == R.id.action_duplicate) {
            // Each selected memo is copied through Utils.duplicateMemo before the list reloads, so
            // the copies appear at once.
            for (Memo memo : adapter.getSelectedItems()) {
                Utils.duplicateMemo(memo);
            }
            adapter.clearSelectedState();
            showToolBarIcons(true);
            refreshLayout();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Reloads memos from storage into both memoList and the adapter and updates the empty-state
     * view from the adapter's count. It also brings back the add button when the setting allows it
     * and a scroll had hidden it.
     */
    public void refreshLayout() {
        adapter.updateData(memoList = Utils.getNotes());
        checkLayout(adapter.getItemCount());
        if (AppPreferenceManager.getPlusSwitch("PLUS_SWITCH") && fab != null && !fab.isShown()) {
            fab.show();
        }
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        // Opening the overflow menu hides the browsing actions, using the menu kept by
        // onPrepareOptionsMenu.
        this.menu.findItem(R.id.action_sort).setVisible(false);
        this.menu.findItem(R.id.action_filter).setVisible(false);
        this.menu.findItem(R.id.action_create).setVisible(false);
        this.menu.findItem(R.id.action_search).setVisible(false);
        this.menu.findItem(R.id.switch_view).setVisible(false);
        return super.onMenuOpened(featureId, menu);
    }

    /**
     * Shows memos that carry any of the chosen tags. For each tag it collects the memo ids from
     * MemoTagJoin rows into a SQL list and loads them through Utils.getNotesIN; a tag with no rows
     * adds nothing. A memo under two chosen tags is loaded twice, so the results are then
     * deduplicated by id.
     */
    private void showFilteredList(List<Tag> tagList) {
        memoList.clear();
        tagSelectedList = tagList;
        for (int i = 0; i < tagList.size(); i++) {
            List<MemoTagJoin> memoTagJoinList = SugarRecord.find(MemoTagJoin.class, "TAG_ID = ?", String.valueOf(tagList.get(i).getId()));
            StringBuilder idList = new StringBuilder();
            if (memoTagJoinList.size() > 0) {
                for (int j = 0; j < memoTagJoinList.size(); j++) {
                    // The last id closes the list and every other id adds a comma, with the
                    // opening bracket written at index 0: ids 3 and 7 give ( 3, 7 ) and a lone 5
                    // gives ( 5 ).
                    if (j == (memoTagJoinList.size() - 1)) {
                        if (j == 0) {
                            idList.append("( ");
                        }
                        idList.append(memoTagJoinList.get(j).getMemoId());
                        idList.append(" )");
                    } else {
                        if (j == 0) {
                            idList.append("( ");
                        }
                        idList.append(memoTagJoinList.get(j).getMemoId());
                        idList.append(", ");
                    }
                }
                memoList.addAll(Utils.getNotesIN(idList.toString()));
            }
        }
        // Copies the merged results, then re-adds each memo only when its id is new to the
        // LinkedHashSet, which keeps first-seen order: memos 3, 7, 3 become 3, 7.
        List<Memo> duplicateResolver = new ArrayList<>(memoList);
        Set<Long> check = new LinkedHashSet<>();
        memoList.clear();
        for (Memo memo : duplicateResolver) {
            if (check.add(memo.getId())) {
                memoList.add(memo);
            }
        }
        // The chosen tags were stored at the start, so the filter dialog can show them next time.
        adapter.updateDataWithoutClearing(memoList);
    }

    /**
     * Method executed on short click on ViewHolder
     *
     * @param v - View of ViewHolder
     * @param p - Position of ViewHolder
     */
    @Override
    public void onClick(View v, int p) {
        // In choice mode a tap toggles the item, and once the count drops to zero
        // showToolBarIcons(true) leaves choice mode. Otherwise the memo id goes to the editor
        // under the key DATA.
        if (adapter.getIsInChoiceMode()) {
            adapter.switchSelectedState(adapter.getItem(p), p);
            showToolBarIcons(adapter.getSelectedItemCount() <= 0);
        } else {
            Intent toUpdateNote = new Intent(this, CreateUpdateNoteActivity.class);
            toUpdateNote.putExtra("DATA", adapter.getItem(p).getId());
            startActivity(toUpdateNote);
        }
    }

    /**
     * Method executed on long click on ViewHolder
     *
     * @param v - View of ViewHolder
     * @param p - Position of ViewHolder
     */
    @Override
    public boolean onLongClick(View v, int p) {
        // A long press enters choice mode if needed and toggles the item, so on an already
        // selected item it deselects it; returning true consumes the press.
        if (!adapter.getIsInChoiceMode()) {
            adapter.beginChoiceMode();
        }
        adapter.switchSelectedState(adapter.getItem(p), p);
        showToolBarIcons(adapter.getSelectedItemCount() <= 0);
        return true;
    }

    /**
     * true restores the browsing actions, hides every bulk action and ends choice mode with a full
     * redraw; false does the reverse while a selection exists. It needs menu, so it cannot run
     * before onPrepareOptionsMenu.
     */
    private void showToolBarIcons(boolean hide) {
        if (hide) {
            menu.findItem(R.id.action_sort).setVisible(true);
            menu.findItem(R.id.action_filter).setVisible(true);
            menu.findItem(R.id.action_create).setVisible(true);
            menu.findItem(R.id.action_search).setVisible(true);
            menu.findItem(R.id.action_share).setVisible(false);
            menu.findItem(R.id.action_delete).setVisible(false);
            menu.findItem(R.id.action_clear).setVisible(false);
            menu.findItem(R.id.action_secure).setVisible(false);
            menu.findItem(R.id.action_archive).setVisible(false);
            menu.findItem(R.id.action_star).setVisible(false);
            menu.findItem(R.id.action_tag).setVisible(false);
            menu.findItem(R.id.action_duplicate).setVisible(false);
            menu.findItem(R.id.switch_view).setVisible(true);
            adapter.setIsInChoiceMode(false);
            adapter.notifyDataSetChanged();
        } else {
            menu.findItem(R.id.action_sort).setVisible(false);
            menu.findItem(R.id.action_filter).setVisible(false);
            menu.findItem(R.id.action_create).setVisible(false);
            menu.findItem(R.id.action_search).setVisible(false);
            menu.findItem(R.id.action_share).setVisible(true);
            menu.findItem(R.id.action_delete).setVisible(true);
            menu.findItem(R.id.action_clear).setVisible(true);
            menu.findItem(R.id.action_secure).setVisible(true);
            menu.findItem(R.id.action_archive).setVisible(true);
            menu.findItem(R.id.action_star).setVisible(true);
            menu.findItem(R.id.action_tag).setVisible(true);
            menu.findItem(R.id.action_duplicate).setVisible(true);
            menu.findItem(R.id.switch_view).setVisible(false);
        }
    }

    /**
     * Builds the list once access is granted. It picks list or grid from SWITCH_VIEW, loads memos,
     * converts old timestamps, creates the adapter and empty-state view, then attaches touch
     * handling, the ad container and the add button. It assigns adapter, recyclerView,
     * nomemolayout and fab, which other methods check for null before this has run.
     */
    private void showList() {
        AppPreferenceManager.setString("GOOGLE_ACCOUNT", null);
        recyclerView = findViewById(R.id.recycler_view);
        if (AppPreferenceManager.getInteger("SWITCH_VIEW") == 0) {
            recyclerView.setLayoutManager(new LinearLayoutManager(MainActivity.this));
        } else {
            recyclerView.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));
        }
        nomemolayout = findViewById(R.id.nomemolayout);
        memoList = Utils.getNotes();

        for (Memo memo : memoList) {
            // The empty check comes first because TextUtils.isDigitsOnly returns true for an empty
            // string; a memo imported without a time has none. Times stored as digits-only
            // milliseconds are rewritten through getOnlyTime and saved.
            if (!TextUtils.isEmpty(memo.getTime()) && TextUtils.isDigitsOnly(memo.getTime())) {
                memo.setTime(Utils.getOnlyTime(new Date(Long.parseLong(memo.getTime()))));
                SugarRecord.save(memo);
            }
        }
        // The activity implements the click, layout-count and memo-update interfaces and is passed
        // in every argument; setFromMain is called before the list is handed over.
        adapter = new MemoAdapter(this, this, this, this);
        adapter.setFromMain();
        adapter.setInitialList(memoList);
        checkLayout(memoList.size());
        recyclerView.setAdapter(adapter);

        // Touch gestures come from SimpleItemTouchHelperCallback, which receives the root content
        // view and the adapter.
        ItemTouchHelper.Callback callback = new SimpleItemTouchHelperCallback(findViewById(android.R.id.content), adapter);
        ItemTouchHelper helper = new ItemTouchHelper(callback);
        helper.attachToRecyclerView(recyclerView);

        // The banner container is handed to adManagement, inherited from the base class.
        FrameLayout adContainerView = findViewById(R.id.adView);
        adManagement(adContainerView);

        fab = findViewById(R.id.create);
        fab.setVisibility(AppPreferenceManager.getPlusSwitch("PLUS_SWITCH") ? View.VISIBLE : View.GONE);
        // With PLUS_SWITCH on, scrolling down hides the add button and scrolling up shows it; a dy
        // of 0 changes nothing.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                if (AppPreferenceManager.getPlusSwitch("PLUS_SWITCH")) {
                    if (dy > 0) { //check for scroll down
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
    }

    /**
     * Single-memo actions from the adapter save the flag change at once and then reload the whole
     * list.
     */
    @Override
    public void secure(Memo memo) {
        memo.setSecure(true);
        SugarRecord.save(memo);
        refreshLayout();
    }

    @Override
    public void removeSecure(Memo memo) {

    }

    @Override
    public void archive(Memo memo) {
        memo.setArchived(true);
        SugarRecord.save(memo);
        refreshLayout();
    }

    @Override
    public void removeArchive(Memo memo) {

    }

    @Override
    public void star(Memo memo) {
        memo.setStarred(true);
        SugarRecord.save(memo);
        refreshLayout();
    }

    @Override
    public void removeStar(Memo memo) {
        memo.setStarred(false);
        SugarRecord.save(memo);
        refreshLayout();
    }

    /**
     * The copy is made by Utils.duplicateMemo, and the reload shows it.
     */
    @Override
    public void duplicateMemo(Memo memo1) {
        Utils.duplicateMemo(memo1);
        refreshLayout();
    }

    /**
     * Only opens the tag dialog; this method does not reload the list.
     */
    @Override
    public void assignTagFromAdapter(Memo memo) {
        Utils.assignTag(this, memo);
    }

    /**
     * Starts an immediate update only when one is available and that type is allowed; launch
     * errors are logged, not thrown.
     */
    private void checkAppUpdate() {
        appUpdateManager.getAppUpdateInfo().addOnSuccessListener(appUpdateInfo -> {
            if(appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                    && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)){
                try {
                    appUpdateManager.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.IMMEDIATE, this, UPDATE_REQUEST);
                } catch (Exception e) {
                    Utils.logError("App_Update_Fail", e.getMessage());
                }
            }
        });
    }

    /**
     * Ask for in app review when the launch counter reaches 20, then reset the counter
     * @param activity activity used to launch the review flow
     */
    private void inAppReview(Activity activity){
        // After a reset to 0, twenty launches raise the counter to 20 and the next launch asks for
        // the review, so the request comes every 21st call.
        if (AppPreferenceManager.getInteger("APP_REVIEW_COUNTER") == 20) {
            AppPreferenceManager.setInteger("APP_REVIEW_COUNTER", 0);

            ReviewManager manager = ReviewManagerFactory.create(activity);
            Task<ReviewInfo> request = manager.requestReviewFlow();
            request.addOnCompleteListener(task -> {
                try {
                    // We can get the ReviewInfo object
                    if (task.isSuccessful()) {
                        ReviewInfo reviewInfo = task.getResult();
                        Task<Void> flow = manager.launchReviewFlow(activity, reviewInfo);
                        // The completion of the review flow is not acted on.
                        flow.addOnCompleteListener(task2 -> {});
                    } else {
                        Utils.logError("InAppReview: addOnCompleteListener", "Task is NOT successful");
                        // There is some problem, log or handle the error code.
                    }
                } catch (Exception e){
                    Utils.logError("InAppReview: addOnCompleteListener: catch", e.getMessage());
                }
            }).addOnFailureListener(e -> Utils.logError("InAppReview: addOnFailureListener", e.getMessage()));
        } else {
            AppPreferenceManager.setInteger("APP_REVIEW_COUNTER", AppPreferenceManager.getInteger("APP_REVIEW_COUNTER") + 1);
        }
    }

    /**
     * Runs only when no purchase has been made. It refreshes the consent status and shows the
     * consent form if the platform requires one. Afterwards it reveals the drawer's
     * privacy-options item when the status says it is needed; a failed status update is ignored.
     */
    private void consentGDPR(NavigationView navigationView){
        if(!Utils.anyPurchaseDone()) {
            ConsentRequestParameters params = new ConsentRequestParameters.Builder().build();
            consentInformation = UserMessagingPlatform.getConsentInformation(this);
            consentInformation.requestConsentInfoUpdate(
                    this,
                    params,
                    (ConsentInformation.OnConsentInfoUpdateSuccessListener) () -> {
                        UserMessagingPlatform.loadAndShowConsentFormIfRequired(
                                this,
                                formError -> {
                                    if(isPrivacyOptionsRequired()){
                                        navigationView.getMenu().findItem(R.id.nav_gdpr_consent).setVisible(isPrivacyOptionsRequired());
                                    }
                                }
                        );
                        },
                    formError -> {});
        }
    }

    /**
     * True only when the consent platform reports privacy options as REQUIRED; consentInformation
     * must already be set.
     */
    private boolean isPrivacyOptionsRequired() {
        return consentInformation.getPrivacyOptionsRequirementStatus()
                == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED;
    }
}
