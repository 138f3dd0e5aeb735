/*
 * Shows the signed-in user's id as a bare TextView filling the screen, read under key user_id from
 * LoginActivity's preferences file, or empty when absent. While it is alive it holds a
 * NetBroadcastReceiver, registered for connectivity changes in onCreate and unregistered in
 * onDestroy, with itself as the listener. onNetChange shows a toast only when the type it is given
 * equals NetUtil.NETWORK_NONE.
 */
package com.quataro.xjh.xjhapp;

import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;
import android.widget.Toast;

import com.quataro.xjh.xjhapp.receiver.NetBroadcastReceiver;
import com.quataro.xjh.xjhapp.util.NetUtil;

public class MainActivity extends AppCompatActivity implements NetBroadcastReceiver.NetEvevt {

    private NetBroadcastReceiver receiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView userId = new TextView(this);
        userId.setText(getSharedPreferences(LoginActivity.DATABASE, MODE_PRIVATE).getString("user_id", ""));
        setContentView(userId);
        receiver = new NetBroadcastReceiver();
        receiver.SetOnUpdateUIListenner(this);
        registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    public void onNetChange(int netType) {
        if (netType == NetUtil.NETWORK_NONE) {
            Toast.makeText(this, "网络连接已断开", Toast.LENGTH_SHORT).show();
        }
    }
}
