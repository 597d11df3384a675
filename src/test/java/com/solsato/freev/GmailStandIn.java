package com.solsato.freev;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import com.icegreen.greenmail.store.MailFolder;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import org.robolectric.RuntimeEnvironment;

/**
 * The Gmail stand-in for the tests and the start command: GreenMail over IMAPS on loopback, which
 * the stubs' OAuth2Authenticator is pointed at, and Google accounts with tokens in Robolectric's
 * AccountManager. GreenMail's hierarchy delimiter is '.', so "[Gmail].Spam" is named "Spam", and a
 * folder held under the literal name "Work/Reports" stands for a nested Gmail folder.
 */
public class GmailStandIn {

    final GreenMail greenMail;

    public GmailStandIn() {
        greenMail = new GreenMail(new ServerSetup(3993, "127.0.0.1", ServerSetup.PROTOCOL_IMAPS).dynamicPort());
        greenMail.start();
        System.setProperty("oauth2.imap.host", "127.0.0.1");
        System.setProperty("oauth2.imap.port", String.valueOf(greenMail.getImaps().getPort()));
    }

    /** A Google account on the device and its mailbox, the token as its password */
    public GreenMailUser account(String email, String token) {
        Context context = RuntimeEnvironment.getApplication();
        Account account = new Account(email, "com.google");
        shadowOf(AccountManager.get(context)).addAccount(account);
        issueToken(email, token);
        return greenMail.setUser(email, email, token);
    }

    /** Gives the account its token, as Google's authenticator does at each login */
    public void issueToken(String email, String token) {
        AccountManager.get(RuntimeEnvironment.getApplication()).setAuthToken(
                new Account(email, "com.google"), "oauth2:https://mail.google.com", token);
    }

    /** Makes the folders, parents before their children */
    public MailFolder folders(GreenMailUser user, String... names) throws Exception {
        MailFolder folder = null;
        for (String name : names) {
            folder = greenMail.getManagers().getImapHostManager().createMailbox(user, name);
        }
        return folder;
    }

    /** Stores a message given as its raw header and body text */
    public static void message(MailFolder folder, String from, String rest) throws Exception {
        folder.store(GreenMailUtil.newMimeMessage("From: " + from + "\r\nSubject: Hello\r\n" + rest));
    }

    public void stop() {
        greenMail.stop();
        System.clearProperty("oauth2.imap.host");
        System.clearProperty("oauth2.imap.port");
    }
}
