/*
 * Lets the user pick one of the device's Google accounts, get an OAuth2 token for Gmail IMAP
 * access, list that mailbox's folders and then open the folder screen with them. A row tap in
 * AccountAdapter calls showAccountInformation, whose BackgroundTaskImap runs gotAccount;
 * gotAccount checks connectivity and requests a token, and the OnTokenAcquired callback logs in
 * over IMAP, fills folderlist and subfolders, and may store the token through the helper. Because
 * the token request returns at once, onPostExecute polls with a two-second timer: an empty
 * folderlist with a live token repeats the attempt, while a filled one starts MailFolderActivity.
 */
package com.solsato.freev;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.StrictMode;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solsato.freev.helper.SolsaToHelper;
import com.solsato.freev.pojo.Token;
import com.google.code.oauth2.OAuth2Authenticator;
import com.sun.mail.imap.IMAPStore;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.mail.Folder;

public class TidActivity extends AppCompatActivity{
	AccountManager mAccountManager;
	ConnectivityManager cm;
	String title;
	Activity activity;
	IMAPStore imapStore;
    SolsaToHelper helper;
	List<String> lists=new ArrayList<>();
	/**
	 * Display names of the kept IMAP folders, filled by OnTokenAcquired and read by the timer to
	 * choose between retrying and opening MailFolderActivity; subfolders holds the matching full
	 * names in the same order.
	 */
	List<String> folderlist;
	/**
	 * Static, so the last token outlives this activity instance; OnTokenAcquired invalidates it
	 * before taking a new one, and a null value stops the timer's retry.
	 */
	static String acname,token;
	SharedPreferences pref;
	List<String> subfolders;
	ListView listView_accounts;
	Context context;
	/**
	 * Progress dialog opened on a row tap and dismissed in OnTokenAcquired; BackgroundTaskImap
	 * keeps a separate dialog of its own under the same name.
	 */
	ProgressDialog pDialogs;
	AccountAdapter adapter;
	Typeface face;
	TextView textView_loading;
	CountDownTimer timer;
	static int static_position;
      @Override
      protected void onCreate(Bundle savedInstanceState) {
    	  super.onCreate(savedInstanceState);
              setContentView(R.layout.new_callout);

          // Allowing every operation on the main thread lets the IMAP login in OnTokenAcquired run
          // there, since AccountManager delivers that callback on the main thread when no handler
          // is given.
          StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                  .permitAll().build();
          StrictMode.setThreadPolicy(policy);
		try {

			// Replaces the default action bar title with a custom header whose title and icon both
			// open the logout dialog; any exception while building it is swallowed so the screen
			// still loads.
			ActionBar mActionBar = getSupportActionBar();
			mActionBar.setDisplayShowHomeEnabled(true);
			mActionBar.setDisplayShowTitleEnabled(false);
			mActionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#ffffff")));

			LayoutInflater mInflater = LayoutInflater.from(this);

			View mCustomView = mInflater.inflate(R.layout.new_ticket_header, null);

			final TextView mTitleTextView = (TextView) mCustomView.findViewById(R.id.textView);
			face = Typeface.createFromAsset(getAssets(), "calibri.otf");
			mTitleTextView.setTypeface(face, Typeface.BOLD);
			mTitleTextView.setText("Select Email Id");

			mTitleTextView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {

					showDialogue();
				}
			});

