/*
 * Launch screen that immediately opens LoginActivity and keeps itself in a static field, so the
 * static logincallback can later start MainActivity and finish this activity.
 */
package com.quataro.xjh.xjhapp;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class ActionActivity extends AppCompatActivity {

    private static ActionActivity instance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        startActivity(new Intent(this, LoginActivity.class));
    }

    public static void logincallback() {
        instance.startActivity(new Intent(instance, MainActivity.class));
        instance.finish();
    }
}
