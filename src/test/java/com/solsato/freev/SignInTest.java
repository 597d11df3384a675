package com.solsato.freev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.icegreen.greenmail.user.GreenMailUser;
import com.solsato.freev.helper.SolsaToHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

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
        SignInActivity.minimize_app = false;
    }

    @After
    public void tearDown() {
        gmail.stop();
        background.shutdown();
    }

    /** Runs the background work the click started, then the main thread for the given time */
    void settle(long seconds) {
        background.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void oneAccountListsItsFoldersAfterGrant() throws Exception {
        GreenMailUser user = gmail.account("one@gmail.com", "token-one");
        gmail.folders(user, "Work", "Work/Reports", "[Gmail]", "[Gmail].Spam", "[Gmail].Drafts",
                "[Gmail].Trash", "[Gmail].All Mail", "[Gmail].Important", "[Gmail].Starred",
                "[Gmail].Sent Mail");
        SignInActivity activity = Robolectric.setupActivity(SignInActivity.class);

        activity.findViewById(R.id.login).performClick();
        assertEquals(Manifest.permission.GET_ACCOUNTS,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        activity.onRequestPermissionsResult(112, new String[]{Manifest.permission.GET_ACCOUNTS},
                new int[]{PackageManager.PERMISSION_GRANTED});
        settle(2);

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MailFolderActivity.class.getName(), next.getComponent().getClassName());
        List<String> folders = new ArrayList<>(next.getStringArrayListExtra("list"));
        Collections.sort(folders);
        assertEquals(Arrays.asList("         Work/Reports", "INBOX", "Sent Mail", "Work"), folders);
        assertEquals("token-one", new SolsaToHelper(RuntimeEnvironment.getApplication()).get_Token().getToken());
    }
}
