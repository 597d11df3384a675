/*
 * Checks the home screen twice. Without storage permissions it requests write and read storage and
 * no download folder is made. Once they are granted, the option boxes and the login button show
 * their labels and Download/Email Extractor exists as a directory.
 */
package com.solsato.freev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Environment;
import android.widget.Button;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    @Test
    public void homeScreenShowsOptionsAndMakesDownloadFolderOnceAllowed() {
        // Being static, the flag is not reset by a new activity, so it is cleared first.
        SignInActivity.minimize_app = false;
        SignInActivity asking = Robolectric.setupActivity(SignInActivity.class);
        // Both storage permissions are requested together, write first.
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE),
                Arrays.asList(shadowOf(asking).getLastRequestedPermission().requestedPermissions));
        File folder = new File(Environment.getExternalStorageDirectory(), "Download/Email Extractor");
        assertFalse(folder.exists());

        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        // A fresh launch after granting; the download folder exists once setup has finished.
        SignInActivity activity = Robolectric.setupActivity(SignInActivity.class);
        assertEquals("From email", ((CheckBox) activity.findViewById(R.id.fromemail)).getText().toString());
        assertEquals("Body mail", ((CheckBox) activity.findViewById(R.id.bodymail)).getText().toString());
        assertEquals("Login", ((Button) activity.findViewById(R.id.login)).getText().toString());
        assertTrue(folder.isDirectory());
    }
}
