/*
 * Robolectric tests of the SDK's account web page and floating button, played through the example
 * game set up by GameTestBase. Each test makes an SDK call, opens the activity that the SDK asked
 * to start, and then acts as the page by feeding links and errors to its WebViewClient. It then
 * checks the callback results, toasts, dialogs, saved preferences and the button in the game's
 * content view.
 */
package com.torsavo.pass.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.torsavo.pass.account.MYAccountInfo.MYLoginResultType;
import com.torsavo.pass.account.MYAccountInfo.MYLogoutResultType;
import com.torsavo.pass.common.FloatButton;
import com.torsavo.pass.common.FloatIconView;
import com.torsavo.pass.common.PassCommon;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;


public class AccountPageTest extends GameTestBase {

    /**
     * The page address embeds the login data as JSON: the app id, the extra given to
     * loginWithExtra as ext, and the device id saved in preferences.
     */
    @Test
    public void loginGivesTheAccountAfterOneSecondAndSavesIt() throws Exception {
        AccountManager.getInstance().loginWithExtra("server-7", results);
        MYAccountActivity accountPage = openPage(MYAccountActivity.class);
        assertTrue(pageUrl().contains("\"appid\":\"10001\""));
        assertTrue(pageUrl().contains("\"ext\":\"server-7\""));
        assertTrue(pageUrl().contains("\"device\":\"" + PassCommon.getPreference(accountPage, "MY_Account_DeviceID")));

        // Login data without a prefix list: the default prefixes stand.
        link(PassCommon.base64Decode(AccountManager.LOGIN_SCHEME) + server.signIn("alice", Collections.singletonMap("prefixs", null)));
        // Following the login link finishes the page at once, but the callback is held back. At
        // 900 ms on the main looper clock there is still no result, and at 1000 ms the success
        // callback has arrived.
        assertTrue(accountPage.isFinishing());
        closePage();
        idleFor(900);
        assertNull(results.type);
        idleFor(100);
        assertEquals(MYLoginResultType.MY_LOGIN_RESULT_SUCCESS, results.type);
        MYAccountInfo info = (MYAccountInfo) results.info;
        assertEquals("alice", info.username);
        // The saved accounts preference stores each user id mapped to its token as JSON, so the
        // pair appears as "id":"token".
        assertTrue(PassCommon.getPreference(accountPage, "MY_Account_Infos").contains(info.userID + "\":\"" + info.token));
    }

    /**
     * While offline, loginDefault shows a Tip dialog and starts no page. After the saved network
     * info is restored, Retry starts the account page.
     */
    @Test
    public void loginFailsWithoutInitOnCloseAndOnPageErrorAndRetriesOffline() throws Exception {
        NetworkInfo online = goOffline();
        AccountManager.getInstance().loginDefault(results);
        assertEquals("Tip", dialogTexts().get(0));
        assertNull(nextStarted());
        goOnline(online);
        clickDialog("Retry");
        openPage(MYAccountActivity.class);

        // The close mark in the page cancels the login with reason Login Cancel and finishes the
        // page.
        find(page.get().getWindow().getDecorView(), TextView.class, "✕").performClick();
        assertEquals("Login Cancel", results.reason);
        assertTrue(page.get().isFinishing());

        AccountManager.getInstance().loginDefault(results);
        openPage(MYAccountActivity.class);
        // The type is cleared so that the next check shows an error in a page part makes no
        // callback at all.
        results.type = null;
        pageError(false);
        assertNull(results.type);
        assertFalse(page.get().isFinishing());
        // An error on the page's own address fails the login.
        pageError(true);
        assertEquals(MYLoginResultType.MY_LOGIN_RESULT_FAIL, results.type);

        // Clearing AccountManager's static state is like a new process with no init, so login
        // fails with the reason below.
        reset(AccountManager.class);
        AccountManager.getInstance().loginDefault(results);
        assertEquals("APPID is NULL, Need Init First", results.reason);
    }