			ImageView menu_navigation = (ImageView) mCustomView.findViewById(R.id.imageView1);
			menu_navigation.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {

					// Posting with a 1 ms delay runs the dialog on a later pass of the main looper
					// rather than inside the click itself.
					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {

						@Override
						public void run() {

							showDialogue();
						}
					}, 1);
				}
			});

			mActionBar.setCustomView(mCustomView);
			mActionBar.setDisplayShowCustomEnabled(true);
		}catch (IndexOutOfBoundsException e) {
		}catch (Exception e) {
		}

          helper = new SolsaToHelper(getApplicationContext());
          title = "Select Email Id";
          activity = this;
          context = getApplicationContext();
          folderlist = new ArrayList<String>();
          subfolders = new ArrayList<String>();
          listView_accounts = (ListView) findViewById(R.id.list_view);



		  final EditText searchview=(EditText)findViewById(R.id.search_view);
		  final Typeface face = Typeface.createFromAsset(activity.getAssets(), "calibri.otf");
		  searchview.setTypeface(face);
		  searchview.setTextSize(20);



          // The rows show the account names passed in by the caller, in the order of the device's
          // Google accounts.
          ArrayList<String> list = getIntent().getStringArrayListExtra("list");
          // The adapter keeps this list object for display and a separate copy for filtering, so
          // the search box can narrow the rows and restore them.
          adapter = new AccountAdapter(this, list);
    	  listView_accounts.setAdapter(adapter);




          // Only afterTextChanged acts: each edit refilters the rows against the full account
          // list.
          searchview.addTextChangedListener(new TextWatcher() {

			  @Override
			  public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			  }

			  @Override
			  public void onTextChanged(CharSequence s, int start, int before, int count) {

			  }

			  @Override
			  public void afterTextChanged(Editable s) {

				  adapter.filter(s.toString());
			  }
		  });

      }

	  @Override
	  public void onBackPressed() {
		  // Back never leaves the screen directly; it goes through the logout dialog.
		  showDialogue();
	  }

	//login action
    public void showAccountInformation(int position) {
		// Starts one login attempt for the account at this index among the device's Google
		// accounts; the timer in onPostExecute may call this again with the same index to retry.
		new BackgroundTaskImap(position).execute();

    }

	//Authenticating user into gmail
    public void gotAccount(int position) {
    	cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		// All three checks on the active network must pass; getActiveNetworkInfo returns null with
		// no network, and the first test catches that before the other calls.
		if(cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isAvailable() && cm.getActiveNetworkInfo().isConnected()) {

    	Account[] accounts =
                AccountManager.get(TidActivity.this).getAccountsByType("com.google");
    	// The index must be in range of the device's Google accounts at this moment; if that list
    	// has shrunk since the rows were built, this throws.
    	Account account = accounts[position];
    	getTokenForAccount(account);
		}else {
			// No retry while offline. This runs in doInBackground, so the toast is shown on the
			// main thread.
			token = null;
			runOnUiThread(new Runnable() {
				public void run() {
					Toast toast=Toast.makeText(TidActivity.this, "Check Your Network Connection", Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				}
			});
		}
    }

	//To get token for user to access his imap server and get all information
	  private void getTokenForAccount(Account account) {
		  // The activity is passed so AccountManager can show its own permission prompt, and the
		  // null handler puts OnTokenAcquired on the main thread.
		  Bundle options = new Bundle();
	     // Kept statically because the callback uses it as the IMAP user name.
	     acname = account.name;
		  Log.e("atg", "account name"+acname);
		    AccountManager.get(this).getAuthToken(
		        account,
		        "oauth2:https://mail.google.com", 
		        options,
		        this,
		        new OnTokenAcquired(),
		        null);
	  }
          
          /**
           * Runs when the token request completes: it turns the token into a folder listing and
           * maps each failure to a toast, resetting token so the timer does not retry.
           */
          private class OnTokenAcquired implements AccountManagerCallback<Bundle> {
	  
		@SuppressWarnings("deprecation")
		@Override
	  public void run(AccountManagerFuture<Bundle> result) {
	    try {
	      // getResult waits for the request to finish and throws the three checked exceptions
	      // handled at the end of this method.
	      final Bundle bundle = result.getResult();
	      // The previous token, if any, is invalidated before the new one replaces it, so
	      // AccountManager drops it from its cache.
	      if (token != null && !token.isEmpty()) // cache token not null
	      AccountManager.get(TidActivity.this).invalidateAuthToken("com.google", token); // invalidate it; for fresh communication
	     
	      token =  bundle.getString(AccountManager.KEY_AUTHTOKEN);
	      try{
	    	  // Logs in to Gmail's IMAP server on port 993 with the account name and the new
	    	  // token.
	    	  imapStore = OAuth2Authenticator.connectToImap("imap.gmail.com", 993, acname, token, true);
	            Folder[] folders = imapStore.getDefaultFolder().list("*");
	            // Cleared before refilling so a retry does not append to an earlier listing;
	            // subfolders is not cleared and keeps growing across attempts.
	            folderlist.clear();
	            for (Folder fol : folders) {
					// Folders named Spam, Drafts, Trash, All Mail, Important, Starred and the
					// [Gmail] parent are skipped by their short name; the rest keep the server's
					// order in both lists.
					if( !fol.getName().equals("Spam") && !fol.getName().equals("Drafts") && !fol.getName().equals("Trash")
							&& !fol.getName().equals("All Mail") && !fol.getName().equals("Important") &&
							!fol.getName().equals("Starred") && !fol.getName().equals("[Gmail]"))
				{
					subfolders.add(fol.getFullName());
					// A full name with a slash marks a nested folder, shown as its short name
					// after nine spaces; for example Work/Clients is shown as an indented Clients.
					if (fol.getFullName().contains("/")){
						folderlist.add("         "+fol.getName());
					} else
					folderlist.add(fol.getName());
				}
					}
	            imapStore.close();
	            helper.delete();
	    }
	    catch (IOException e){
	    	Toast.makeText(getBaseContext(), "Check Your Network Connection", Toast.LENGTH_LONG).show();
	    }
	    catch(Exception e){
	    	// A refused login or a failed listing is told and ends the retries: the token is
	    	// dropped, so nothing is stored and the next tap asks for a fresh one.
	    	Toast.makeText(getBaseContext(), e.getMessage(), Toast.LENGTH_LONG).show();
	    	AccountManager.get(TidActivity.this).invalidateAuthToken("com.google", token);
	    	token = null;
	    }
	      // Reached after a listing or a caught IMAP failure, this closes the row-tap dialog
	      // before the token row is considered.
	      if (pDialogs.isShowing()) {
				  pDialogs.dismiss();
			  }
	      Token object=new Token();
      		object.setToken(token);
      		object.setAc_name(acname);
      		// A token row is written only when none exists and the login worked. An existing row is
      		// never overwritten here.
      		if(helper.getTokenCount()==0 && token != null)
      		{
      			helper.insertToken(object);
      		}
	    }  catch (OperationCanceledException e) {
	    	// A cancelled request clears the token, which stops the timer from retrying.
	    	token = null;
	    	pDialogs.dismiss();
	    	Toast toasts=Toast.makeText(TidActivity.this, e.getMessage(), Toast.LENGTH_LONG);
	    	toasts.setGravity(Gravity.CENTER, 0, 0);
	    	toasts.show();
	    } catch (AuthenticatorException e) {
		token = null;
		pDialogs.dismiss();
		Toast toasts=Toast.makeText(TidActivity.this, e.getMessage(), Toast.LENGTH_LONG);
		toasts.setGravity(Gravity.CENTER, 0, 0);
		toasts.show();
	} catch (IOException e) {
		token = null;
		pDialogs.dismiss();
		Toast toasts=Toast.makeText(TidActivity.this, "Check Your Network  Connection", Toast.LENGTH_LONG);
    	toasts.setGravity(Gravity.CENTER, 0, 0);
    	toasts.show();
	}
      }
      
      }

	//Go to main page
    public void showMainPage() {
			// Opens the folder screen with the display names, the same step the timer performs
			// after a listing arrives.
			Intent i = new Intent(getApplicationContext(), MailFolderActivity.class);
			i.putStringArrayListExtra("list", (ArrayList<String>) folderlist);
			startActivity(i);
			overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
	
		
}

	@Override
	public void onDestroy() {
	  super.onDestroy();
	  // A login still waiting on its timer neither retries nor opens the folder screen.
	  if (timer != null) timer.cancel();
	  // freeMemory only asks the runtime to finalize and collect; the collector may ignore these
	  // requests.
	  freeMemory();
	}

	public  void freeMemory() {

		System.runFinalization();
		Runtime.getRuntime().gc();
		System.gc();

	}
	/**
	 * Runs gotAccount off the main thread. Since getAuthToken returns at once, doInBackground
	 * finishes before the folders arrive, and onPostExecute waits on a timer instead.
	 */
	public class BackgroundTaskImap extends AsyncTask<String, Void, String> {
		private ProgressDialog pDialogs;
   	  int position;

		  public BackgroundTaskImap(int position) {

			  this.position = position;
		  }

		  @Override
		  protected String doInBackground(String... params) {

			  gotAccount(position);
			  return "";
		  }

		  @Override
		  protected void onPreExecute() {
			  // This dialog is separate from the row-tap dialog in the activity field, and only
			  // this one is closed in onPostExecute.
			  pDialogs = new ProgressDialog(TidActivity.this, R.style.StyledDialog);
			  pDialogs.show();
			  pDialogs.setContentView(R.layout.custom_progressdialog);
			  TextView textView_loading = (TextView) pDialogs.findViewById(R.id.textView_loading);
			  textView_loading.setTypeface(face);
			  pDialogs.setCancelable(true);
			  pDialogs.setCanceledOnTouchOutside(false);
		  }

		  @Override
		  protected void onPostExecute(String result) {

			  if (pDialogs.isShowing()) {
				  pDialogs.dismiss();
			  }
			  // Waits two seconds; onTick does nothing. Example: if the callback has not filled
			  // folderlist yet but a token is set, the attempt starts again for the same position,
			  // so the loop ends only when folders arrive or token becomes null.
			  timer = new CountDownTimer(2000, 1000) {
				  public void onTick(long millisUntilFinished) {
				  }

				  public void onFinish() {
					  if (folderlist.size() == 0) {

						  if (token != null)
							  showAccountInformation(position);
					  } else {
						  Intent i = new Intent(
								  getApplicationContext(),
								  MailFolderActivity.class);
						  i.putStringArrayListExtra("list", (ArrayList<String>) folderlist);
						  startActivity(i);
						  overridePendingTransition(R.anim.slide_in,
								  R.anim.slide_out);
						  if (pDialogs.isShowing()) {
							  pDialogs.dismiss();
						  }

					  }
				  }
			  }.start();
		  }

	  }
	  public void showDialogue()
	  {
          // Confirmation dialog shown from the header, its icon and the back key: declineButton
          // signs out to SignInActivity and textview_no just closes it.
          final Dialog dialog = new Dialog(this);
          dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
          dialog.setContentView(R.layout.dialog_logout);
          Typeface face = Typeface.createFromAsset(getAssets(), "calibri.otf");
          TextView text = (TextView) dialog.findViewById(R.id.textDialog);
          text.setTypeface(face);
          dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_PANEL);
          dialog.show();
          final TextView declineButton = (TextView) dialog.findViewById(R.id.declineButton);
          declineButton.setTypeface(face);
          final TextView textview_no = (TextView) dialog.findViewById(R.id.textview_no);
          textview_no.setTypeface(face);

		  textview_no.setOnClickListener(new View.OnClickListener() {
			  public void onClick(View view) {

				  dialog.dismiss();
			  }
		  });
		  declineButton.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View v) {

                  // The flags clear the task, so this screen and any below it are gone and
                  // SignInActivity starts a new task; minimize_app is reset first.
                  SignInActivity.minimize_app = false;
                  dialog.dismiss();
                  Intent mainIntent = new Intent(TidActivity.this, SignInActivity.class);
                  mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                          | Intent.FLAG_ACTIVITY_NEW_TASK);
                  startActivity(mainIntent);
                  activity.overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
              }
          });
	  }

	/**
	 * Shows account names and filters them in place: list is what the rows show and is the
	 * caller's list object, while arraylist is a fixed copy taken at construction.
	 */
	public class AccountAdapter extends BaseAdapter {
		Context mContext;
		LayoutInflater inflater;
		private List<String> list = null;
		private ArrayList<String> arraylist;

		public AccountAdapter(Context context, List<String> list) {

			mContext = context;
			this.list = list;
			inflater = LayoutInflater.from(mContext);
			this.arraylist = new ArrayList<String>();
			// The copy is the source for every filter, so filtering never loses names; a null list
			// would throw here.
			this.arraylist.addAll(list);
		}

		public class ViewHolder {

			RelativeLayout relative;
			TextView terminal_id, textView_customer_name;

		}

		@Override
		public int getCount() {

			return list.size();
		}

		@Override
		public String getItem(int position) {

			return list.get(position);
		}

		@Override
		public long getItemId(int position) {

			return position;
		}

		@Override
		public View getView(final int position, View view, ViewGroup parent) {

			final ViewHolder holder;
			// Recycled rows reuse the holder stored in their tag, so inflation and font loading
			// happen only for new rows.
			if (view == null) {
				holder = new ViewHolder();
				view = inflater.inflate(R.layout.custom_terminalid_row, null);

				holder.relative = (RelativeLayout) view.findViewById(R.id.relative);

				holder.terminal_id = (TextView) view.findViewById(R.id.terminalid);
				holder.textView_customer_name = (TextView) view.findViewById(R.id.textView_customer_name);
				final Typeface face = Typeface.createFromAsset(mContext.getAssets(),
						"calibri.otf");
				holder.terminal_id.setTypeface(face, Typeface.BOLD);
				holder.textView_customer_name.setTextSize(20);
				holder.terminal_id.setTypeface(face);
				holder.terminal_id.setTextSize(20);

				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}

			holder.terminal_id.setText(list.get(position));

			// A new listener is set on every bind so the captured position matches the row's
			// current content.
			view.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {

					pDialogs = new ProgressDialog(TidActivity.this, R.style.StyledDialog);
					pDialogs.show();
					pDialogs.setContentView(R.layout.custom_progressdialog);
					textView_loading = (TextView) pDialogs.findViewById(R.id.textView_loading);
					textView_loading.setTypeface(face);
					pDialogs.setCancelable(true);
					pDialogs.setCanceledOnTouchOutside(false);
					// The name is read from the filtered list and then looked up in the full copy;
					// with duplicate names indexOf gives the first match.
					String selected_value = list.get(position);
					static_position = position;
					// The row's place in the full list is the account's index, also after a search.
					showAccountInformation(arraylist.indexOf(selected_value));

				}
			});

			return view;
		}


		public void filter(String charText) {
			charText = charText.toLowerCase(Locale.getDefault());
			list.clear();
			if (charText.length() == 0) {
				list.addAll(arraylist);
			} else {
				for (String name : arraylist) {

					if (name.toLowerCase(Locale.getDefault()).contains(charText)) {
						list.add(name);
					}
				}
			}
			// Makes the list view re-read getCount and rebind its rows from the changed list.
			notifyDataSetChanged();
		}

	}

}
