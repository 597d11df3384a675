/*
 * Lists mail folder names received in the "list" intent extra and narrows them as the user types
 * in the search box. Two seconds after a row is tapped, it opens SolsaToMain with that folder's
 * name. onCreate first builds a custom action bar whose title and icon close the screen, then
 * reads the token and wires up the adapter, the row tap and the search watcher. The list field and
 * the adapter's folderlist are one ArrayList object, so filter rewrites the field in place and a
 * tapped position indexes exactly what is shown. The pending countdown is kept in a field so
 * onDestroy can cancel it.
 */
package com.solsato.freev;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solsato.freev.helper.SolsaToHelper;
import com.solsato.freev.pojo.Token;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Shows the folder names passed in the "list" extra, filters them by the search box, and opens
 * SolsaToMain for the folder tapped.
 */
public class MailFolderActivity extends AppCompatActivity {


    ListView listView_folders;
    /**
     * The ArrayList from the intent; the adapter shows this same object and filter clears and
     * refills it, so after a search it holds only the matching names.
     */
    ArrayList<String> list;
    FolderAdapter adapter;
    List<String> lists = new ArrayList<>();
    String acname;
    String token;
    Typeface face;
    SolsaToHelper helper;
    String title;

    SharedPreferences pref;

    ProgressDialog pDialog;
    Context context;
    Activity activity;
    ListView textView_load;

