/*
 * Tests the SDK parts that talk to the server over HTTP: login with saved accounts, app downloads
 * through MYDownloadService and the install steps that follow, the update offered at login, and
 * PassCommon.httpGet. Robolectric starts no services, so bindDownloadService registers the
 * service's binder and runStartedService runs the start command by hand. Setting server.hold to a
 * latch pauses the served file partway through until countDown, which lets the tests see the 50%
 * progress.
 */
package com.torsavo.pass.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.provider.Settings;

import com.torsavo.pass.account.MYAccountInfo.MYLoginResultType;
import com.torsavo.pass.common.MYDownloadService;
import com.torsavo.pass.common.PassCommon;
import com.torsavo.pass.example.ExampleGameActivity;
import com.torsavo.pass.stub.PassServerStub;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class ServerJobsTest extends GameTestBase {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Built by bindDownloadService, and runStartedService gives it the start intent.
     */
    private ServiceController<MYDownloadService> service;

    /**
     * Clears AccountManager's static state and inits again, like a relaunch that keeps saved
     * preferences. The result is cleared so that the next wait sees only a new callback.
     */
    private void restartGame() throws Exception {
        reset(AccountManager.class);
        AccountManager.getInstance().init(game.get(), ExampleGameActivity.APP_ID);
        results.type = null;
    }

    @Test
    public void savedAccountLoginAsksTheServer() throws Exception {
        // Nothing has been saved yet, so login fails at once with the reason below.
        AccountManager.getInstance().loginWithSavedAccounts(results);
        assertEquals("Account Info is NULL, Need Login First", results.reason);

        // A token with characters that a form must encode.
        MYAccountInfo issued = login(Collections.singletonMap("token", "tok+en/1=="));
        restartGame();
        AccountManager.getInstance().loginWithSavedAccounts(results);
        // The finish message is posted 1 s ahead from the HTTP thread: move the clock on until it runs.
        for (int i = 0; i < 500 && results.type == null; i++) {
            idleFor(100);
            Thread.sleep(20);
        }
        assertEquals(MYLoginResultType.MY_LOGIN_RESULT_SUCCESS, results.type);
        assertEquals(issued.token, ((MYAccountInfo) results.info).token);
        assertEquals(issued.userID, AccountManager.getInstance().getUserId());

        // A saved user id with an unknown token is refused by the server, which gives Login Imp
        // Failed.
        PassCommon.savePreference(app, "MY_Account_Infos", "{\"someone\":\"forged\"}");
        restartGame();
        AccountManager.getInstance().loginWithSavedAccounts(results);
        waitFor(() -> results.type != null);
        assertTrue(results.reason.startsWith("Login Imp Failed"));

        // The port property is saved here so the finally block can restore it, since system
        // properties outlive the test.
        String port = System.getProperty(PassServerStub.PORT_PROPERTY);
        // ServerSocket(0) takes a free port and the try closes it at once, so nothing listens
        // there and the connection is refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty(PassServerStub.PORT_PROPERTY, String.valueOf(closed.getLocalPort()));
        }
        try {
            results.type = null;
            AccountManager.getInstance().loginWithSavedAccounts(results);
            waitFor(() -> results.type != null);
            assertTrue(results.reason.startsWith("Login Imp Error"));

            // A server that answers 503 with no body (length -1) also gives Login Imp Error.
            HttpServer down = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            down.createContext("/", exchange -> {
                exchange.sendResponseHeaders(503, -1);
                exchange.close();
            });
            down.start();
            System.setProperty(PassServerStub.PORT_PROPERTY, String.valueOf(down.getAddress().getPort()));
            results.type = null;
            AccountManager.getInstance().loginWithSavedAccounts(results);
            waitFor(() -> results.type != null);
            assertTrue(results.reason.startsWith("Login Imp Error"));
            down.stop(0);
        } finally {
            System.setProperty(PassServerStub.PORT_PROPERTY, port);
        }
    }

    @Test
    public void downloadLinkFetchesTheAppAndInstallsIt() throws Exception {
        // The file is 300000 zero bytes, and the download fails unless it is served whole.
        server.serve("/other.apk", new byte[300000]);
        bindDownloadService();
        login();
        AccountManager.getInstance().openAccountCenter();
        openPage(MYAccountActivity.class);

        // Robolectric keeps this across tests.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
        String download = downloadLink("Other", server.url("/other.apk"));
        // The server pauses the file until the latch counts down, so progress stops at 50%.
        server.hold = new CountDownLatch(1);
        assertTrue(link(download));
        // The toast is the app name from the link followed by Downloading...
        assertEquals("Other Downloading...", toastText());
        runStartedService();
        waitFor(() -> String.valueOf(shadowOf(webView()).getLastEvaluatedJavascript()).contains("50%"));
        Notification progress = notifications().get(0);
        assertEquals("MYPass_Notification_Channel", progress.getChannelId());
        // The progress notification uses the SDK's own channel and shows the same 50%.
        assertEquals(50, shadowOf(progress).getProgress());
        // Following the link again while the download runs starts no second service.
        link(download);
        assertNull(shadowOf(app).getNextStartedService());

        server.hold.countDown();
        server.hold = null;
        // When the download ends, the notification is removed. Because installs may not be
        // requested, the dialog offers Setting.
        waitFor(() -> notifications().isEmpty() && dialogTexts().contains("Setting"));
        assertEquals("javascript:change_btn_text('Play')", shadowOf(webView()).getLastEvaluatedJavascript());
        // The file name follows MYDownloadService's <package>_<version>.apk rule.
        assertEquals(300000, new File(app.getCacheDir(), "com.example.other_3.apk").length());
        clickDialog("Setting");
        // Setting opens the unknown sources screen. Once installs are allowed, Retry starts the
        // installer with a FileProvider content address under downloads.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, nextStarted().getAction());
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        clickDialog("Retry");
        Intent install = nextStarted();
        assertEquals("content://com.torsavo.pass.fileProvider/downloads/com.example.other_3.apk", install.getDataString());
        assertEquals("application/vnd.android.package-archive", install.getType());

        // A path the server does not serve makes the download fail, and the toast is the app name
        // directly followed by Download failed.
        assertTrue(link(downloadLink("Broken", server.url("/missing.apk"))));
        runStartedService();
        waitFor(() -> toastText().equals("BrokenDownload failed"));
        // The game's exit releases the download, then the next download releases again: unbinding
        // a connection twice throws on a device.
        AccountManager.getInstance().release();
        // Each connection is unbound at most once, so the list holds no duplicates.
        AccountManager.getInstance().release();
        List<ServiceConnection> unbound = shadowOf(app).getUnboundServiceConnections();
        assertEquals(new HashSet<>(unbound).size(), unbound.size());

        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.other";
        // The package is installed but has no launcher entry, so the link is taken but starts
        // nothing.
        shadowOf(app.getPackageManager()).installPackage(installed);
        // Installed without a launcher entry: nothing to start.
        assertTrue(link(download));
        assertNull(nextStarted());
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = "com.example.other";
        launcher.activityInfo.name = "com.example.other.Main";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.example.other"), launcher);
        // With a launcher activity resolvable for the package, the link starts that activity.
        assertTrue(link(download));
        assertEquals("com.example.other.Main", nextStarted().getComponent().getClassName());
    }

    @Test
    public void updateAtLoginCanWaitOrDownloadsAndInstalls() throws Exception {
        // The update is not forced, so the New Version dialog holds back the login callback until
        // Later is clicked.
        server.serve("/update.apk", new byte[200000]);
        JSONObject update = new JSONObject().put("version", "2.0").put("url", server.url("/update.apk")).put("desc", "Fixes").put("forced", "false");
        login(Collections.singletonMap("update", update.toString()));
        assertEquals("New Version (2.0)", dialogTexts().get(0));
        assertNull(results.type);
        clickDialog("Later");
        assertEquals(MYLoginResultType.MY_LOGIN_RESULT_SUCCESS, results.type);

        results.type = null;
        // A forced update offers no Later. Update downloads the file and shows the percent in the
        // dialog, then an Install dialog appears and the installer starts for a file named with
        // version 2.0. The login callback is still held back.
        login(Collections.singletonMap("update", update.put("forced", "true").toString()));
        assertFalse(dialogTexts().contains("Later"));
        bindDownloadService();
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        server.hold = new CountDownLatch(1);
        clickDialog("Update");
        runStartedService();
        waitFor(() -> dialogTexts().get(0).contains("Downloading...50%"));
        server.hold.countDown();
        server.hold = null;
        waitFor(() -> dialogTexts().contains("Install"));
        assertTrue(nextStarted().getDataString().endsWith("/com.torsavo.pass_2.0.apk"));
        assertNull(results.type);
    }

    @Test
    public void httpGetAsksWithOrWithoutParametersAndReportsAFailedAnswer() throws Exception {
        // The same answer comes back with and without parameters, and an unserved path goes to
        // onError.
        server.serve("/news", "headlines".getBytes("UTF-8"));
        assertEquals("headlines", get(server.url("/news"), Collections.singletonMap("page", "2")));
        assertEquals("headlines", get(server.url("/news"), null));
        assertTrue(get(server.url("/gone"), null).startsWith("error"));
    }

    /**
     * Turns the callback into a return value through a queue, and returns null if no answer comes
     * within 10 seconds.
     */
    private static String get(String url, Map<String, String> params) throws InterruptedException {
        BlockingQueue<String> answer = new LinkedBlockingQueue<>();
        PassCommon.httpGet(url, params, "UTF-8", new PassCommon.ResultCallback() {
            @Override
            public void onSuccess(String response) {
                answer.add(response);
            }

            @Override
            public void onError(String response) {
                answer.add("error " + response);
            }
        });
        return answer.poll(10, TimeUnit.SECONDS);
    }

    private String downloadLink(String name, String url) throws Exception {
        // The app JSON is URL-encoded and appended to the decoded download scheme.
        JSONObject app = new JSONObject().put("name", name).put("desc", "A game").put("url", url)
                .put("package", "com.example.other").put("version", "3");
        return PassCommon.base64Decode(AccountManager.DOWNLOAD_SCHEME) + URLEncoder.encode(app.toString(), "UTF-8");
    }

    /** Robolectric starts no service: this is the system's part. */
    private void bindDownloadService() {
        // The service is created here, and its binder is what a bindService call for
        // MYDownloadService receives.
        service = Robolectric.buildService(MYDownloadService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MYDownloadService.class), service.get().onBind(null));
        // As on a device, unbinding does not call onServiceDisconnected.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
    }

    private void runStartedService() {
        // idle runs the work the SDK posted, so its start request has been made.
        idle();
        // Robolectric lists the binding's intent as well as the start's: the start comes last.
        Intent start = null;
        // This drains the started-service list and keeps the last entry.
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            start = next;
        }
        // Runs the start command with flags 0 and start id 1, which spawns the download thread.
        service.withIntent(start).startCommand(0, 1);
    }

    /**
     * These are the notifications currently posted, so the list is empty once the download's
     * notification has been cancelled.
     */
    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }
}
