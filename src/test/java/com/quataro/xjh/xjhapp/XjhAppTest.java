/*
 * Robolectric tests that drive the real activities against a MockWebServer. ActionActivity starts
 * LoginActivity, which is built from that start intent. The tests then click its views, queue
 * canned JSON replies and check toasts, request paths and bodies, saved preferences, and which
 * activities were started or are finishing. Replies arrive after a click returns, so the helpers
 * poll for the toast and idle the main looper rather than checking results right after
 * performClick.
 */
package com.quataro.xjh.xjhapp;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.*;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class XjhAppTest {

    private final MockWebServer server = new MockWebServer();
    private ActionActivity action;
    private LoginActivity login;

    @Before
    public void setUp() throws Exception {
        server.start();
        // server.start picks a fresh port each test, so this property is set before the activities
        // below are built.
        System.setProperty("xjh.host", "http://127.0.0.1:" + server.getPort());
        action = Robolectric.buildActivity(ActionActivity.class).setup().get();
        // Builds LoginActivity from the intent ActionActivity actually started, keeping both
        // activities so their finishing can be checked later.
        login = Robolectric.buildActivity(LoginActivity.class, shadowOf(action).getNextStartedActivity()).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private TextView view(int id) {
        return login.findViewById(id);
    }

    private void openRegister() {
        view(R.id.go_to_register).performClick();
    }

    private SharedPreferences prefs() {
        return login.getSharedPreferences(LoginActivity.DATABASE, Context.MODE_PRIVATE);
    }

    /**
     * Clears earlier toasts, clicks, then runs queued main-thread work in up to 200 rounds of 25
     * ms, about 5 seconds, until a toast appears; it returns null if none does.
     */
    private String toastAfterClick(int id) throws InterruptedException {
        ShadowToast.reset();
        view(id).performClick();
        for (int i = 0; i < 200 && ShadowToast.getTextOfLatestToast() == null; i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Opens registration, queues a success reply and sends a code for mobile 138, then returns the
     * code the app stored under key code, which the register tests must send back.
     */
    private String sendCode() throws Exception {
        openRegister();
        server.enqueue(new MockResponse().setBody("{\"error\":\"success\"}"));
        view(R.id.actv_mobile).setText("138");
        view(R.id.send_Code).performClick();
        // takeRequest returns null after 5 seconds with no request, so a missing call fails here
        // with a NullPointerException.
        assertEquals("/wap/sendcode", server.takeRequest(5, TimeUnit.SECONDS).getPath());
        return prefs().getString("code", "");
    }

    /**
     * Shared success check for login and register: queues a success reply carrying userId, types
     * password pw, then checks the toast, the exact form body, the switch to MainActivity and the
     * saved user_id and password.
     */
    private void assertOpensMain(String toast, String body, String userId) throws Exception {
        server.enqueue(new MockResponse().setBody("{\"error\":\"success\",\"user_id\":\"" + userId + "\"}"));
        view(R.id.edit_password).setText("pw");
        assertEquals(toast, toastAfterClick(R.id.btn_login));
        assertEquals(body, server.takeRequest(5, TimeUnit.SECONDS).getBody().readUtf8());
        // Runs main-looper work scheduled up to 2.5 s ahead, which the MainActivity check below
        // depends on.
        ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS);
        assertEquals(MainActivity.class.getName(), shadowOf(action).getNextStartedActivity().getComponent().getClassName());
        assertTrue(action.isFinishing() && login.isFinishing());
        assertEquals(userId, prefs().getString("user_id", null));
        assertEquals("pw", prefs().getString("password", null));
    }

    /**
     * Calls the static callback directly and builds MainActivity from the intent it started,
     * skipping the login exchange.
     */
    private MainActivity openMain() {
        ActionActivity.logincallback();
        return Robolectric.buildActivity(MainActivity.class, shadowOf(action).getNextStartedActivity()).setup().get();
    }

    @Test
    public void startOpensLogin() {
        assertEquals(LoginActivity.class.getName(), login.getIntent().getComponent().getClassName());
        assertTrue(view(R.id.go_to_register).isShown());
    }

    @Test
    public void loginSavesUserAndOpensMain() throws Exception {
        view(R.id.actv_username).setText("tom");
        assertOpensMain("登录成功", "username=tom&password=pw&type=1", "7");
    }

    @Test
    public void loginRefusedShowsServerMessage() throws Exception {
        // A fail reply shows the server's msg, and an HTTP 500 shows the generic network error
        // text; neither one saves user_id.
        server.enqueue(new MockResponse().setBody("{\"error\":\"fail\",\"msg\":\"密码错误\"}"));
        assertEquals("密码错误", toastAfterClick(R.id.btn_login));
        server.enqueue(new MockResponse().setResponseCode(500));
        assertEquals("网络错误", toastAfterClick(R.id.btn_login));
        assertNull(prefs().getString("user_id", null));
    }

    @Test
    public void sendCodeSavesCodeAndCountsDown() throws Exception {
        // The stored code is six digits, and the button is disabled while the count runs.
        assertTrue(sendCode().matches("\\d{6}"));
        assertFalse(view(R.id.send_Code).isEnabled());
        // Advancing 60 s of looper time lets the countdown finish, so the finish text shows and
        // the button is enabled again.
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        assertEquals("重新发送", view(R.id.send_Code).getText().toString());
        assertTrue(view(R.id.send_Code).isEnabled());
    }

    @Test
    public void sendCodeWithoutMobileResetsButton() throws Exception {
        // An empty mobile only raises a toast; the button keeps its default text and stays
        // enabled, so no countdown started.
        openRegister();
        assertEquals("请输入您的手机号码！", toastAfterClick(R.id.send_Code));
        assertEquals("发送验证码", view(R.id.send_Code).getText().toString());
        assertTrue(view(R.id.send_Code).isEnabled());
    }

    @Test
    public void sendCodeWithoutServerShowsNetworkError() throws Exception {
        // With the server shut down the connection fails, which gives the same network error toast
        // as an HTTP 500.
        server.shutdown();
        openRegister();
        view(R.id.actv_mobile).setText("138");
        assertEquals("网络错误", toastAfterClick(R.id.send_Code));
    }

    @Test
    public void inviterTogglesPidField() {
        openRegister();
        view(R.id.inviter).performClick();
        assertEquals(View.VISIBLE, login.findViewById(R.id.redius_Pid).getVisibility());
        view(R.id.inviter).performClick();
        assertEquals(View.GONE, login.findViewById(R.id.redius_Pid).getVisibility());
    }

    @Test
    public void registerSendsTheSentCodeAndOpensMain() throws Exception {
        String code = sendCode();
        view(R.id.actv_username).setText("amy");
        view(R.id.edit_Code).setText(code);
        view(R.id.edit_Pid).setText("3");
        // The first register attempt gets a 500 and a differently worded error. The bare
        // takeRequest then discards that request, so the one in assertOpensMain sees the retry.
        server.enqueue(new MockResponse().setResponseCode(500));
        assertEquals("网络错误···", toastAfterClick(R.id.btn_login));
        server.takeRequest();
        assertOpensMain("注册成功", "username=amy&mobile=138&password=pw&code=" + code + "&type=1&pid=3", "9");
    }

    @Test
    public void registerRejectsEmptyOrWrongCode() throws Exception {
        openRegister();
        // Both code checks fail before any request is made: an empty code, then one that differs
        // from the saved code, so the request count stays 0.
        assertEquals("验证码不能为空", toastAfterClick(R.id.btn_login));
        view(R.id.edit_Code).setText("123");
        assertEquals("验证码错误！", toastAfterClick(R.id.btn_login));
        assertEquals(0, server.getRequestCount());
    }

    @Test
    public void registerScreenBackArrowReturnsToLogin() {
        openRegister();
        // Clicking every toolbar child reaches the up-arrow button without needing its id, and
        // that must bring back the login view.
        assertTrue((login.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        Toolbar toolbar = login.findViewById(R.id.toolbar_login);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            toolbar.getChildAt(i).performClick();
        }
        assertTrue(view(R.id.go_to_register).isShown());
    }

    @Test
    public void firstBackPressAsksAgain() {
        // A single back press only warns; the activity stays open.
        login.onBackPressed();
        assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
    }

    @Test
    public void md5IsLowercaseHex() {
        // Compares against a known lowercase hex digest of abc.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", LoginActivity.md5("abc"));
        assertEquals("", LoginActivity.md5(""));
    }

    @Test
    public void overClosesLogin() {
        login.over();
        assertTrue(login.isFinishing());
    }

    @Test
    public void mainShowsSignedInUser() {
        // commit writes synchronously, so the value is present before MainActivity reads it.
        prefs().edit().putString("user_id", "42").commit();
        // MainActivity's content is a single TextView, so it is the first child of the content
        // frame.
        ViewGroup content = openMain().findViewById(android.R.id.content);
        assertEquals("42", ((TextView) content.getChildAt(0)).getText().toString());
    }

    @Test
    public void networkLossIsToasted() {
        MainActivity main = openMain();
        Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        // Robolectric's default active network is connected, so this broadcast raises no toast.
        main.sendBroadcast(change);
        ShadowLooper.idleMainLooper();
        assertNull(ShadowToast.getTextOfLatestToast());
        // With no active network, the next broadcast makes onNetChange get the no-network type and
        // show its toast.
        shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        main.sendBroadcast(change);
        ShadowLooper.idleMainLooper();
        assertEquals("网络连接已断开", ShadowToast.getTextOfLatestToast());
    }
}