    /**
     * Only the most recently started countdown is held here; each tap replaces it.
     */
    CountDownTimer timer;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_callout);
        // If any step here throws, for example when there is no support action bar, the exception
        // is swallowed and setup continues below without the custom header.
        try {

            final ActionBar mActionBar = getSupportActionBar();
            mActionBar.setDisplayShowHomeEnabled(true);
            mActionBar.setDisplayShowTitleEnabled(false);
            mActionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#ffffff")));

            LayoutInflater mInflater = LayoutInflater.from(this);

            View mCustomView = mInflater.inflate(R.layout.new_ticket_header, null);
            final TextView mTitleTextView = (TextView) mCustomView
                    .findViewById(R.id.textView);
            // Stored in the field because FolderAdapter rows use it; if an earlier line in this
            // try throws, the field stays null and rows keep the default typeface.
            face = Typeface.createFromAsset(getAssets(),
                    "calibri.otf");
            mTitleTextView.setTypeface(face, Typeface.BOLD);
            mTitleTextView.setText("Select Folder");



            //--title
            mTitleTextView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    finish();

                    // Called right after finish so the closing screen uses the slide-right exit
                    // animation.
                    overridePendingTransition(R.anim.slide_right_in,
                                R.anim.slide_right_out);

                }
            });

            //-navigation
            ImageView menu_navigation=(ImageView)mCustomView.findViewById( R.id.imageView1);
            menu_navigation.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // Posting with a 1 ms delay runs finish on a later pass of the main loop,
                    // after this click handler has returned.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            finish();
                            overridePendingTransition(R.anim.slide_right_in,
                                    R.anim.slide_right_out);
                        }
                    }, 1);
                }
            });

            mActionBar.setCustomView(mCustomView);
            // The custom header appears only once custom display is enabled; title display was
            // turned off above so the default title does not show alongside it.
            mActionBar.setDisplayShowCustomEnabled(true);


        } catch (IndexOutOfBoundsException ix) {

        } catch (Exception ex) {
        }

        title="Select Folder";

        activity=this;
        context=getApplicationContext();
        helper=new SolsaToHelper(getApplicationContext());
        listView_folders=(ListView)findViewById(R.id.list_view);
        final EditText searchview=(EditText)findViewById(R.id.search_view);
        // This local shadows the field face; the search box and the progress dialog text inside
        // the tap listener use this one.
        final Typeface face=Typeface.createFromAsset(activity.getAssets(),"calibri.otf");
        searchview.setTypeface(face);
        searchview.setTextSize(20);
        // A hint, so typing filters by what is typed alone.
        searchview.setHint("Search Folder");


        Token object=helper.get_Token();
        // The caller must supply a "list" extra; without it this is null and the adapter
        // constructor's addAll throws.
        list= getIntent().getStringArrayListExtra("list");
        acname=object.getAc_name();
        token=object.getToken();
        // Passing list itself, not a copy, ties this field to the adapter's shown rows.
        adapter = new FolderAdapter(MailFolderActivity.this,list);
        listView_folders.setAdapter(adapter);

        listView_folders.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // A new dialog is made on each tap; the field keeps only the latest, which
                // onFinish checks and dismisses.
                pDialog = new ProgressDialog(MailFolderActivity.this, R.style.StyledDialog);
                pDialog.show();
                pDialog.setContentView(R.layout.custom_progressdialog);

                TextView textView_load = (TextView) pDialog.findViewById(R.id.textView_loading);
                textView_load.setTypeface(face);
                // Back can cancel the dialog but a touch outside cannot; cancelling does not stop
                // the timer, so the folder still opens.
                pDialog.setCancelable(true);
                pDialog.setCanceledOnTouchOutside(false);

                // Read now, from the filtered list the row came from. Example: with Inbox, Sent
                // and Spam and the search "s", list is [Sent, Spam], so tapping row 1 opens Spam.
                final String folder_name=list.get(position);


                // show the progress dialog for two seconds before opening the chosen folder
                timer = new CountDownTimer(2000,1000) {
                    // Ticks come every second but do nothing; only onFinish, after 2000 ms, acts.
                    public void onTick(long millisUntilFinished) {
                    }
                    public void onFinish() {

                        Intent i = new Intent(MailFolderActivity.this, SolsaToMain.class);
                        // Sends the list as it is at this moment, so after a search the next
                        // screen gets only the matching names, for example [Sent, Spam].
                        i.putStringArrayListExtra("list", list);
                        i.putExtra("folder_name", folder_name);
                        startActivity(i);
                        overridePendingTransition(R.anim.slide_in,
                                R.anim.slide_out);

                        // The dialog may already be gone if the user pressed back during the wait.
                        if(pDialog.isShowing())
                        {
                            pDialog.dismiss();
                        }
                    }
                };
                timer.start();
            }
        });

        searchview.addTextChangedListener(new TextWatcher()
        {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,int count)
            {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,int after)
            {

            }

            @Override
            public void afterTextChanged(Editable s)
            {
                // Runs on every edit; clearing the box passes an empty string, which restores
                // every folder.
                adapter.filter(s.toString());


            }
        });



    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A folder tapped just before leaving is not opened from the closed screen.
        if (timer != null) timer.cancel();
    }


    /**
     * Backs the folder list: folderlist is what is shown, and arraylist is a full copy taken
     * at construction that searches filter from.
     */
    public class FolderAdapter extends BaseAdapter {

        private ProgressDialog pDialog;
        TextView textView_load;
        LayoutInflater inflater;
        private List<String> folderlist = null;
        Context mContext;
        private ArrayList<String> arraylist;



        /**
         * folderlist is kept by reference while arraylist gets its own copy, so later clears of
         * folderlist still leave the full set to filter from; the given list must not be null.
         */
        public FolderAdapter(Context context,
                             List<String> folderlist) {
            mContext = context;
            this.folderlist = folderlist;
            inflater = LayoutInflater.from(mContext);
            this.arraylist = new ArrayList<String>();
            this.arraylist.addAll(folderlist);

        }

        /**
         * Holds a row's views so recycled rows skip the findViewById lookups.
         */
        public class ViewHolder {
            TextView terminal_id,textView_customer_name;

            RelativeLayout relative;


        }

        @Override
        public int getCount() {
            return folderlist.size();
        }

        @Override
        public String getItem(int position) {
            return folderlist.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is the row's position in the current filtered list, so the same folder can
            // get a different id after a search.
            return position;
        }

        public View getView(final int position, View view, ViewGroup parent) {
            final ViewHolder holder;
            // Font, size and the hidden second line are set only when a row is first inflated;
            // recycled rows keep them and only get new text below.
            if (view == null) {
                holder = new ViewHolder();
                view = inflater.inflate(R.layout.custom_terminalid_row, null);



                holder.relative=(RelativeLayout)view.findViewById(R.id.relative);
                holder.terminal_id = (TextView) view.findViewById(R.id.terminalid);

                holder.textView_customer_name=(TextView)view.findViewById(R.id.textView_customer_name);
                // INVISIBLE keeps the unused line's space in the row layout.
                holder.textView_customer_name.setVisibility(View.INVISIBLE);
                holder.terminal_id.setTypeface(face);
                holder.terminal_id.setTextSize(20);



                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            holder.terminal_id.setText(folderlist.get(position));


            return view;
        }

        // rebuilds the shown list from the full copy, keeping entries that contain the search text
        public void filter(String charText) {
            // Both the query and each name are lower-cased with the default locale, so a search
            // for "SP" matches "Spam".
            charText = charText.toLowerCase(Locale.getDefault());
            // list is the same object as folderlist, so this empties the shown rows before they
            // are refilled from arraylist.
            list.clear();
            if (charText.length() == 0) {
                list.addAll(arraylist);
            } else {
                // Matches keep arraylist's order, and a name present twice there appears twice in
                // the result.
                for (String name : arraylist) {
                    if (name.toLowerCase(Locale.getDefault()).contains(charText)) {
                        list.add(name);
                    }
                }
            }
            // Makes the ListView read getCount and getView again for the new contents.
            notifyDataSetChanged();
        }

    }

}
