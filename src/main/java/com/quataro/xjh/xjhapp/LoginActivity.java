/*
 * Runs a two-screen sign-in flow inside one activity, swapping the login and register layouts with
 * setContentView, so each init method must look up its views again and re-attach listeners after
 * the swap. Click handlers copy form text into the username, password, mobile, pid and sendcode
 * fields and pass them to loginByPost, codeByPost or register. Each of those builds a Retrofit
 * client for hostUrl plus /wap/ and enqueues a call. Callbacks report results through alert. On
 * success they store user_id and password in the private Database preferences, then close the
 * activity after a delay.
 */
package com.quataro.xjh.xjhapp;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quataro.xjh.xjhapp.server.GitHubService;
import com.quataro.xjh.xjhapp.server.PostQueryInfo;
import com.quataro.xjh.xjhapp.weight.CountButton;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.Response;
import retrofit2.Retrofit;

public class LoginActivity extends AppCompatActivity {

    protected static final String ACTIVITY_TAG = "MyAndroid";
    public Context context;
    /**
     * Base host comes from the xjh.host JVM system property, falling back to the built-in default;
     * every request appends /wap/ to it.
     */
    private String hostUrl = System.getProperty("xjh.host", "http://xjh.example");
    /**
     * Preferences file name shared by all three requests; codeByPost writes the code key that
     * register later reads back.
     */
    public static final String DATABASE = "Database";
    public static final String PATH = "/data/data/code.sharedpreferences/shared_prefs/Database.xml";
    private WebView loginweb;
    private String username;
    private String password;
    private String mobile;
    /**
     * Holds the code generated on the last send tap and is compared with the typed code before
     * registering; it stays null until a send happens, so the equality check fails before then.
     */
    private String sendcode;
    private String pid;
    /**
     * Time of the last back press that showed the exit prompt; it starts at 0, so the first press
     * always prompts.
     */
    private long mExitTime;

