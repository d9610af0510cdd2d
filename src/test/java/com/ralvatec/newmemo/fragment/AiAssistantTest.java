/*
 * Tests the note editor's AI menu against a local HTTP server started by AiBackendServer, whose
 * replies echo the prompt and its word count. The app finds that server through the newmemo.ai.url
 * property. setUp builds a visible editor, and each test opens the AI popup with the ai button,
 * picks an item with popupItem() and waits with await() for the reply to be appended to the memo.
 * The tests cover free credits counting down from 5, the subscription prompt at 0, selected-text
 * prompts, and failures that append nothing, keep the credits and save no AIMessage.
 */
package com.ralvatec.newmemo.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.orm.SugarRecord;
import com.ralvatec.newmemo.R;
import com.ralvatec.newmemo.activity.CreateUpdateNoteActivity;
import com.ralvatec.newmemo.activity.NewPurchaseActivity;
import com.ralvatec.newmemo.model.AIMessage;
import com.ralvatec.newmemo.util.AppPreferenceManager;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.util.function.BooleanSupplier;

import standin.AiBackendServer;

@RunWith(RobolectricTestRunner.class)
public class AiAssistantTest {
    /**
     * This field is reassigned in failureWithoutMessageShowsTheGenericToast, so tearDown stops
     * whichever server is current.
     */
    private HttpServer server;
    private CreateUpdateNoteActivity activity;
    private EditText memo;