    /**
     * Logging out with no account sends FAIL to the game and shows a Please login toast.
     */
    @Test
    public void logoutByTheGameAndByThePageHidesTheFloatButton() throws Exception {
        AccountManager.getInstance().logout();
        assertEquals(MYLogoutResultType.MY_LOGOUT_RESULT_FAIL, game.get().logoutResult);
        assertEquals("Please login", toastText());

        loginWithFloatButton(0);
        // After a login that showed the button, logout succeeds, removes the button from the
        // content view and saves auto-login as false.
        AccountManager.getInstance().logout();
        assertEquals(MYLogoutResultType.MY_LOGOUT_RESULT_SUCCESS, game.get().logoutResult);
        assertEquals("Logout successful", toastText());
        assertNull(floatIcon());
        assertEquals("false", PassCommon.getPreference(game.get(), "MY_Account_Auto_Login"));

        loginWithFloatButton(0);
        game.get().logoutResult = null;
        AccountManager.getInstance().openAccountCenter();
        openPage(MYAccountActivity.class);
        // The logout link from the account centre has the same effect, checked once the page has
        // closed.
        assertTrue(link(PassCommon.base64Decode(AccountManager.LOGOUT_SCHEME)));
        closePage();
        assertEquals(MYLogoutResultType.MY_LOGOUT_RESULT_SUCCESS, game.get().logoutResult);
        assertNull(floatIcon());
    }

    /**
     * Before login, the account centre and feedback only show a toast and start nothing.
     */
    @Test
    public void userCentreFeedbackAndNoticeCarryTheAccount() throws Exception {
        AccountManager.getInstance().openAccountCenter();
        AccountManager.getInstance().openFeedback();
        assertEquals("Please login", toastText());
        assertNull(nextStarted());

        Map<String, String> fields = new HashMap<>();
        fields.put("show_notice", "true");
        fields.put("notice_url", server.url("/notice"));
        // The show_notice and notice_url login fields make the SDK open the notice page after
        // login. Its address is notice_url followed by ?data= and JSON holding openid and token.
        MYAccountInfo info = login(fields);
        String account = "\"openid\":\"" + info.userID + "\",\"token\":\"" + info.token + "\"";
        openPage(MYAccountActivity.class);
        assertTrue(pageUrl().startsWith(server.url("/notice") + "?data={"));
        assertTrue(pageUrl().contains(account));
        closePage();

        AccountManager.getInstance().openAccountCenter();
        openPage(MYAccountActivity.class);
        assertTrue(pageUrl().startsWith(server.url("/center") + "?data={"));
        assertTrue(pageUrl().contains(account));
        closePage();

        AccountManager.getInstance().openFeedback();
        openPage(MYAccountActivity.class);
        // The feedback page uses an address other than the centre's, yet carries the same data and
        // account.
        assertFalse(pageUrl().startsWith(server.url("/center")));
        assertTrue(pageUrl().contains("?data={"));
        assertTrue(pageUrl().contains(account));
    }

