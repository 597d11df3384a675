/*
 * Tests the login path. SignInActivity asks for GET_ACCOUNTS and looks up Google accounts and
 * tokens in the background. It then opens the folder screen for a single account, or TidActivity
 * to choose among several, and stores the chosen token through SolsaToHelper. Each test starts
 * GmailStandIn's GreenMail server and a paused AsyncTask executor, so background work runs only
 * inside settle and the main looper moves only when advanced by hand. Further tests cover a
 * refused token, a denied permission, no account, no network and the logout dialog.
 */
package com.solsato.freev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.icegreen.greenmail.user.GreenMailUser;
import com.solsato.freev.helper.SolsaToHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    GmailStandIn gmail;
    PausedExecutorService background = new PausedExecutorService();

    @Before
    public void setUp() {
        gmail = new GmailStandIn();
        ShadowPausedAsyncTask.overrideExecutor(background);
        // Cleared before every test, since a new activity does not reset a static field.
        SignInActivity.minimize_app = false;
    }

    @After
    public void tearDown() {
        gmail.stop();
        background.shutdown();
    }

    /** Runs the background work the click started, then the main thread for the given time */
    void settle(long seconds) {
        // Order matters: background work first so its result gets posted, then idle to deliver it,
        // then advance time for the delayed starts.
        background.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Opens the account list with the one name and taps its row */
    TidActivity tapAccount(String name) {
        TidActivity tid = Robolectric.buildActivity(TidActivity.class, new Intent().putStringArrayListExtra("list",
                new ArrayList<>(Collections.singletonList(name)))).setup().get();
        ListView rows = tid.findViewById(R.id.list_view);
        // populateItems creates the row views, so getChildAt(0) has something to click.
        shadowOf(rows).populateItems();
        rows.getChildAt(0).performClick();
        return tid;
    }

    @Test
    public void oneAccountListsItsFoldersAfterGrant() throws Exception {
        GreenMailUser user = gmail.account("one@gmail.com", "token-one");
        // Of these, the result keeps only Work, the indented Work/Reports and Sent Mail without
        // its prefix, beside INBOX. [Gmail] itself and its other children are left out.
        gmail.folders(user, "Work", "Work/Reports", "[Gmail]", "[Gmail].Spam", "[Gmail].Drafts",
                "[Gmail].Trash", "[Gmail].All Mail", "[Gmail].Important", "[Gmail].Starred",
                "[Gmail].Sent Mail");
        SignInActivity activity = Robolectric.setupActivity(SignInActivity.class);

        // The first click only requests GET_ACCOUNTS; the lookup starts from the result callback
        // with request code 112.
        activity.findViewById(R.id.login).performClick();
        assertEquals(Manifest.permission.GET_ACCOUNTS,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        // Robolectric does not call the callback on grant, so the test calls it directly.
        activity.onRequestPermissionsResult(112, new String[]{Manifest.permission.GET_ACCOUNTS},
                new int[]{PackageManager.PERMISSION_GRANTED});
        settle(2);

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MailFolderActivity.class.getName(), next.getComponent().getClassName());
        List<String> folders = new ArrayList<>(next.getStringArrayListExtra("list"));
        // Sorted because listing order is not asserted; the leading spaces sort the nested row
        // first.
        Collections.sort(folders);
        assertEquals(Arrays.asList("         Work/Reports", "INBOX", "Sent Mail", "Work"), folders);
        assertEquals("token-one", new SolsaToHelper(RuntimeEnvironment.getApplication()).get_Token().getToken());
    }

    @Test
    public void severalAccountsSignInTheOneTappedAfterASearch() throws Exception {
        // With permissions already granted, the click goes straight to the lookup.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        gmail.folders(gmail.account("alpha@gmail.com", "token-alpha"), "Alpha");
        gmail.folders(gmail.account("beta@gmail.com", "token-beta"), "Beta");
        SignInActivity activity = Robolectric.setupActivity(SignInActivity.class);
        activity.findViewById(R.id.login).performClick();
        // No delay is needed: the chooser starts as soon as the lookup result is delivered.
        settle(0);
        Intent choose = shadowOf(activity).getNextStartedActivity();
        // Accounts come in the order they were added.
        assertEquals(Arrays.asList("alpha@gmail.com", "beta@gmail.com"), choose.getStringArrayListExtra("list"));

        ActivityController<TidActivity> screen = Robolectric.buildActivity(TidActivity.class, choose).setup();
        TidActivity tid = screen.get();
        ((EditText) tid.findViewById(R.id.search_view)).setText("BETA");
        ListView rows = tid.findViewById(R.id.list_view);
        shadowOf(rows).populateItems();
        assertEquals(1, rows.getCount());
        rows.getChildAt(0).performClick();
        settle(2);

        Intent next = shadowOf(tid).getNextStartedActivity();
        assertEquals(MailFolderActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getStringArrayListExtra("list").contains("Beta"));
        // The tapped account's name is stored along with its token.
        assertEquals("beta@gmail.com", new SolsaToHelper(tid).get_Token().getAc_name());

        // A screen closed before its two seconds are up opens nothing.
        rows.getChildAt(0).performClick();
        settle(0);
        // Destroyed after the lookup has run but before the looper advances two seconds.
        screen.destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(shadowOf(tid).getNextStartedActivity());
    }

    @Test
    public void refusedLoginIsToldStoresNothingAndIsNotRetried() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        gmail.account("one@gmail.com", "token-one");
        // The authenticator now gives a token that differs from the server password set by
        // account.
        gmail.issueToken("one@gmail.com", "stale");
        SignInActivity activity = Robolectric.setupActivity(SignInActivity.class);
        activity.findViewById(R.id.login).performClick();
        settle(2);
        // One toast, no screen started, no retry queued and no token stored.
        assertEquals(1, ShadowToast.shownToastCount());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(SignInActivity.minimize_app);
        assertFalse(background.hasQueuedTasks());
        assertEquals(0, new SolsaToHelper(activity).getTokenCount());

        // Set again, so the login from the chooser also presents the refused token.
        gmail.issueToken("one@gmail.com", "stale");
        TidActivity tid = tapAccount("one@gmail.com");
        settle(2);
        // The second toast comes from TidActivity's login, which stores nothing either.
        assertEquals(2, ShadowToast.shownToastCount());
        assertFalse(background.hasQueuedTasks());
        assertEquals(0, new SolsaToHelper(tid).getTokenCount());
    }

    @Test
    public void loginErrorsStopTheLookup() {
        SignInActivity activity = Robolectric.setupActivity(SignInActivity.class);
        activity.findViewById(R.id.login).performClick();
        // The denied permission result leaves task null, so nothing is queued.
        activity.onRequestPermissionsResult(112, new String[]{Manifest.permission.GET_ACCOUNTS},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertNull(activity.task);

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        activity.findViewById(R.id.login).performClick();
        // Granted, but no account was added: the toast appears and the dialog is dismissed.
        settle(0);
        assertEquals("No Google account found", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        activity.findViewById(R.id.login).performClick();
        // With no active network the toast comes at once, before any background step runs.
        assertEquals("Check Your Network Connection", ShadowToast.getTextOfLatestToast());

        // Reset so the check below sees only TidActivity's toast; the network is still absent.
        ShadowToast.reset();
        TidActivity tid = tapAccount("one@gmail.com");
        settle(0);
        assertEquals("Check Your Network Connection", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void logoutDialogFromHeaderAndBack() {
        Intent choose = new Intent().putStringArrayListExtra("list",
                new ArrayList<>(Arrays.asList("alpha@gmail.com", "beta@gmail.com")));
        TidActivity tid = Robolectric.buildActivity(TidActivity.class, choose).setup().get();
        View header = tid.getSupportActionBar().getCustomView();
        TextView title = header.findViewById(R.id.textView);
        assertEquals("Select Email Id", title.getText().toString());

        title.performClick();
        Dialog fromTitle = ShadowDialog.getLatestDialog();
        // The title opens a dialog, and its no button closes it.
        fromTitle.findViewById(R.id.textview_no).performClick();
        assertFalse(fromTitle.isShowing());

        // Back opens a new dialog instead of leaving the screen.
        tid.onBackPressed();
        Dialog fromBack = ShadowDialog.getLatestDialog();
        assertNotSame(fromTitle, fromBack);
        assertTrue(fromBack.isShowing());

        header.findViewById(R.id.imageView1).performClick();
        // The icon's dialog appears only after the looper runs a posted step.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        Dialog fromIcon = ShadowDialog.getLatestDialog();
        assertNotSame(fromBack, fromIcon);
        // Decline logs out to SignInActivity, and CLEAR_TASK with NEW_TASK drops the chooser from
        // the back stack.
        fromIcon.findViewById(R.id.declineButton).performClick();
        Intent next = shadowOf(tid).getNextStartedActivity();
        assertEquals(SignInActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK, next.getFlags());
    }
}
