/*
 * On opening, shows a single empty blue text view as the whole screen and cancels this app's
 * notification with id 2000.
 */
package com.solsato.freev;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

public class NotificationActivity extends Activity {

    @Override
    public void onCreate(Bundle info){
        super.onCreate(info);
        TextView txt= new TextView(this);
        txt.setText("");

        txt.setTextColor(Color.BLUE);
        txt.setTextSize(24);

        txt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Tapping the empty view only writes a log line at error level; nothing else
                // happens.
                Log.e("tag", "print notification");

            }
        });

        setContentView(txt);
        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // clear the notification with id 2000
        mNotificationManager.cancel(2000);

    }
}
