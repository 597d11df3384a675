/*
 * Connects to the mail server over IMAP with the stored OAuth2 token, finds the folder whose own
 * name equals the trimmed extra, and reads the messages in the chosen range. extract fills the
 * shared emails set from sender headers and, through text, from body text; onCreate then shows the
 * set, and save writes it out and posts the notification. All of this runs in order inside
 * onCreate, so the screen fills only after the mailbox has been read.
 */
package com.solsato.freev;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Patterns;
import android.view.Gravity;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.code.oauth2.OAuth2Authenticator;
import com.solsato.freev.helper.SolsaToHelper;
import com.solsato.freev.pojo.Token;
import com.sun.mail.imap.IMAPStore;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Matcher;

import javax.mail.Address;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.InternetAddress;

/**
 * Opens the folder named in the "folder_name" extra with the stored token, extracts the e-mail
 * addresses of its messages as the options kept by SignInActivity ask, shows them, saves them to
 * Download/Email Extractor/&lt;folder&gt;.txt and posts notification 2000.
 */
public class SolsaToMain extends AppCompatActivity {

    /** The addresses found, each once, in the order met */
    Set<String> emails = new LinkedHashSet<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.solsato_main);
        // The IMAP work runs on the main thread, as on the other screens.
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
        // Nested folders come indented by spaces.
        String folderName = getIntent().getStringExtra("folder_name").trim();
        // The fromemail, bodymail, from and to keys read in extract come from this private file;
        // the defaults given in extract apply when a key is absent.
        SharedPreferences pref = getSharedPreferences("options", MODE_PRIVATE);
        Token object = new SolsaToHelper(getApplicationContext()).get_Token();
        try {
            // The account name is the login user and the token the OAuth2 secret; 993 is the
            // IMAP-over-SSL port.
            IMAPStore imapStore = OAuth2Authenticator.connectToImap(
                    "imap.gmail.com", 993, object.getAc_name(), object.getToken(), true);
            // list("*") walks every level, and getName is a folder's own name without its parents,
            // so the trimmed row must equal that name. The first match wins. With no match, emails
            // stays empty, the screen shows zero and save still writes an empty file.
            for (Folder fol : imapStore.getDefaultFolder().list("*")) {
                if (fol.getName().equals(folderName)) {
                    extract(fol, pref);
                    break;
                }
            }
            imapStore.close();
        } catch (Exception e) {
            Toast toast = Toast.makeText(this, "Check Your Network Connection", Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            return;
        }
        ((TextView) findViewById(R.id.textview_count)).setText(
                getString(R.string.emails_found, emails.size()));
        ((ListView) findViewById(R.id.list_emails)).setAdapter(
                new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<>(emails)));
        // Runs after the list is filled, so the file holds the same addresses in the same order.
        save(folderName);
    }

    /** Collects the addresses of messages From..To; an empty field means the first or last one */
    void extract(Folder folder, SharedPreferences pref) throws MessagingException, IOException {
        // READ_ONLY keeps the read from changing message flags, and close(false) at the end
        // expunges nothing.
        folder.open(Folder.READ_ONLY);
        int count = folder.getMessageCount();
        // Message numbers run from 1 to count. With three messages, from "0" and to "1" give start
        // max(1,0)=1 and end min(3,1)=1, so only message 1 is read; from "2" and to "99" give
        // 2..3; blank fields give 1..3. A start above end, or an empty folder (end 0), reads
        // nothing.
        int start = Math.max(1, parse(pref.getString("from", ""), 1));
        int end = Math.min(count, parse(pref.getString("to", ""), count));
        for (int n = start; n <= end; n++) {
            Message message = folder.getMessage(n);
            // getAddress drops any display name, and the set keeps a repeated sender once, at its
            // first position.
            if (pref.getBoolean("fromemail", false) && message.getFrom() != null) {
                for (Address address : message.getFrom()) {
                    emails.add(((InternetAddress) address).getAddress());
                }
            }
            // The pattern runs over every text part, HTML markup included, so an address found in
            // both the plain and the HTML part of one message is added once.
            if (pref.getBoolean("bodymail", false)) {
                Matcher matcher = Patterns.EMAIL_ADDRESS.matcher(text(message));
                while (matcher.find()) {
                    emails.add(matcher.group());
                }
            }
        }
        folder.close(false);
    }

    /**
     * Blank or spaces-only text yields the default; anything else goes through parseInt after
     * trimming, which throws NumberFormatException if it is not an integer.
     */
    static int parse(String field, int empty) {
        return field.trim().isEmpty() ? empty : Integer.parseInt(field.trim());
    }

    /** The text of a part: its own if it is text, else that of each part of a multipart */
    static String text(Part part) throws MessagingException, IOException {
        // Both text/plain and text/html return their decoded string here.
        if (part.isMimeType("text/*")) {
            return (String) part.getContent();
        }
        StringBuilder text = new StringBuilder();
        // Sub-parts are visited depth first, each followed by a newline so words from neighbouring
        // parts stay apart. Any other type, such as an attachment, contributes an empty string.
        if (part.isMimeType("multipart/*")) {
            Multipart multipart = (Multipart) part.getContent();
            for (int i = 0; i < multipart.getCount(); i++) {
                text.append(text(multipart.getBodyPart(i))).append('\n');
            }
        }
        return text.toString();
    }

    /** Writes the addresses one a line and posts notification 2000 that opens NotificationActivity */
    void save(String folderName) {
        // The folder name becomes part of the path, so "Work/Reports" gives Reports.txt inside a
        // Work subdirectory, which mkdirs on the parent creates. FileWriter replaces any earlier
        // file of that name.
        File file = new File(Environment.getExternalStorageDirectory(),
                "Download/Email Extractor/" + folderName + ".txt");
        file.getParentFile().mkdirs();
        try (FileWriter writer = new FileWriter(file)) {
            for (String email : emails) {
                writer.write(email + "\n");
            }
        } catch (IOException e) {
            // On a write failure the exception text is shown and no notification is posted.
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
            return;
        }
        PendingIntent pending = PendingIntent.getActivity(this, 0,
                new Intent(this, NotificationActivity.class), 0);
        // The id is fixed, so a later extraction replaces the earlier notification; auto-cancel
        // removes it once it is tapped.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.header_icon)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.extraction_done, file.getPath()))
                .setContentIntent(pending)
                .setAutoCancel(true);
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(2000, builder.build());
    }
}
