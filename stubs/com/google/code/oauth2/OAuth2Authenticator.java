/*
 * Stand-in for Google's OAuth2 sample class, which no registry serves. It logs in over IMAPS with
 * JavaMail's own XOAUTH2 mechanism, the OAuth2 token taken as the password.
 *
 * Setting: the system properties oauth2.imap.host and oauth2.imap.port point every connection at
 * a server on this machine (the Gmail stand-in) instead of the host and port the caller names, and
 * only then is that server's certificate trusted without a check. Without them the connection
 * goes where the caller says, with JavaMail's usual certificate checks.
 */
package com.google.code.oauth2;

import com.sun.mail.imap.IMAPStore;

import java.util.Properties;

import javax.mail.Session;

public class OAuth2Authenticator {

    public static IMAPStore connectToImap(String host, int port, String userEmail,
                                          String oauthToken, boolean debug) throws Exception {
        Properties props = new Properties();
        props.put("mail.imaps.auth.mechanisms", "XOAUTH2");
        String localHost = System.getProperty("oauth2.imap.host");
        if (localHost != null) {
            host = localHost;
            port = Integer.parseInt(System.getProperty("oauth2.imap.port", String.valueOf(port)));
            props.put("mail.imaps.ssl.trust", localHost);
            props.put("mail.imaps.ssl.checkserveridentity", "false");
        }
        Session session = Session.getInstance(props);
        session.setDebug(debug);
        IMAPStore store = (IMAPStore) session.getStore("imaps");
        store.connect(host, port, userEmail, oauthToken);
        return store;
    }
}
