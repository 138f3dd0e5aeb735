/*
 * Forwards connectivity-change broadcasts to a single registered listener, passing it the network
 * state computed by NetUtil.
 */
package com.quataro.xjh.xjhapp.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.util.Log;

import com.quataro.xjh.xjhapp.util.NetUtil;

public class NetBroadcastReceiver extends BroadcastReceiver {

    public NetEvevt evevt;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            int netWorkState = NetUtil.getNetWorkState(context);
            Log.e("receiver", "===========receiver state change="+netWorkState+"=============");
            // The listener must be set through SetOnUpdateUIListenner before a broadcast arrives,
            // because it is called here without a null check.
            evevt.onNetChange(netWorkState);
        }

    }

    public void SetOnUpdateUIListenner(NetEvevt evevt) {
        this.evevt = evevt;
    }


    public interface NetEvevt{
        void onNetChange(int netType);
    }
}
