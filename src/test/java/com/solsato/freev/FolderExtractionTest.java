/*
 * Drives the whole path under Robolectric, against GmailStandIn's local GreenMail IMAP server:
 * options set on the home screen, then login, the folder list and SolsaToMain. setUp fills Work
 * with three messages and the nested Work/Reports folder with one. signIn, tap and open chain the
 * screens, each advancing the main looper two seconds before collecting the activity that was
 * started. The tests then read the shown list, the count text, the saved file and the notification
 * manager.
 */
package com.solsato.freev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.icegreen.greenmail.store.MailFolder;
import com.icegreen.greenmail.user.GreenMailUser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FolderExtractionTest {

    GmailStandIn gmail;
    PausedExecutorService background = new PausedExecutorService();

    @Before
    public void setUp() throws Exception {
        gmail = new GmailStandIn();
        // AsyncTask work goes to the paused executor, so the login lookup runs only when signIn
        // calls runAll.
        ShadowPausedAsyncTask.overrideExecutor(background);
        // Granted up front so the home screen goes straight to login without a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        GreenMailUser user = gmail.account("one@gmail.com", "token-one");
        MailFolder work = gmail.folders(user, "Work");
        // Message 1 is a plain body with one address in it. The leading CRLF makes an empty line
        // that ends the headers.
        GmailStandIn.message(work, "ann@example.com", "\r\nContact dan@example.com.");
        // Message 2 is multipart/alternative, with one address in both its text/plain and
        // text/html parts. This checks that text walks both parts and that the set keeps a single
        // copy.
        GmailStandIn.message(work, "bob@example.com", "MIME-Version: 1.0\r\n"
                + "Content-Type: multipart/alternative; boundary=b\r\n\r\n--b\r\nContent-Type: text/plain\r\n\r\n"
                + "Ask eve@example.com\r\n--b\r\nContent-Type: text/html\r\n\r\n<p>eve@example.com</p>\r\n--b--\r\n");
        // Message 3 repeats message 1's sender and body address and adds one new address, so
        // duplicates across messages are dropped.
        GmailStandIn.message(work, "ann@example.com", "\r\nHi dan@example.com and fay@example.com");
        // The nested folder has its own sender, so opening it shows only that one.
        GmailStandIn.message(gmail.folders(user, "Work/Reports"), "gus@example.com", "\r\nReport");
    }

    @After
    public void tearDown() {
        gmail.stop();
        background.shutdown();
    }

    /** Sets the home screen's options, logs in and returns the folder screen it opens */
    MailFolderActivity signIn(boolean fromEmail, boolean bodyMail, String from, String to) {
        // Each login gets a token from the account's authenticator, which this stands in for.
        gmail.issueToken("one@gmail.com", "token-one");
        // Being static, the flag is not reset by creating a new activity, so it is cleared here.
        SignInActivity.minimize_app = false;
        SignInActivity home = Robolectric.setupActivity(SignInActivity.class);
        ((CheckBox) home.findViewById(R.id.fromemail)).setChecked(fromEmail);
        ((CheckBox) home.findViewById(R.id.bodymail)).setChecked(bodyMail);
        ((EditText) home.findViewById(R.id.from)).setText(from);
        ((EditText) home.findViewById(R.id.to)).setText(to);
        // The click queues the lookup. runAll runs it, and idling two seconds delivers the result
        // and the start of the folder screen.
        home.findViewById(R.id.login).performClick();
        background.runAll();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return Robolectric.buildActivity(MailFolderActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
    }

    /** Taps the folder's row and returns what it starts two seconds later */
    Intent tap(MailFolderActivity folders, String row) {
        ListView rows = folders.findViewById(R.id.list_view);
        // The index comes from the activity's current, filtered list, so a search changes the
        // position used for the click.
        int position = folders.list.indexOf(row);
        rows.performItemClick(rows.getAdapter().getView(position, null, rows), position, position);
        // A dialog is already showing right after the tap, before the delay has passed.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return shadowOf(folders).getNextStartedActivity();
    }

    SolsaToMain open(MailFolderActivity folders, String row) {
        return Robolectric.buildActivity(SolsaToMain.class, tap(folders, row)).setup().get();
    }

    List<String> shown(SolsaToMain main) {
        ListView list = main.findViewById(R.id.list_emails);
        List<String> emails = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            emails.add((String) list.getItemAtPosition(i));
        }
        return emails;
    }

    NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void folderScreenFiltersAndOpensTheRowSeen() {
        Intent intent = new Intent().putStringArrayListExtra("list",
                new ArrayList<>(Arrays.asList("INBOX", "Work", "         Work/Reports")));
        MailFolderActivity folders = Robolectric.buildActivity(MailFolderActivity.class, intent).setup().get();
        EditText search = folders.findViewById(R.id.search_view);
        // The filter ignores case: "WORK" keeps both Work rows and drops INBOX.
        search.append("WORK");
        assertEquals(Arrays.asList("Work", "         Work/Reports"), folders.list);
        search.setText("");
        assertEquals(3, ((ListView) folders.findViewById(R.id.list_view)).getCount());
        search.setText("rep");
        // With "rep" only the nested row remains. The extra keeps its leading spaces, which
        // SolsaToMain trims.
        Intent next = tap(folders, "         Work/Reports");
        assertEquals(SolsaToMain.class.getName(), next.getComponent().getClassName());
        assertEquals("         Work/Reports", next.getStringExtra("folder_name"));

        // The header title finishes the screen at once, while the icon needs the looper idled
        // briefly first.
        folders.getSupportActionBar().getCustomView().findViewById(R.id.textView).performClick();
        assertTrue(folders.isFinishing());
        MailFolderActivity other = Robolectric.buildActivity(MailFolderActivity.class, intent).setup().get();
        other.getSupportActionBar().getCustomView().findViewById(R.id.imageView1).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertTrue(other.isFinishing());
    }

    @Test
    public void fromEmailShowsSavesAndNotifiesEachSenderOnce() throws Exception {
        // Senders only, with a blank range: messages 1 to 3 give two distinct senders, in the
        // order first seen.
        SolsaToMain main = open(signIn(true, false, "", ""), "Work");
        assertEquals(Arrays.asList("ann@example.com", "bob@example.com"), shown(main));
        assertEquals("2 email addresses found",
                ((TextView) main.findViewById(R.id.textview_count)).getText().toString());
        // The file is named after the folder row, and its lines match the list.
        File saved = new File(Environment.getExternalStorageDirectory(), "Download/Email Extractor/Work.txt");
        assertEquals(Arrays.asList("ann@example.com", "bob@example.com"),
                Files.readAllLines(saved.toPath(), StandardCharsets.UTF_8));
        assertEquals(1, shadowOf(notifications()).size());
    }

    @Test
    public void rangeAndBodyTextRules() {
        // Range 2..3, senders only: the sender of message 2, then that of message 3.
        assertEquals(Arrays.asList("bob@example.com", "ann@example.com"),
                shown(open(signIn(true, false, "2", "3"), "Work")));
        // Body only: "99" is clamped to the count, 3. The address in message 2 appears once,
        // followed by the two addresses in message 3.
        assertEquals(Arrays.asList("eve@example.com", "dan@example.com", "fay@example.com"),
                shown(open(signIn(false, true, "2", "99"), "Work")));
        // Both options: "0".."1" reduces to message 1, whose sender is added before its body
        // address.
        assertEquals(Arrays.asList("ann@example.com", "dan@example.com"),
                shown(open(signIn(true, true, "0", "1"), "Work")));
    }

    @Test
    public void nestedFolderRowOpensTheNestedFolder() {
        // The leading spaces are trimmed and the result matches the folder named Work/Reports, not
        // Work.
        assertEquals(Arrays.asList("gus@example.com"),
                shown(open(signIn(true, false, "", ""), "         Work/Reports")));
    }

    @Test
    public void unreachableServerGivesTheNetworkToast() {
        MailFolderActivity folders = signIn(true, false, "", "");
        // Stopping the server after the folder screen is up makes connectToImap fail in
        // SolsaToMain.
        gmail.stop();
        open(folders, "Work");
        assertEquals("Check Your Network Connection", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void notificationOpensNotificationActivityWhichCancelsIt() {
        open(signIn(true, false, "", ""), "Work");
        // Looked up by the fixed id 2000 that save uses.
        Notification notification = shadowOf(notifications()).getNotification(2000);
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(NotificationActivity.class.getName(), tap.getComponent().getClassName());
        // Starting NotificationActivity from the saved intent leaves no notification behind.
        Robolectric.buildActivity(NotificationActivity.class, tap).setup();
        assertEquals(0, shadowOf(notifications()).size());
    }

    @Test
    public void connectivityBroadcastReachesTheManifestReceiver() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // getBoolean(null) works only because the field is static; setAccessible allows reading it
        // from the test.
        Field connected = MyConnectionChangeReceiver.class.getDeclaredField("isConnected");
        connected.setAccessible(true);

        // With no active network, the broadcast leaves the flag false once the looper has
        // delivered it.
        shadowOf(cm).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(connected.getBoolean(null));
        // Restoring the original network info sets it back to true.
        shadowOf(cm).setActiveNetworkInfo(network);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(connected.getBoolean(null));
    }
}
