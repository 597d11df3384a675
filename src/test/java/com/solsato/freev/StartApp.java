package com.solsato.freev;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.icegreen.greenmail.store.MailFolder;
import com.icegreen.greenmail.user.GreenMailUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app, no test: does the host's part (permissions, one Google account with a token,
 * the Gmail stand-in with a few folders and messages), launches SignInActivity under Robolectric
 * and prints what its screen shows. Run by the README's start command only.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        GmailStandIn gmail = new GmailStandIn();
        GreenMailUser user = gmail.account("user@gmail.com", "token-user");
        MailFolder work = gmail.folders(user, "Work", "Work/Reports", "[Gmail]", "[Gmail].Spam");
        GmailStandIn.message(work, "ann@example.com", "\r\nWrite to bob@example.com.");
        GmailStandIn.message(work, "carl@example.com", "\r\nHello.");
        print(Robolectric.setupActivity(SignInActivity.class).getWindow().getDecorView());
        gmail.stop();
    }

    static void print(View view) {
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        } else if (view instanceof TextView && view.isShown()) {
            String box = view instanceof CheckBox ? (((CheckBox) view).isChecked() ? " [x]" : " [ ]") : "";
            System.out.println(view.getClass().getSimpleName() + box + ": " + ((TextView) view).getText());
        }
    }
}
