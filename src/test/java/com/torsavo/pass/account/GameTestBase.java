package com.torsavo.pass.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.ViewGroup;
import android.net.Uri;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.torsavo.pass.common.PassCommon;
import com.torsavo.pass.example.ExampleGameActivity;
import com.torsavo.pass.order.MYOrderInfo;
import com.torsavo.pass.order.OrderManager;
import com.torsavo.pass.stub.PassServerStub;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Starts the example game as a fresh process would, and plays the parts of the system and of the
 * pages that the SDK opens.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTestBase {

    protected PassServerStub server;
    protected ActivityController<ExampleGameActivity> game;
    protected ActivityController<? extends Activity> page;
    protected final Results results = new Results();

    /** Callback results, as the game receives them. */
    protected static class Results implements MYAccountInfo.MYLoginCallback, MYOrderInfo.MYOrderCallback {
        public Object type;
        public String reason;
        public Object info;

        @Override
        public void onCallBack(MYAccountInfo.MYLoginResultType result, String reason, MYAccountInfo info) {
            set(result, reason, info);
        }

        @Override
        public void onCallBack(MYOrderInfo.MYOrderResultType result, String reason, MYOrderInfo info) {
            set(result, reason, info);
        }

        private void set(Object result, String reason, Object info) {
            this.type = result;
            this.reason = reason;
            this.info = info;
        }
    }

    @Before
    public void startGame() throws Exception {
        // Static state outlives a test in Robolectric's class loader: start each test afresh. FileProvider
        // keeps the directories it found, and each test has its own.
        reset(AccountManager.class, OrderManager.class, PassCommon.class, FileProvider.class);
        server = PassServerStub.start();
        game = Robolectric.buildActivity(ExampleGameActivity.class).setup();
    }

    /** Clears the static state of the classes, as a new process has it. */
    protected static void reset(Class<?>... types) throws IllegalAccessException {
        for (Class<?> type : types) {
            for (Field field : type.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers) && !field.getType().isPrimitive()) {
                    field.setAccessible(true);
                    if (field.get(null) instanceof Map) {
                        ((Map<?, ?>) field.get(null)).clear();
                    } else {
                        field.set(null, null);
                    }
                }
            }
        }
    }

    /** Takes the network away; returns what to give back. */
    protected static NetworkInfo goOffline() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        return online;
    }

    protected static void goOnline(NetworkInfo online) {
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(online);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Waits for the SDK's background threads, running what they post to the main thread. */
    protected static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    protected static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Starts the page that the SDK asked for and lets it finish loading. */
    protected <T extends Activity> T openPage(Class<T> type) {
        Intent intent = nextStarted();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        page = Robolectric.buildActivity(type, intent).setup();
        shadowOf(webView()).getWebViewClient().onPageFinished(webView(), pageUrl());
        return type.cast(page.get());
    }

    protected WebView webView() {
        return (WebView) find(page.get().getWindow().getDecorView(), WebView.class, null);
    }

    protected String pageUrl() {
        return shadowOf(webView()).getLastLoadedUrl();
    }

    /** The page follows a link; true when the SDK takes it over. */
    protected boolean link(String url) {
        return shadowOf(webView()).getWebViewClient().shouldOverrideUrlLoading(webView(), url);
    }

    /** The page's own address, or else one of its parts such as an image, fails to load. */
    protected void pageError(boolean mainFrame) {
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{WebResourceRequest.class},
                (proxy, method, args) -> method.getName().equals("isForMainFrame") ? mainFrame : Uri.parse(pageUrl()));
        shadowOf(webView()).getWebViewClient().onReceivedError(webView(), request, new WebResourceError() {
            @Override
            public int getErrorCode() {
                return WebViewClient.ERROR_HOST_LOOKUP;
            }

            @Override
            public CharSequence getDescription() {
                return "host lookup failed";
            }
        });
    }

    /** The page is gone and the game is in front again. */
    protected void closePage() {
        page.pause().stop().destroy();
        game.pause().resume();
        idle();
    }

    /** Signs in through the account page with login data from the server stand-in. */
    protected MYAccountInfo login(Map<String, String> fields) throws Exception {
        AccountManager.getInstance().loginDefault(results);
        openPage(MYAccountActivity.class);
        assertTrue(link(PassCommon.base64Decode(AccountManager.LOGIN_SCHEME) + server.signIn("player", fields)));
        closePage();
        idleFor(1000);
        return (MYAccountInfo) results.info;
    }

    protected MYAccountInfo login() throws Exception {
        return login(Collections.<String, String>emptyMap());
    }

    protected static String toastText() {
        return texts(ShadowToast.getLatestToast().getView()).get(0);
    }

    protected static List<String> dialogTexts() {
        return texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    protected static void clickDialog(String text) {
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), TextView.class, text).performClick();
        idle();
    }

    /** The first view of the type, with the text when one is given, depth first. */
    protected static View find(View view, Class<?> type, String text) {
        if (type.isInstance(view) && (text == null || text.equals(((TextView) view).getText().toString()))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