    @SuppressLint({"SetJavaScriptEnabled", "NewApi"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context=this;
        initLogin();
    }

    private void initLogin() {
        // Replacing the content view discards the previous screen's views, so the listeners below
        // bind to the freshly inflated login layout.
        setContentView(R.layout.activity_login);
        Button mBtnLogin = findViewById(R.id.btn_login);
        mBtnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Inputs are read at click time rather than at setup, so the latest typed text is
                // sent.
                EditText mLoginInput = findViewById(R.id.actv_username);
                username = mLoginInput.getText().toString();
                EditText mPassInput = findViewById(R.id.edit_password);
                password = mPassInput.getText().toString();
                loginByPost(username,password);
            }
        });

        TextView mGoToRegister = findViewById(R.id.go_to_register);
        mGoToRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                initRegister();
            }
        });
    }

    private void initRegister() {
        setContentView(R.layout.activity_register);
        Toolbar toolbar = findViewById(R.id.toolbar_login);
        final Button mBtnLogin = findViewById(R.id.btn_login);
        final CountButton mBtnSendCode = findViewById(R.id.send_Code);
        final TextView Invite = findViewById(R.id.inviter);
        // Configures the countdown button for 60000 ms and sets its idle and finished labels.
        mBtnSendCode.setDefaultText("发送验证码");
        mBtnSendCode.setDefaultTime(60000);
        mBtnSendCode.setFinishText("重新发送");
        mBtnSendCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Drawable btnDrawable = ContextCompat.getDrawable(LoginActivity.this, R.drawable.shape_corner_dark);
                mBtnSendCode.setBackground(btnDrawable);
                TextView mLoginmobile = findViewById(R.id.actv_mobile);
                mobile = mLoginmobile.getText().toString();
                // With an empty number, RinitView is called on the button before returning and no
                // request is sent.
                if(mobile.equals("")){
                    alert("请输入您的手机号码！");
                    mBtnSendCode.RinitView();
                    return;
                }
                username = mLoginmobile.getText().toString();
                // six-digit verification code
                sendcode = String.valueOf(new SecureRandom().nextInt(900000) + 100000);
                codeByPost(username,sendcode);

            }
        });
        Invite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LinearLayout Pinput = findViewById(R.id.redius_Pid);
                // Each tap toggles the invite-code row between shown and gone.
                if(Pinput.getVisibility() == View.VISIBLE){
                    Pinput.setVisibility(View.GONE);
                }else {
                    Pinput.setVisibility(View.VISIBLE);
                }

            }
        });
        mBtnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TextView mLoginInput = findViewById(R.id.actv_username);
                username = mLoginInput.getText().toString();
                TextView mLoginmobile = findViewById(R.id.actv_mobile);
                mobile = mLoginmobile.getText().toString();
                EditText mPassInput = findViewById(R.id.edit_password);
                password = mPassInput.getText().toString();
                EditText mSendCode = findViewById(R.id.edit_Code);
                EditText mPid = findViewById(R.id.edit_Pid);
                pid = mPid.getText().toString();
                String mcode = mSendCode.getText().toString();
                // Registration proceeds only when the typed code is non-empty and exactly equals
                // sendcode; a blank pid is still passed through.
                if(mcode.equals("")){
                    alert("验证码不能为空");
                }else if(!mcode.equals(sendcode)){
                    alert("验证码错误！");
                }else {
                    register(username,mobile,password,pid);
                }

            }
        });
        // The toolbar becomes the action bar with its title hidden and an up arrow shown; tapping
        // the arrow rebuilds the login screen.
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                initLogin();
            }
        });
    }

    /**
     * Opens MainActivity and finishes this one, so back does not return here.
     */
    private void Tomain() {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
    }



    /**
     * Sends the credentials asynchronously, so the callback runs after this method returns; on
     * success the saved password comes from the password field, which the click handler set to the
     * same value just before calling.
     */
    public void loginByPost(String userName,String userPass) {
        // The editor is created before the call and captured as final, so the anonymous callback
        // can write to it.
        final SharedPreferences sp = getSharedPreferences(DATABASE, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = sp.edit();
        // 准备retrofit对象
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(hostUrl+"/wap/")
                        .addConverterFactory(GsonConverterFactory.create())
                        .build();
        // 准备请求对象
        GitHubService apiService = retrofit.create(GitHubService.class);
        final Call<PostQueryInfo> call = apiService.login(userName, userPass,"1");
        Log.i(ACTIVITY_TAG, "==============save1 start===============");
        call.enqueue(new Callback<PostQueryInfo>() {
            @Override
            public void onResponse(Call<PostQueryInfo> call, Response<PostQueryInfo> response) {
                PostQueryInfo status = response.body();
                // A null body, for example from a non-2xx status, is routed to onFailure with the
                // HTTP code, so the user sees the same network-error toast.
                if(status == null){
                    onFailure(call, new IOException("HTTP " + response.code()));
                    return;
                }
                // Success is signalled by the error field equalling "success"; any other value
                // shows msg as the toast.
                if(status.error.equals("success")){
                    editor.putString("user_id", status.user_id);
                    editor.putString("password",password);
                    // commit writes synchronously, so user_id is on disk before the delayed
                    // runnable fires.
                    editor.commit();
                    alert("登录成功");
                    // new Handler() binds to the calling thread's looper, and Retrofit delivers
                    // Android callbacks on the main thread; after 2500 ms the runnable calls
                    // ActionActivity.logincallback and then closes this activity.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            ActionActivity.logincallback();
                            finish();
                        }
                    }, 2500);

                }else{
                    alert(status.msg);
                }
                Log.i(ACTIVITY_TAG,
                        "==============save1 "+status.error+" start===============");
                Log.i(ACTIVITY_TAG, "==============save2 "+status.msg+" start===============");

            }

            @Override
            public void onFailure(Call<PostQueryInfo> call, Throwable t) {
                alert("网络错误");
                t.printStackTrace();
            }
        });
    }
    /**
     * The code is stored under the code key before the request is sent, so register can read it
     * even if this request fails.
     */
    public void codeByPost(String userName,String code) {
        final SharedPreferences sp = getSharedPreferences(DATABASE, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = sp.edit();
        editor.putString("code", code);
        editor.commit();
        // 准备retrofit对象
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(hostUrl+"/wap/")
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        // 准备请求对象
        GitHubService apiService = retrofit.create(GitHubService.class);
        final Call<PostQueryInfo> call = apiService.sendcode(userName,code,"1");
        call.enqueue(new Callback<PostQueryInfo>() {
            @Override
            public void onResponse(Call<PostQueryInfo> call, Response<PostQueryInfo> response) {
                PostQueryInfo info = response.body();
                if(info == null){
                    onFailure(call, new IOException("HTTP " + response.code()));
                }else if(!"success".equals(info.error)){
                    alert(info.msg);
                }
            }

            @Override
            public void onFailure(Call<PostQueryInfo> call, Throwable t) {
                alert("网络错误");
                t.printStackTrace();
            }
        });
    }

    /**
     * Reads the code saved by codeByPost, defaulting to an empty string if none was ever sent, and
     * submits it with the form fields.
     */
    public void register(String username, String mobile, final String password, String pid) {
        final SharedPreferences sp = getSharedPreferences(DATABASE, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = sp.edit();
        String code = sp.getString("code","");
        // 准备retrofit对象
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(hostUrl+"/wap/")
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        // 准备请求对象
        GitHubService apiService = retrofit.create(GitHubService.class);
        final Call<PostQueryInfo> call = apiService.register(username, mobile, password, code,"1",pid);
        call.enqueue(new Callback<PostQueryInfo>() {
            @Override
            public void onResponse(Call<PostQueryInfo> call, Response<PostQueryInfo> response) {
                PostQueryInfo status = response.body();
                if(status == null){
                    onFailure(call, new IOException("HTTP " + response.code()));
                    return;
                }
                // Same success handling as login: store user_id and password, show a toast, then
                // call logincallback and finish after 2500 ms.
                if(status.error.equals("success")){
                    editor.putString("user_id", status.user_id);
                    editor.putString("password",password);
                    editor.commit();
                    alert("注册成功");
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            ActionActivity.logincallback();
                            finish();
                        }
                    }, 2500);

                }else{
                    alert(status.msg);
                }
            }

            @Override
            public void onFailure(Call<PostQueryInfo> call, Throwable t) {
                t.printStackTrace();
                alert("网络错误···");
            }
        });
    }

    /**
     * Returns the lowercase hex MD5 of the string's default-charset bytes; it returns an empty
     * string for null or empty input, or if MD5 is unavailable.
     */
    public static String md5(String string) {
        String re_md5 = new String();
        if (TextUtils.isEmpty(string)) {
            return re_md5;
        }
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            byte[] bytes = md5.digest(string.getBytes());
            String result = "";
            for (byte b : bytes) {
                // Masking with 0xff turns the signed byte into 0 to 255 before formatting. For
                // example, byte -1 becomes 255 and prints as ff, while byte 10 prints as a and is
                // padded to 0a, so every byte yields two digits.
                String temp = Integer.toHexString(b & 0xff);
                if (temp.length() == 1) {
                    temp = "0" + temp;
                }
                result += temp;
            }
            re_md5 = result;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return re_md5;
    }
    /**
     * The annotation lets a WebView that registers this object as a JavaScript interface call it
     * to close the activity.
     */
    @JavascriptInterface
    public void over( ){
        finish();
    }
    /**
     * Posts the toast through runOnUiThread, so both network callbacks and UI handlers can call
     * it.
     */
    public void alert(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(LoginActivity.this, message, Toast.LENGTH_SHORT).show();
            }
        });
    }
    public void exit() {
        // A press more than 2000 ms after the last prompt shows the prompt again and records the
        // time; a press within 2000 ms finishes and ends the process. For example, presses at
        // 10000 and 11500 exit, while presses at 10000 and 12500 only prompt twice.
        if ((System.currentTimeMillis() - mExitTime) > 2000) {
            Toast.makeText(this, "再按一次退出", Toast.LENGTH_SHORT).show();
            mExitTime = System.currentTimeMillis();
        } else {
            finish();
            System.exit(0);
        }
    }

    /**
     * Back is routed to the double-press exit instead of the default finish.
     */
    @Override
    public void onBackPressed() {
        exit();
    }
}