    @Test
    public void floatButtonShowsTheBadgeSnapsToAnEdgeAndOpensTheUserCentre() throws Exception {
        // Badge 2 makes the red dot visible. The float image was saved to the files directory as
        // float.png, and child 1 of the icon is the dot.
        loginWithFloatButton(2);
        assertTrue(new File(game.get().getFilesDir(), "float.png").exists());
        assertEquals(View.VISIBLE, floatIcon().getChildAt(1).getVisibility());
        AccountManager.getInstance().openAccountCenter();
        openPage(MYAccountActivity.class);
        // A badge link with 0 hides the dot, which shows after the page closes.
        assertTrue(link(PassCommon.base64Decode(AccountManager.BADGE_SCHEME) + "{\"badge\":0}"));
        closePage();
        assertEquals(View.GONE, floatIcon().getChildAt(1).getVisibility());

        View button = (View) floatIcon().getParent();
        // A down and an up at the same x count as a tap and open the account centre; idle runs the
        // posted start so that openPage finds it.
        touch(button, MotionEvent.ACTION_DOWN, 10);
        touch(button, MotionEvent.ACTION_UP, 10);
        idle();
        openPage(MYAccountActivity.class);
        closePage();

        int screenWidth = PassCommon.getScreenWidth(game.get());
        touch(button, MotionEvent.ACTION_DOWN, 10);
        // The button is dragged to three quarters of the screen width and let go.
        touch(button, MotionEvent.ACTION_MOVE, screenWidth * 3 / 4);
        Thread.sleep(200);
        touch(button, MotionEvent.ACTION_UP, screenWidth * 3 / 4);
        // At the right edge, or tucked half past it once it fades.
        waitFor(() -> button.getX() >= screenWidth - button.getWidth());

        // Shown for an activity without a content layout, then for another activity.
        FloatButton shown = new FloatButton(game.get(), Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), null);
        shown.setShown(game.get(), true);
        // A null activity must not throw.
        shown.setShown(null, true);
        Activity other = Robolectric.buildActivity(Activity.class).setup().get();
        shown.setShown(other, true);
        assertNotNull(find(other.findViewById(android.R.id.content), FloatIconView.class, null));
    }

    /**
     * Builds one pointer event at the given x and a fixed y of 300, with down time and event time
     * both now, and sends it through the view's own touch handling.
     */
    private static void touch(View view, int action, float x) {
        view.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, 300, 0));
    }

    /**
     * Serves an 8 by 8 PNG as the float image and logs in with the float fields. The image is
     * fetched off the main thread, so it waits until the icon is in the game's content view.
     */
    private void loginWithFloatButton(int badge) throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        server.serve("/float.png", png.toByteArray());
        Map<String, String> fields = new HashMap<>();
        fields.put("show_float", "true");
        fields.put("float_img", server.url("/float.png"));
        fields.put("badge", String.valueOf(badge));
        login(fields);
        waitFor(() -> floatIcon() != null);
    }

    /**
     * Null when no floating button is shown in the game.
     */
    private FloatIconView floatIcon() {
        return (FloatIconView) find(game.get().findViewById(android.R.id.content), FloatIconView.class, null);
    }

    /**
     * The update link replaces the saved account, so the centre opened at the end carries id-2 and
     * token-2.
     */
    @Test
    public void pageLinksUpdateTheUserSetTheAppButtonAndOpenUrls() throws Exception {
        login();
        AccountManager.getInstance().openAccountCenter();
        openPage(MYAccountActivity.class);
        assertTrue(link(PassCommon.base64Decode(AccountManager.UPDATE_SCHEME) + "{\"openid\":\"id-2\",\"username\":\"bob\",\"token\":\"token-2\"}"));

        // The app info link sets the page button from the installed version against the requested
        // 5. Not installed gives Download, versionCode 4 gives Update, and versionCode 5 gives
        // Play.
        String appInfo = PassCommon.base64Decode(AccountManager.APP_INFO_SCHEME) + "{\"package\":\"com.example.other\",\"version\":\"5\"}";
        assertTrue(link(appInfo));
        assertEquals("javascript:change_btn_text('Download')", shadowOf(webView()).getLastEvaluatedJavascript());
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.other";
        installed.versionCode = 4;
        shadowOf(game.get().getPackageManager()).installPackage(installed);
        link(appInfo);
        assertEquals("javascript:change_btn_text('Update')", shadowOf(webView()).getLastEvaluatedJavascript());
        installed.versionCode = 5;
        shadowOf(game.get().getPackageManager()).installPackage(installed);
        link(appInfo);
        assertEquals("javascript:change_btn_text('Play')", shadowOf(webView()).getLastEvaluatedJavascript());

        // The open-url link starts an ACTION_VIEW intent for the address after the scheme.
        assertTrue(link(PassCommon.base64Decode(AccountManager.OPEN_URL_SCHEME) + "https://example.com/news"));
        Intent view = nextStarted();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/news", view.getDataString());
        // A link with an unknown scheme is taken over and started as an intent.
        assertTrue(link("stubpay://pay?order=1"));
        assertEquals("stubpay://pay?order=1", nextStarted().getDataString());
        // With checkActivities on, Robolectric throws when no activity resolves an intent, and the
        // SDK answers with a Not Support toast, as it also does for the market link below.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(link("stubpay://pay?order=2"));
        assertEquals("Not Support", toastText());
        ShadowToast.reset();
        assertTrue(link(PassCommon.base64Decode(AccountManager.OPEN_URL_SCHEME) + "market://details?id=com.example.other"));
        assertEquals("Not Support", toastText());
        // A plain web link is not taken over, so the WebView loads it itself.
        assertFalse(link("https://example.com/page"));
        closePage();

        AccountManager.getInstance().openAccountCenter();
        openPage(MYAccountActivity.class);
        assertTrue(pageUrl().contains("\"openid\":\"id-2\",\"token\":\"token-2\""));
    }
}
