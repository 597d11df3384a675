/*
 * Keeps a static flag updated from connectivity broadcasts: when there is no active network, the
 * flag is cleared, and while the flag is false, an active network sets it to that network's
 * connected state.
 */
package com.solsato.freev;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class MyConnectionChangeReceiver extends BroadcastReceiver {
    private static boolean isConnected= false;
    @Override
    public void onReceive(Context context, Intent intent ) {
        ConnectivityManager cm =(ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);


        NetworkInfo activeNetInfo = cm.getActiveNetworkInfo();


        if(activeNetInfo ==null)
        {
            isConnected=false;
        }
        else if(!isConnected){
            if(activeNetInfo.isConnected()) {
                isConnected = true;
            }
            else {
                isConnected = false;
            }
        }

    }


}
