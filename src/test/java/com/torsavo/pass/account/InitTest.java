/*
 * Tests SDK start-up: the device id is made once, kept and reported to the server, the channel is
 * read from the APK comment, and toast texts follow the default locale. After each test the
 * JVM-wide default locale is set back to US, because textsFollowTheLocale changes it.
 */
package com.torsavo.pass.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;

import com.torsavo.pass.common.PassCommon;
import com.torsavo.pass.example.ExampleGameActivity;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class InitTest extends GameTestBase {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void restoreLocale() {
        Locale.setDefault(Locale.US);
    }

    @Test
    public void deviceIdIsMadeOnceKeptAndReported() throws Exception {
        // The id was made and saved when @Before started the game. The report is sent from a
        // background thread, hence waitFor, and an APK without a comment reports the default
        // channel 000000.
        String deviceId = PassCommon.getPreference(app, "MY_Account_DeviceID");
        assertFalse(deviceId.isEmpty());
        waitFor(() -> reportOf(deviceId) != null);
        assertEquals(ExampleGameActivity.APP_ID, reportOf(deviceId).get("AppID"));
        assertEquals("000000", reportOf(deviceId).get("Channel"));

        // A second init keeps the id already saved.
        AccountManager.getInstance().init(app, ExampleGameActivity.APP_ID);
        assertEquals(deviceId, PassCommon.getPreference(app, "MY_Account_DeviceID"));

        // A fresh start whose first activity closes before it resumes.
        reset(PassCommon.class);
        // With PassCommon's static state cleared, creating and destroying the activity without
        // resuming it must not throw.
        Robolectric.buildActivity(ExampleGameActivity.class).create().destroy();
    }

    private Map<String, String> reportOf(String deviceId) {
        // The server's thread adds reports to this list, so it is read while holding its lock.
        synchronized (server.deviceReports) {
            for (Map<String, String> report : server.deviceReports) {
                if (deviceId.equals(report.get("DeviceID"))) {
                    return report;
                }
            }
        }
        return null;
    }

    @Test
    public void channelIsTheApkCommentElseTheDefault() throws Exception {
        // Pointing sourceDir at a temporary ZIP makes the channel reader use that file's comment,
        // and each init reads it again.
        app.getApplicationInfo().sourceDir = apk("123456").getPath();
        AccountManager.getInstance().init(app, ExampleGameActivity.APP_ID);
        assertEquals("123456", AccountManager.getInstance().getChannel());

        app.getApplicationInfo().sourceDir = apk(null).getPath();
        AccountManager.getInstance().init(app, ExampleGameActivity.APP_ID);
        assertEquals("000000", AccountManager.getInstance().getChannel());
    }

    private File apk(String comment) throws Exception {
        // One empty entry is enough for a valid ZIP, and a null comment writes none.
        File file = File.createTempFile("game", ".apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            zip.putNextEntry(new ZipEntry("classes.dex"));
            zip.setComment(comment);
        }
        return file;
    }

    @Test
    public void textsFollowTheLocale() {
        // For each locale, PassCommon is initialised again so its texts reload, and a logout with
        // no account shows the not-logged-in toast in that language.
        Object[][] cases = {{Locale.SIMPLIFIED_CHINESE, "用户未登录，请先登录"},
                {Locale.TRADITIONAL_CHINESE, "用戶未登錄，請先登錄"}, {Locale.UK, "Please login"}};
        for (Object[] each : cases) {
            Locale.setDefault((Locale) each[0]);
            PassCommon.init(app);
            AccountManager.getInstance().logout();
            assertEquals(each[1], toastText());
        }
    }
}
