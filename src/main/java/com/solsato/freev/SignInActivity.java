/*
 * Signs the device's Google account into Gmail over IMAP and hands the resulting folder names to
 * the next screen. A click on the login button runs selectAccount, which checks the network and,
 * on newer SDKs, the GET_ACCOUNTS permission, then starts one of two AsyncTasks that list Google
 * accounts. With several accounts their names go to TidActivity. With one, getTokenForAccount asks
 * for an OAuth2 token, and its callback connects to imap.gmail.com, filters the folders into
 * folderlist_add and stores the token through the helper. Two seconds after the task ends,
 * onPostExecute either opens MailFolderActivity with that list or, if it is still empty, starts
 * the lookup again.
 */
package com.solsato.freev;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StrictMode;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.solsato.freev.helper.SolsaToHelper;
import com.solsato.freev.pojo.Token;
import com.google.code.oauth2.OAuth2Authenticator;
import com.sun.mail.imap.IMAPStore;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.mail.Folder;

public class SignInActivity extends AppCompatActivity {
	/**
	 * Matched in onRequestPermissionsResult to tell the accounts request apart from the storage
	 * request, which onCreate sends with code 1.
	 */
	private static final int REQUEST_GET_ACCOUNT = 112;
	AccountManager mAccountManager;
    /**The IMAPStore */
	IMAPStore imapStore;
	/**The list which contains account information **/
	List<String> list;
	/**The list which contains subfolders of email */
	List<String> subfolders;
	/**The folder list */
	List<String> folderlist;
	/** The account name */
	static String acname;
	/**The token for account name*/
	static String token;
	/**The folder list*/
	List<String> folderlist_add = new ArrayList<>();
	/**The view for Email address*/
	TextView textview_email_address;
	TextView textview_from;
	TextView textview_to;
	TextView textview_extraction_option;
	TextView textview_message_range;
	CheckBox fromemail;
	CheckBox bodymail;
	/** The connectivity manager **/
	ConnectivityManager cm;
	/**The message range inputs*/
	EditText from;
	EditText to;
	/**Font style*/
	Typeface face;
	SolsaToHelper helper;
	/**
	 * Static flag set just before leaving for another activity; while it is true, a newly created
	 * instance calls finish at the start of onCreate.
	 */
	public static boolean minimize_app = false;
	AsyncTask task;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// finish only schedules the close, so the rest of onCreate still runs and sets up the
		// layout.
		if (minimize_app) {
			finish();
		}
		setContentView(R.layout.email_extratcor_home);
		ActionBar actionBar = getSupportActionBar();
		actionBar.hide();
		// Allow network access on the main thread for the IMAP connection.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.
				Builder().
				permitAll().build();
		StrictMode.setThreadPolicy(policy);
		face = Typeface.createFromAsset(getAssets(), "calibri.otf");
		helper = new SolsaToHelper(getApplicationContext());
		textview_email_address = (TextView) findViewById(R.id.textview_email_address);
		textview_email_address.setTypeface(face);
		fromemail = (CheckBox) findViewById(R.id.fromemail);
		fromemail.setTypeface(face);
		bodymail = (CheckBox) findViewById(R.id.bodymail);
		bodymail.setTypeface(face);
		textview_message_range = (TextView) findViewById(R.id.textview_message_range);
		textview_message_range.setTypeface(face);
		textview_from = (TextView) findViewById(R.id.textview_from);
		textview_from.setTypeface(face);
		textview_to = (TextView) findViewById(R.id.textview_to);
		textview_to.setTypeface(face);
		from = (EditText) findViewById(R.id.from);
		from.setTypeface(face);
		to = (EditText) findViewById(R.id.to);
		to.setTypeface(face);
		Button login = (Button) findViewById(R.id.login);
		login.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The options are kept for SolsaToMain, which reads them when a folder is chosen.
				getSharedPreferences("options", MODE_PRIVATE).edit()
						.putBoolean("fromemail", fromemail.isChecked())
						.putBoolean("bodymail", bodymail.isChecked())
						.putString("from", from.getText().toString())
						.putString("to", to.getText().toString()).apply();
				fetchaccount();

			}
		});
		subfolders = new ArrayList<>();
		folderlist = new ArrayList<>();
		list = new ArrayList<>();
		// The download folder is made only when both storage permissions are granted; otherwise
		// they are requested, and since code 1 is not handled below, the folder is made on a later
		// launch.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (ContextCompat.checkSelfPermission(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
					&& ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
				String path = Environment.getExternalStorageDirectory().toString() + "/Download/Email Extractor";
				File fileToSave = new File(path);
				fileToSave.mkdirs();
			} else {
				ActivityCompat.requestPermissions(
						this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
						1);

			}

		} else { //permission is automatically granted on sdk<23 upon installation
			String path = Environment.getExternalStorageDirectory().toString() + "/Download/Email Extractor";
			File fileToSave = new File(path);
			fileToSave.mkdirs();
		}
	}

	/**
	 * Account lookup used on SDK 22 and lower, while a progress dialog is shown
	 */
	public class BackgroundTaskKitkat extends AsyncTask<String, Void, String> {
		private ProgressDialog pDialog;
		TextView textView_loading;

		@Override
		protected String doInBackground(String... params) {
			// The result is a tag read by onPostExecute: "single", "multiple", or a message that
			// is shown as a toast.
			String res;
			mAccountManager = AccountManager.get(SignInActivity.this);
			Account[] accounts = mAccountManager.getAccountsByType("com.google");
			if (accounts.length == 0) {
				res = "No Google account found";

			} else if (accounts.length == 1) {
				res = "single";
				// This only starts the token request; its callback runs later, so folderlist_add
				// may still be empty when onPostExecute fires.
				getTokenForAccount(accounts[0]);

			} else {
				res = "multiple";
				String[] accountNames = new String[accounts.length];
				for (int i = 0; i < accounts.length; i++) {
					accountNames[i] = accounts[i].name;

				}
				// Replaces the shared list that onPostExecute passes to TidActivity.
				list = new ArrayList<String>(Arrays.asList(accountNames));

			}
			return res;

		}

		@Override
		protected void onPreExecute() {
			pDialog = new ProgressDialog(SignInActivity.this, R.style.StyledDialog);
			pDialog.show();
			// Setting the content after show swaps in the custom layout; back cancels the dialog
			// but an outside touch does not.
			pDialog.setContentView(R.layout.custom_progressdialog);
			textView_loading = (TextView) pDialog.findViewById(R.id.textView_loading);
			textView_loading.setTypeface(face);
			pDialog.setCancelable(true);
			pDialog.setCanceledOnTouchOutside(false);
		}

		@Override
		protected void onPostExecute(String result) {
			if (result.equalsIgnoreCase("single")) {
				// The 2000 ms delay lets the token callback fill folderlist_add before the list is
				// checked.
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					public void run() {

						if (pDialog.isShowing()) {
							pDialog.dismiss();
						}
						// An empty list means the folder fetch did not finish or failed; with a
						// token, fetchaccount restarts the whole lookup, so this can repeat every
						// two seconds until folders arrive, and without a token nothing more
						// happens.
						if (folderlist_add.size() == 0) {
							folderlist_add = new ArrayList<>();
							folderlist = new ArrayList<>();
							if (token != null) {
								fetchaccount();

							}
						} else {
							// Set only when leaving, so a new instance of this screen closes at
							// once.
							minimize_app = true;
							Intent i = new Intent(SignInActivity.this, MailFolderActivity.class);
							i.putStringArrayListExtra("list", (ArrayList<String>) folderlist_add);
							startActivity(i);
							overridePendingTransition(R.anim.sl_up, R.anim.sl_down);
						}


					}
				}, 2000);

			} else if (result.equalsIgnoreCase("multiple")) {
				if (pDialog.isShowing()) {
					pDialog.dismiss();
				}
				minimize_app = true;
				Intent i = new Intent(getApplicationContext(), TidActivity.class);
				i.putStringArrayListExtra("list", (ArrayList<String>) list);
				startActivity(i);
				overridePendingTransition(R.anim.sl_up, R.anim.sl_down);
			} else {
				// Reached only for the "No Google account found" message.
				pDialog.dismiss();
				Toast.makeText(getApplicationContext(), result, Toast.LENGTH_LONG).show();
			}
		}

	}

	/**
	 * Background task looking up the Google accounts while a progress dialog is shown
	 */
	public class BackgroundTask extends AsyncTask<String, Void, String> {
		private ProgressDialog pDialogs;
		TextView textView_loading;

		@Override
		protected String doInBackground(String... params) {
			String res;
			final AccountManager manager = AccountManager.get(SignInActivity.this);
			final Account[] accounts = manager.getAccountsByType("com.google");
			if (accounts.length == 0) {
				res = "No Google account found";

			} else if (accounts.length == 1) {
				res = "single";
				getTokenForAccount(accounts[0]);
			} else {
				res = "multiple";
				String[] accountNames = new String[accounts.length];
				for (int i = 0; i < accounts.length; i++) {
					accountNames[i] = accounts[i].name;

				}
				list = new ArrayList<>(Arrays.asList(accountNames));

			}

			return res;

		}

		@Override
		protected void onPreExecute() {
			pDialogs = new ProgressDialog(SignInActivity.this, R.style.StyledDialog);
			pDialogs.show();
			pDialogs.setContentView(R.layout.custom_progressdialog);
			textView_loading = (TextView) pDialogs.findViewById(R.id.textView_loading);
			textView_loading.setTypeface(face);
			pDialogs.setCancelable(true);
			pDialogs.setCanceledOnTouchOutside(false);
		}

		@Override
		protected void onPostExecute(String result) {
			if (result.equalsIgnoreCase("single")) {
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					public void run() {

						if (pDialogs.isShowing()) {
							pDialogs.dismiss();
						}

						if (folderlist_add.size() == 0) {
							folderlist_add = new ArrayList<>();
							folderlist = new ArrayList<>();
							if (token != null) {
								fetchaccount();

							}
						} else {
							// Set only when leaving, as in BackgroundTaskKitkat.
							minimize_app = true;
							Intent i = new Intent(SignInActivity.this, MailFolderActivity.class);
							i.putStringArrayListExtra("list", (ArrayList<String>) folderlist_add);
							startActivity(i);
							overridePendingTransition(R.anim.sl_up, R.anim.sl_down);
						}

					}
				}, 2000);

			} else if (result.equalsIgnoreCase("multiple")) {
				minimize_app = true;
				if (pDialogs.isShowing()) {
					pDialogs.dismiss();
				}
				Intent i = new Intent(SignInActivity.this, TidActivity.class);
				i.putStringArrayListExtra("list", (ArrayList<String>) list);
				// No transition animation here, unlike the other task.
				startActivity(i);
			} else {
				pDialogs.dismiss();
				Toast.makeText(getApplicationContext(), result, Toast.LENGTH_LONG).show();
			}
		}

	}

	private void selectAccount() {
		try {
			cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
			// All three checks must pass: network info present, available and connected.
			if (cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isAvailable()
					&& cm.getActiveNetworkInfo().isConnected()) {
				// Above LOLLIPOP_MR1, that is API 23 and later, GET_ACCOUNTS is a runtime
				// permission.
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
					if (isGETACCOUNTSAllowed()) {
						task= new BackgroundTask().execute();
					} else {

						// When the user grants it, onRequestPermissionsResult starts the lookup
						// itself.
						requestGET_ACCOUNTSPermission();

					}
				} else {
                 task = new BackgroundTaskKitkat().execute();
				}
			} else {
				Toast toast = Toast.makeText(this, "Check Your Network Connection", Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Requesting permission to acces Account
	 **/
	private void requestGET_ACCOUNTSPermission() {
		if (ActivityCompat.shouldShowRequestPermissionRationale(SignInActivity.this, android.Manifest.permission.GET_ACCOUNTS)) {

		}
		// And finally ask for the permission
		ActivityCompat.requestPermissions(SignInActivity.this, new String[]{android.Manifest.permission.GET_ACCOUNTS}, REQUEST_GET_ACCOUNT);
	}

	/**
	 * Checking whether the runtime permission to access the account is allowed
	 **/
	private boolean isGETACCOUNTSAllowed() {

		if (ContextCompat.checkSelfPermission(SignInActivity.this, android.Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED) {
			return true;
		}
		return false;
	}

	/**Response of the permission request*/
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

		// Only the accounts request is handled; on denial nothing runs and the user has to press
		// login again.
		if (requestCode == REQUEST_GET_ACCOUNT) {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				task= new BackgroundTask().execute();

			}
		}
	}

	/**Starts the account selection*/
	public void fetchaccount() {
		// The single entry point, used by the login button and by the delayed retry in both tasks.
		selectAccount();

	}

	/**Callback receiving the auth token */
	private class OnTokenAcquired implements
			AccountManagerCallback<Bundle> {
		@Override
		public void run(AccountManagerFuture<Bundle> result) {
			try {
				// getResult throws the caught exceptions when the user cancels, authentication
				// fails or the network fails.
				Bundle bundle = result.getResult();
				// Any token from an earlier run is invalidated in the AccountManager cache before
				// the new one replaces it.
				if (token != null && !token.isEmpty()) {
					AccountManager.get(SignInActivity.this).invalidateAuthToken(
							"com.google", token);
				}
				token = bundle
						.getString(AccountManager.KEY_AUTHTOKEN);
				// Folders are fetched only while the list is empty; onResume clears it, so each
				// return to this screen fetches again.
				if (folderlist_add.size() == 0) {

					/** Get Mail Folder from Gmail **/
					try {
						// No handler was passed to getAuthToken, so this callback runs on the main
						// thread, and the IMAP connection on port 993 relies on the StrictMode
						// policy set in onCreate.
						imapStore = OAuth2Authenticator.connectToImap(
								"imap.gmail.com", 993, acname, token, true);
						// The pattern "*" lists folders at every depth, not just the top level.
						Folder[] folders = imapStore
								.getDefaultFolder().list("*");
						folderlist.clear();
						for (Folder fol : folders) {
							// getName is the last path segment, so "[Gmail]/Spam" has the name
							// "Spam" and is dropped, as is the "[Gmail]" parent itself.
							if (!fol.getName().equals("Spam")) {
								if (!fol.getName().equals("Drafts")) {
									if (!fol.getName().equals("Trash")) {
										if (!fol.getName().equals("All Mail")) {
											if (!fol.getName().equals("Important")) {
												if (!fol.getName().equals("Starred")) {
													if (!fol.getName().equals("[Gmail]")) {
														subfolders.add(fol.getFullName());
														// A full name containing "/" marks a nested folder,
														// shown indented by nine spaces; for example
														// "Work/Reports" becomes "         Reports".
														if (fol.getFullName().contains("/")) {
															folderlist.add("         " + fol.getName());
														} else {
															folderlist.add(fol.getName());
														}
													}
												}
											}
										}
									}
								}
							}
						}
						imapStore.close();
						// Runs only when the listing above completed without an exception.
						helper.delete();
					} catch (IOException e) {
						Toast.makeText(getBaseContext(), "Check Your Network Connection", Toast.LENGTH_LONG).show();
					} catch (Exception e) {
						// A refused login or a failed listing is told, stores nothing and ends the
						// retries: the token is dropped, so the next login asks for a fresh one.
						Toast.makeText(getBaseContext(), e.getMessage(), Toast.LENGTH_LONG).show();
						AccountManager.get(SignInActivity.this).invalidateAuthToken("com.google", token);
						token = null;
						return;
					}
					// An empty list makes onPostExecute retry.
					folderlist_add.addAll(folderlist);
					Token object = new Token();
					object.setToken(token);
					object.setAc_name(acname);
					// The token row is saved only when the helper holds none, so a stored earlier
					// token is kept.
					if (helper.getTokenCount() == 0) {
						helper.insertToken(object);
					}
				}

			} catch (OperationCanceledException e) {
				// Without a token the delayed check does not ask again.
				token = null;
			} catch (AuthenticatorException e) {
				token = null;
				// The message is prefixed with "authe" to mark an authentication failure.
				Toast toast = Toast.makeText(SignInActivity.this,
						"authe" + e.getMessage(), Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
				e.printStackTrace();
			} catch (IOException e) {
				token = null;
				Toast toast = Toast.makeText(SignInActivity.this,
						"Check Your Network  Connection", Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
				e.printStackTrace();
			}
		}
	}

	/**Requests an auth token for the account*/
	private void getTokenForAccount(Account account) {
		Bundle options = new Bundle();
		// Stored in the static field before the request so the callback can use it as the IMAP
		// user name.
		acname = account.name;
		Log.e("atg", "account name" + acname);

		AccountManager.get(this).getAuthToken(account,
				"oauth2:https://mail.google.com", options, this,
				new OnTokenAcquired(), null);

	}

	@Override
	public void onResume() {
		super.onResume();
		// Clearing the list makes the next token callback fetch folders again instead of reusing
		// the old ones.
		folderlist_add = new ArrayList<>();
	}

	@Override
	public void onBackPressed() {
		// Back goes to the home screen, then System.exit ends the process, which also resets the
		// static fields minimize_app, acname and token.
		Intent MyIntent = new Intent(Intent.ACTION_MAIN);
		MyIntent.addCategory(Intent.CATEGORY_HOME);
		MyIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(MyIntent);
		finish();
		System.exit(0);

	}
}