    @Before
    public void setUp() {
        server = AiBackendServer.start(0);
        System.setProperty("newmemo.ai.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
        // visible() attaches the window, so the AI popup and dialogs can be shown and found.
        activity = Robolectric.buildActivity(CreateUpdateNoteActivity.class).setup().visible().get();
        memo = activity.findViewById(R.id.memotext);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void freeCreditActionsSendPrefixedPromptsAppendRepliesAndCountDown() throws Exception {
        // With an empty memo the ai button opens the free-prompt dialog, whose title shows the 5
        // starting credits.
        activity.findViewById(R.id.ai).performClick();
        prompt("Free AI credits left: 5", "Plan a trip.");
        await(() -> memo.length() > 0);
        assertEquals("[stand-in] Prompt: Plan a trip. (3 words)", memo.getText().toString());
        memo.setText("Buy milk. Call Bob.");
        // Only the selected range, "Call Bob." from 10 to 19, is sent, and the summary is appended
        // under its header after the existing text.
        memo.setSelection(10, 19);
        ask(R.id.action_ai_summarize, "Buy milk. Call Bob.\n\nSummary:\n[stand-in] Summarize below text: Call Bob. (2 words)");
        ask(R.id.action_ai_action_items, "\n\nAction items:\n[stand-in] Identify action items from below text: Buy milk.");
        ask(R.id.action_ai_spelling_grammar, "\n\nSpelling/Grammar check:\n[stand-in] Fix spelling and grammar of below text: Buy milk.");
        activity.findViewById(R.id.ai).performClick();
        // Four paid requests have brought the credits from 5 to 1; the credits item shows this and
        // is disabled, so it is only a label.
        MenuItem credits = popupItem(R.id.action_free_credits, false);
        assertEquals("Free AI credits left: 1", credits.getTitle().toString());
        assertFalse(credits.isEnabled());
        // The fifth request spends the last credit, leaving 0.
        popupItem(R.id.action_ai_note, true);
        prompt("Free AI credits left: 1", "Call Ann.");
        await(() -> memo.getText().toString().endsWith("\n\n[stand-in] Prompt: Call Ann. (2 words)"));
        assertTrue(memo.getText().toString().endsWith("\n\n[stand-in] Prompt: Call Ann. (2 words)"));
        assertEquals(0, (int) AppPreferenceManager.getAIInteger("AI_FREE_CREDIT"));
        // Each of the five replies is stored as an AIMessage, and the first reply receives id 1.
        assertEquals(5, SugarRecord.count(AIMessage.class));
        assertEquals("[stand-in] Prompt: Plan a trip. (3 words)", SugarRecord.findById(AIMessage.class, 1L).getMessage());
    }

    @Test
    public void noCreditsLeftAsksToSubscribeUnlessSubscribed() throws Exception {
        // With no credits and no subscription, the AI button opens a dialog whose positive button
        // leads to NewPurchaseActivity.
        AppPreferenceManager.setInteger("AI_FREE_CREDIT", 0);
        memo.setText("Buy milk.");
        activity.findViewById(R.id.ai).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(NewPurchaseActivity.class.getName(),
                Shadows.shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        AppPreferenceManager.setBoolean("ai_memo_subscribed", true);
        activity.findViewById(R.id.ai).performClick();
        // A subscribed user sees no credits item, and the request still runs without taking the
        // credit count below 0.
        assertNull(popupItem(R.id.action_free_credits, false));
        popupItem(R.id.action_ai_summarize, true);
        await(() -> memo.getText().toString().contains("Summary:"));
        assertTrue(memo.getText().toString().endsWith("\n\nSummary:\n[stand-in] Summarize below text: Buy milk. (2 words)"));
        assertEquals(0, (int) AppPreferenceManager.getAIInteger("AI_FREE_CREDIT"));
    }

    @Test
    public void errorsShowServerErrorTextOrToastAndCostNothing() throws Exception {
        activity.findViewById(R.id.ai).performClick();
        // A blank prompt is sent anyway; the server's error text is shown in a snackbar and the
        // dialog is closed.
        prompt("Free AI credits left: 5", " ");
        await(() -> activity.findViewById(R.id.snackbar_text) != null);
        assertEquals("Prompt missing", ((TextView) activity.findViewById(R.id.snackbar_text)).getText().toString());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        memo.setText("Buy milk.");
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // Removing the active network makes the request fail at once with a toast, before any call
        // is made; the network is then restored.
        Shadows.shadowOf(cm).setActiveNetworkInfo(null);
        activity.findViewById(R.id.ai).performClick();
        popupItem(R.id.action_ai_summarize, true);
        assertEquals("No internet connection", ShadowToast.getTextOfLatestToast());
        Shadows.shadowOf(cm).setActiveNetworkInfo(network);
        // With the server stopped the call fails, and a generic toast is shown; the memo, the
        // credit count and the stored replies stay unchanged.
        server.stop(0);
        activity.findViewById(R.id.ai).performClick();
        popupItem(R.id.action_ai_summarize, true);
        await(() -> ShadowToast.getTextOfLatestToast().startsWith("Something"));
        assertEquals("Something went wrong, please try again", ShadowToast.getTextOfLatestToast());
        assertEquals("Buy milk.", memo.getText().toString());
        assertEquals(5, (int) AppPreferenceManager.getAIInteger("AI_FREE_CREDIT"));
        assertEquals(0, SugarRecord.count(AIMessage.class));
    }

    @Test
    public void backwardSelectionSendsTheSelectedText() throws Exception {
        memo.setText("Buy milk. Call Bob.");
        // The selection runs backwards, end before start, yet the same text "Call Bob." must be
        // sent.
        memo.setSelection(19, 10);
        ask(R.id.action_ai_summarize, "\n\nSummary:\n[stand-in] Summarize below text: Call Bob. (2 words)");
    }

    @Test
    public void failureWithoutMessageShowsTheGenericToast() throws Exception {
        // An empty reply marked as gzip fails with an EOFException that has no message.
        server.stop(0);
        // A replacement server answers 200 with a gzip header and no body (a length of -1 means
        // none), which makes the client's read fail.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().add("Content-Encoding", "gzip");
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        System.setProperty("newmemo.ai.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
        memo.setText("Buy milk.");
        activity.findViewById(R.id.ai).performClick();
        popupItem(R.id.action_ai_summarize, true);
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Something went wrong, please try again", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    private void prompt(String title, String text) {
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(title, dialog.getTitleView().getText().toString());
        dialog.getInputEditText().setText(text);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
    }

    private void ask(int item, String reply) throws Exception {
        activity.findViewById(R.id.ai).performClick();
        popupItem(item, true);
        await(() -> memo.getText().toString().contains(reply));
        assertTrue(memo.getText().toString(), memo.getText().toString().contains(reply));
    }

    /**
     * Finds the item with this id in the latest popup window's ListView and clicks it through
     * performItemClick when click is true. It returns null when no popup row has the id.
     */
    public static MenuItem popupItem(int id, boolean click) {
        ListView list = (ListView) Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            MenuItem item = (MenuItem) list.getAdapter().getItem(i);
            if (item.getItemId() == id && click) list.performItemClick(null, i, 0);
            if (item.getItemId() == id) return item;
        }
        return null;
    }

    /**
     * Polls at most 100 times with 50 ms sleeps, about 5 seconds, idling the main looper each
     * round; unlike SyncActivityTest.waitFor it never fails, so callers assert afterwards.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
    }
}
