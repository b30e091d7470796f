/*
 * Static helper toolkit for an Android SDK. init registers lifecycle callbacks that keep weak
 * references to the latest resumed activity and the latest non-account, non-order activity.
 * Several helpers (network check, choice dialog, image loading, cache directory, package lookup
 * and launch, bitmap scaling) take their context from getCurrentActivity(), so init must have run
 * and an activity must have resumed before they are called. The class also keeps one toast, one
 * loading dialog and one choice dialog in static fields, so each new call replaces or guards the
 * previous one. It stores preferences in one private file, installs APKs behind an unknown-sources
 * prompt whose answer is persisted, and runs HTTP GET/POST on background threads that report
 * through ResultCallback on that same worker thread.
 */
package com.torsavo.pass.common;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.text.TextPaint;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import com.torsavo.pass.account.AccountManager;

public class PassCommon {

    public static final String VERSION_NAME = "1.1.3";
    /**
     * Held as a String, not an int, so callers that compare it numerically must parse it first.
     */
    public static final String VERSION_CODE = "13";

    /**
     * Every preference helper here reads and writes this one SharedPreferences file in private
     * mode.
     */
    private static final String PREFS_NAME = "MYPass_Data";
    /**
     * Stores installPermissionGranted as text; init reads it with Boolean.parseBoolean, so a
     * missing key or any text other than "true" restores false.
     */
    private static final String PREF_INSTALL_PERMISSION = "MYPass_Install_Permission";

    public static final String KEY_URL_DATA = "MYPass_Url_Data";
    public static final String KEY_URL = "MYPass_Url";
    public static final String KEY_TITLE = "MYPass_TITLE";
    public static final String KEY_CONTENT = "MYPass_CONTENT";
    public static final String KEY_PROGRESS = "MYPass_Progress";
    public static final String KEY_DOWNLOAD_SIZE = "MYPass_Download_Size";
    public static final String KEY_TOTAL_SIZE = "MYPass_Totle_Size";
    public static final String KEY_PACKAGE_VERSION = "MYPass_Package_Version";
    public static final String KEY_PACKAGE_NAME = "MYPass_Package_Name";

    /**
     * Message.what codes; within this class only MSG_BITMAP_READY is sent (by loadImage), and the
     * values must stay distinct from other codes handled by the same Handler.
     */
    public static final int MSG_FINISH_LOGIN = 10000;
    public static final int MSG_BITMAP_READY = 10001;
    public static final int MSG_FLOAT_CLICK = 10002;
    public static final int MSG_DOWNLOAD_PROGRESS = 10003;
    public static final int MSG_DOWNLOAD_FAILED = 10004;

    /**
     * The single live custom toast; showToast cancels it before building the next one.
     */
    private static Toast toast;

    /**
     * Non-null exactly while a loading dialog built here is open; it blocks a second dialog and is
     * cleared by dismissLoadingDialog.
     */
    private static Dialog loadingDialog;

    /**
     * Text view inside loadingDialog, kept so updateLoadingText can change the message; nulled
     * together with the dialog.
     */
    private static TextView loadingText;

    /**
     * The one open choice or confirm dialog; showChoiceDialog dismisses any previous one before
     * replacing it.
     */
    private static Dialog confirmDialog;

    /**
     * Set when the user taps the settings button in installApk's prompt and persisted under
     * PREF_INSTALL_PERMISSION, so once it is true the prompt is skipped on later runs as well.
     */
    private static boolean installPermissionGranted;

    /**
     * Weak, so a finished activity can still be collected; replaced on every resume.
     */
    private static WeakReference<Activity> currentActivity;

    /**
     * Last resumed activity whose class name contains neither "MYAccount" nor "MYOrder"; its
     * destruction triggers AccountManager.release().
     */
    private static WeakReference<Activity> gameActivity;

    /**
     * 公共类初始化
     *
     * @param app Application
     */
    public static void init(Application app) {
        // Locale detection runs first, then the persisted install flag is restored; preferences
        // only need the Application context, so no activity is required at this point.
        LocaleStrings.detectLocale();
        installPermissionGranted = Boolean.parseBoolean(getPreference(app, PREF_INSTALL_PERMISSION));

        // 记录当前运行中的Activity
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle bundle) {

            }

            @Override
            public void onActivityStarted(Activity activity) {

            }

            @Override
            public void onActivityResumed(Activity activity) {
                // Every resume replaces currentActivity, account and order screens included.
                currentActivity = new WeakReference<>(activity);
                // Example: resuming a class named MYAccountLoginActivity updates currentActivity
                // but leaves gameActivity pointing at the previously resumed game screen.
                if (!activity.getClass().getName().contains("MYAccount") && !activity.getClass().getName().contains("MYOrder")) {
                    gameActivity = currentActivity;
                }
            }

            @Override
            public void onActivityPaused(Activity activity) {

            }

            @Override
            public void onActivityStopped(Activity activity) {

            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                // Identity comparison: only destroying the tracked game activity releases the
                // AccountManager, while closing account or order screens leaves it alive.
                if (activity == getGameActivity()) {
                    AccountManager.getInstance().release();
                }
            }
        });
    }

    /**
     * 获取当前正在运行的Activity
     *
     * @return Activity
     */
    public static Activity getCurrentActivity() {
        // Null before the first resume or once the referenced activity has been collected.
        return currentActivity == null ? null : currentActivity.get();
    }

    /**
     * 获取最近一个非账号、非订单页面的Activity
     *
     * @return Activity
     */
    public static Activity getGameActivity() {
        // Null until a qualifying activity has resumed or after it has been collected.
        return gameActivity == null ? null : gameActivity.get();
    }

    /**
     * 网络连接判断
     *
     * @return 网络是否已连接
     */
    public static boolean isNetworkAvailable() {
        // Reaches the system service through the application context of the current activity, so
        // an activity must have resumed.
        ConnectivityManager connectivityManager = (ConnectivityManager) getCurrentActivity().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (null == connectivityManager) {
            return false;
        } else {
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            // No active network (for example in airplane mode) yields false; otherwise the result
            // is NetworkInfo.isAvailable().
            return networkInfo != null && networkInfo.isAvailable();
        }
    }

    /**
     * 保存value到本地参数中
     *
     * @param context Context
     * @param key String
     * @param value String
     */
    public static void savePreference(Context context, String key, String value) {
        // apply() writes to disk asynchronously, but the in-memory map updates at once, so an
        // immediate getPreference sees the new value.
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(key, value);
        editor.apply();
    }

    /**
     * 获取本地参数中存储的值
     *
     * @param context Context
     * @param key String
     * @return String
     */
    public static String getPreference(Context context, String key) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // A missing key yields an empty string instead of null.
        return sharedPreferences.getString(key, "");
    }

    /**
     * 移除本地参数中存储的值
     *
     * @param activity Activity
     * @param key String
     */
    public static void removePreference(Activity activity, String key) {
        // Same file as savePreference; the removal is also written asynchronously through apply().
        SharedPreferences sharedPreferences = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove(key);
        editor.apply();
    }

    /**
     * 将json string 转换成 hash map
     *
     * @param json String
     * @return HashMap<String, String>
     */
    public static HashMap<String, String> parseJsonToMap(String json) {
        // Malformed JSON returns an empty map instead of throwing, so callers cannot tell invalid
        // input from "{}".
        HashMap<String, String> map = new HashMap<>();
        JSONObject root;
        try {
            root = new JSONObject(json);
        } catch (JSONException e) {
            return map;
        }

        Iterator<String> iterator = root.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            // optString flattens every value to text: {"a":1,"b":{"c":2}} becomes a→"1" and
            // b→"{\"c\":2}".
            map.put(key, root.optString(key));
        }

        return map;
    }

    /**
     * 将 hash map 转换为 json string
     *
     * @param map, HashMap<String, String>
     * @return String
     */
    public static String mapToJson(HashMap<String, String> map) {
        // Every value is emitted as a JSON string, which matches what parseJsonToMap produces.
        JSONObject root = new JSONObject(map);
        return root.toString();
    }

    /**
     * 将Base64格式字符串解码，返回解码后的字符串
     *
     * @param input String
     * @return String
     */
    public static String base64Decode(String input) {
        // Uses the platform default charset for both encoding the input and building the result;
        // Base64.DEFAULT accepts line breaks, and malformed input makes Base64.decode throw
        // IllegalArgumentException.
        return new String(Base64.decode(input.getBytes(), Base64.DEFAULT));
    }

    /**
     * 显示Toast
     *
     * @param context Context
     * @param content String
     */
    public static void showToast(Context context, String content) {
        // 如果有旧的Toast，先移除
        if (toast != null) {
            // Cancelling the old toast lets the new message replace it at once instead of waiting
            // behind it in the system queue.
            toast.cancel();
            toast = null;
        }

        // Custom view toast: a black rounded box holding white centered text, shown for the short
        // duration.
        toast = new Toast(context);
        toast.setDuration(Toast.LENGTH_SHORT);
        LinearLayout container = new LinearLayout(context);

        container.setOrientation(LinearLayout.HORIZONTAL);

        // 图层
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setColor(Color.BLACK);
        // 设置圆角
        gradientDrawable.setCornerRadius(10);
        // 设置边框
        gradientDrawable.setStroke(5, Color.BLACK);
        container.setBackground(gradientDrawable);

        TextView textView = new TextView(context);
        textView.setGravity(Gravity.CENTER);
        textView.setText(content);
        textView.setTextColor(Color.WHITE);

        LinearLayout.LayoutParams textParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        textParam.gravity = Gravity.CENTER;

        // Margins are raw pixels, not dp, so the padding looks smaller on denser screens.
        textParam.topMargin = 30;
        textParam.leftMargin = 40;
        textParam.rightMargin = 40;
        textParam.bottomMargin = 30;

        container.addView(textView, textParam);

        // Alpha on the container fades the background and the text together.
        container.setAlpha(0.9F);

        toast.setView(container);

        toast.show();
    }

    /**
     * 展示一个加载中（居中）提示
     *
     * @param activity Activity
     */
    public static void showLoadingDialog(Activity activity) {
        // Idempotent while a dialog is open: a second call changes neither the text nor the
        // activity the dialog belongs to.
        if (loadingDialog != null) {
            return;
        }

        loadingDialog = new Dialog(activity);
        loadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Not cancelable, so the back key cannot close it; only dismissLoadingDialog does.
        loadingDialog.setCancelable(false);

        Window dialogWindow = loadingDialog.getWindow();

        WindowManager.LayoutParams windowAttr = dialogWindow.getAttributes();
        windowAttr.gravity = Gravity.CENTER;
        // Window alpha 0.9 makes the whole dialog slightly translucent over the activity.
        windowAttr.alpha = 0.9F;
        dialogWindow.setAttributes(windowAttr);

        // 图层
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setColor(Color.BLACK);
        // 设置圆角
        gradientDrawable.setCornerRadius(10);
        // 设置边框
        gradientDrawable.setStroke(5, Color.BLACK);
        dialogWindow.setBackgroundDrawable(gradientDrawable);

        LinearLayout contentView = new LinearLayout(activity);

        contentView.setOrientation(LinearLayout.VERTICAL);

        ProgressBar progressBar = new ProgressBar(activity);

        // The spinner is a fixed 90×90 pixels regardless of screen density.
        LinearLayout.LayoutParams progressBarAttr = new LinearLayout.LayoutParams(90, 90);
        progressBarAttr.gravity = Gravity.CENTER;
        progressBarAttr.topMargin = 30;
        contentView.addView(progressBar, progressBarAttr);

        loadingText = new TextView(activity);
        // Starts with a localized text from LocaleStrings; updateLoadingText can replace it while
        // the dialog stays open.
        loadingText.setText(LocaleStrings.getText(LocaleStrings.TextKey.MY_LOCATION_REQUEST_WAITING));
        loadingText.setGravity(Gravity.CENTER);
        loadingText.setTextColor(Color.WHITE);

        LinearLayout.LayoutParams textParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        textParam.gravity = Gravity.CENTER;

        textParam.topMargin = 30;
        textParam.leftMargin = 40;
        textParam.rightMargin = 40;
        textParam.bottomMargin = 30;

        contentView.addView(loadingText, textParam);

        loadingDialog.setContentView(contentView);

        loadingDialog.show();
    }

    /**
     * 刷新loading提示内容
     *
     * @param content String
     */
    public static void updateLoadingText(String content) {
        // Calls made while no dialog is open are dropped silently.
        if (loadingDialog == null || loadingText == null) {
            return;
        }

        loadingText.setText(content);
    }

    /**
     * 关闭loading提示
     */
    public static void dismissLoadingDialog() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            // Clearing both fields lets the next showLoadingDialog build a fresh dialog.
            loadingDialog = null;
            loadingText = null;
        }
    }

    /**
     * 显示一个带有一个按钮的窗口
     * @param title String
     * @param content String
     * @param clickText String
     * @param clickListener OnClickListener
     */
    public static void showConfirmDialog(String title, String content, String clickText, View.OnClickListener clickListener) {
        // A null second listener makes showChoiceDialog take its single-button path, so the empty
        // second label is never shown.
        showChoiceDialog(title, content, clickText, clickListener, "", null);
    }

    /**
     * 显示一个带有两个按钮的窗口
     * @param title String
     * @param content String
     * @param clickText1 String
     * @param clickListener1 OnClickListener
     * @param clickText2 String
     * @param clickListener2 OnClickListener
     */
    public static void showChoiceDialog(String title, final String content, final String clickText1, final View.OnClickListener clickListener1,
                                        final String clickText2, final View.OnClickListener clickListener2) {
        // Only one choice dialog exists at a time; a new call closes the open one first.
        if (confirmDialog != null) {
            dismissConfirmDialog();
        }

        // Built on the current activity rather than a parameter, so an activity must be resumed
        // when this runs.
        confirmDialog = new Dialog(getCurrentActivity());
        confirmDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Not cancelable and the buttons do not close it themselves, so every listener must call
        // dismissConfirmDialog, as installApk's retry listener does.
        confirmDialog.setCancelable(false);

        int BG_COLOR = Color.parseColor("#d4d4d4");
        int BORDER_COLOR = Color.parseColor("#b5b5b5");
        int BUTTON_COLOR = Color.parseColor("#0894ec");
        int TEXT_COLOR = Color.parseColor("#3d4145");

        // The second button appears only when its listener is non-null; a label without a listener
        // is ignored.
        final boolean hasTwoButton = clickListener2 != null;

        Window dialogWindow = confirmDialog.getWindow();

        WindowManager.LayoutParams windowAttr = dialogWindow.getAttributes();
        windowAttr.gravity = Gravity.CENTER;
        windowAttr.alpha = 0.9F;
        dialogWindow.setAttributes(windowAttr);

        // 图层
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setColor(BG_COLOR);
        // 设置圆角
        gradientDrawable.setCornerRadius(10);
        // 设置边框
        gradientDrawable.setStroke(5, BG_COLOR);
        dialogWindow.setBackgroundDrawable(gradientDrawable);

        LinearLayout contentView = new LinearLayout(getCurrentActivity());

        contentView.setOrientation(LinearLayout.VERTICAL);
        contentView.setGravity(Gravity.CENTER);

        TextView titleText = new TextView(getCurrentActivity());
        titleText.setText(title);
        titleText.setTextSize(16.0F);
        titleText.setTextColor(TEXT_COLOR);
        TextPaint titlePaint = titleText.getPaint();
        titlePaint.setFakeBoldText(true);

        LinearLayout.LayoutParams titleTextParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        titleTextParam.gravity = Gravity.CENTER;

        titleTextParam.topMargin = 30;
        contentView.addView(titleText, titleTextParam);

        TextView contentText = new TextView(getCurrentActivity());
        contentText.setText(content);
        contentText.setTextColor(TEXT_COLOR);
        contentText.setTextSize(16.0F);
        // A 650-pixel minimum width keeps the dialog from collapsing around short messages.
        contentText.setMinWidth(650);
        contentText.setGravity(Gravity.CENTER);

        LinearLayout.LayoutParams contentTextParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        contentTextParam.gravity = Gravity.CENTER;

        contentTextParam.topMargin = 30;
        contentTextParam.leftMargin = 40;
        contentTextParam.rightMargin = 40;
        contentTextParam.bottomMargin = 30;

        contentView.addView(contentText, contentTextParam);

        // A TextView with a 2-pixel-tall filled background serves as the horizontal rule above the
        // buttons.
        TextView divider = new TextView(getCurrentActivity());
        divider.setGravity(Gravity.CENTER);
        divider.setTextColor(BORDER_COLOR);

        GradientDrawable borderDrawable = new GradientDrawable();
        borderDrawable.setColor(BORDER_COLOR);
        borderDrawable.setStroke(1, BORDER_COLOR);
        divider.setBackground(borderDrawable);

        LinearLayout.LayoutParams dividerAttr = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 2);
        dividerAttr.gravity = Gravity.CENTER;
        contentView.addView(divider, dividerAttr);

        LinearLayout buttonContainer = new LinearLayout(getCurrentActivity());
        buttonContainer.setOrientation(LinearLayout.HORIZONTAL);
        buttonContainer.setGravity(Gravity.CENTER);

        // The second button is added first, so it sits on the left and clickText1 on the right.
        if (hasTwoButton) {
            TextView button2 = new TextView(getCurrentActivity());
            button2.setText(clickText2);
            button2.setGravity(Gravity.CENTER);
            button2.setTextColor(BUTTON_COLOR);
            button2.setTextSize(16.0F);

            button2.setOnClickListener(clickListener2);

            // Zero width plus weight 1 makes the buttons split the row evenly: two buttons take
            // half each, and a single button takes the whole row.
            LinearLayout.LayoutParams button2Param = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
            button2Param.weight = 1.0F;
            buttonContainer.addView(button2, button2Param);
        }

        TextView button1 = new TextView(getCurrentActivity());
        button1.setText(clickText1);
        button1.setGravity(Gravity.CENTER);
        button1.setTextColor(BUTTON_COLOR);
        button1.setTextSize(16.0F);

        button1.setOnClickListener(clickListener1);

        LinearLayout.LayoutParams button1Param = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
        button1Param.weight = 1.0F;
        buttonContainer.addView(button1, button1Param);

        LinearLayout.LayoutParams buttonAttr = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        buttonAttr.gravity = Gravity.CENTER;
        buttonAttr.topMargin = 30;
        buttonAttr.bottomMargin = 30;
        contentView.addView(buttonContainer, buttonAttr);

        confirmDialog.setContentView(contentView);

        confirmDialog.show();
    }

    /**
     * 关闭提示
     */
    public static void dismissConfirmDialog() {
        // Safe to call repeatedly; it does nothing once the field is null.
        if (confirmDialog != null) {
            confirmDialog.dismiss();

            confirmDialog = null;
        }
    }

    /**
     * 加载远程图片并保存到应用文件目录，通过Handler返回Bitmap
     *
     * @param url String
     * @param handler Handler
     */
    public static void loadImage(final String url, final Handler handler) {
        // A null or empty URL still answers with MSG_BITMAP_READY carrying a null bitmap.
        if (url == null || url.isEmpty()) {
            Message msg = new Message();
            msg.what = PassCommon.MSG_BITMAP_READY;
            msg.obj = null;
            handler.sendMessage(msg);
            return;
        }

        final String filePath = getCurrentActivity().getFilesDir() + File.separator + url.substring(url.lastIndexOf("/") + 1);
        File file = new File(filePath);
        Bitmap bitmap = null;

        if (file.exists()) {
            // decodeFile returns null for a missing or undecodable file, which sends control to
            // the download branch.
            bitmap = BitmapFactory.decodeFile(file.getPath());
        }

        if (bitmap == null) {
            // The download runs on a new thread; handler.sendMessage then delivers the result on
            // the handler's own looper thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    HttpURLConnection httpURLConnection;
                    try {
                        URL myURL = new URL(url);
                        httpURLConnection = (HttpURLConnection) myURL.openConnection();
                        // The connection must open within 6 seconds.
                        httpURLConnection.setConnectTimeout(6000);
                        httpURLConnection.setDoInput(true);
                        httpURLConnection.setUseCaches(false);
                        InputStream is = httpURLConnection.getInputStream();
                        Bitmap bitmap = BitmapFactory.decodeStream(is);
                        is.close();

                        // 保存到文件目录
                        FileOutputStream fileOutputStream = new FileOutputStream(filePath);
                        // The image is stored as PNG whatever its source format; PNG is lossless,
                        // so the quality value 100 has no effect.
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
                        fileOutputStream.close();

                        Message msg = new Message();
                        msg.what = PassCommon.MSG_BITMAP_READY;
                        msg.obj = bitmap;
                        handler.sendMessage(msg);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        } else {
            // A cache hit is posted from the calling thread without touching the network.
            Message msg = new Message();
            msg.what = PassCommon.MSG_BITMAP_READY;
            msg.obj = bitmap;
            handler.sendMessage(msg);
        }
    }

    /**
     * 判断字符串是否以任一Base64编码的前缀开头
     *
     * @param data String
     * @param values Base64编码的前缀
     * @return boolean
     */
    public static boolean startsWithAny(String data, String[] values) {
        // Each prefix is Base64-decoded on every call before comparing; the first match returns
        // true, and an empty array gives false.
        for (String value : values) {
            if (data.startsWith(base64Decode(value))) {
                return true;
            }
        }
        return false;
    }

    /**
     * 获取缓存目录文件
     *
     * @return File
     */
    public static File getCacheDirectory() {
        // Internal cache directory of the app, reached through the current activity.
        return getCurrentActivity().getCacheDir();
    }

    /**
     * 安装APK
     *
     * @param context Context
     * @param file File
     */
    public static void installApk(final Context context, final File file) {
        // From Android 8.0 (API 26), installing packages requires this app's own "install unknown
        // apps" permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            boolean hasInstallPermission = context.getPackageManager().canRequestPackageInstalls();

            // The prompt appears only when the system permission is missing and the persisted flag
            // is still false; once the flag is set, later calls go straight to the installer
            // intent.
            if (!hasInstallPermission && !installPermissionGranted) {
                showChoiceDialog(LocaleStrings.getText(LocaleStrings.TextKey.MY_LOCATION_TIP), LocaleStrings.getText(LocaleStrings.TextKey.MY_LOCATION_TIP_INSTALL_FAILED),
                        LocaleStrings.getText(LocaleStrings.TextKey.MY_LOCATION_SETTING),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Opens the system settings page for this package, where the user
                                // can allow installs.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + context.getPackageName()));
                                context.startActivity(intent);
                                // The flag is set when the settings button is tapped, before the
                                // user has actually granted anything.
                                installPermissionGranted = true;
                                savePreference(context, PREF_INSTALL_PERMISSION, installPermissionGranted + "");
                            }
                        }, LocaleStrings.getText(LocaleStrings.TextKey.MY_LOCATION_RETRY),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Retry closes the prompt and calls installApk again, which
                                // re-checks canRequestPackageInstalls.
                                dismissConfirmDialog();
                                PassCommon.installApk(context, file);
                            }
                        });
            } else {
                context.startActivity(buildInstallIntent(context, file));
            }
        } else {
            context.startActivity(buildInstallIntent(context, file));
        }
    }

    /**
     * 生成APK安装用的Intent
     *
     * @param context Context
     * @param file File
     * @return Intent
     */
    private static Intent buildInstallIntent(Context context, File file) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // NEW_TASK lets a non-activity context start the installer.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Android 7.0 and up receive a content URI from FileProvider; the authority is the package
        // name plus ".fileProvider", e.g. "com.sample.game.fileProvider", and must match a
        // provider declared in the manifest.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            Uri contentUri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileProvider", file);
            // The read grant lets the installer open the content URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
        } else {
            intent.setDataAndType(getApkUri(file), "application/vnd.android.package-archive");
        }
        return intent;
    }

    private static Uri getApkUri(File file) {
        // 修改文件权限，使安装程序可以读取安装包
        try {
            // chmod 644 makes the APK in private storage readable by the installer; the process is
            // started but not waited on, and a launch failure is ignored.
            String[] command = {"chmod", "644", file.toString()};
            ProcessBuilder processBuilder = new ProcessBuilder(command);
            processBuilder.start();
        } catch (IOException ignored) {
        }

        // A raw file URI, used only below Android 7.0.
        return Uri.fromFile(file);
    }

    /**
     * 确认安装包是否已安装
     *
     * @param packageName String
     * @return boolean
     */
    public static boolean isPackageInstalled(String packageName) {
        // Delegates to the same scan used by isPackageOutdated.
        return findInstalledPackage(packageName) != null;
    }

    /**
     * 确认安装包是否已安装，并且版本号小于预期版本号
     *
     * @param packageName String
     * @param expectedVersion int
     * @return boolean
     */
    public static boolean isPackageOutdated(String packageName, int expectedVersion) {
        PackageInfo installedPackage = findInstalledPackage(packageName);
        // A package that is not installed is never reported as outdated; installed versionCode 12
        // against expected 13 gives true, while 13 gives false.
        return installedPackage != null && installedPackage.versionCode < expectedVersion;
    }

    private static PackageInfo findInstalledPackage(String packageName) {
        // Flag 0 asks for basic package info; the whole list is scanned linearly on each call.
        List<PackageInfo> packages = getCurrentActivity().getPackageManager().getInstalledPackages(0);
        PackageInfo packageInfo = null;
        if (packages != null) {
            for (int index = 0; index < packages.size(); index++) {
                packageInfo = packages.get(index);

                if (packageInfo.packageName.equals(packageName)) {
                    return packageInfo;
                }

                // Reset after every miss so the method returns null when no package matches.
                packageInfo = null;
            }
        }

        return packageInfo;
    }

    /**
     * 启动应用
     *
     * @param packageName String
     */
    public static void launchApp(String packageName) {
        // Null when the package is not installed or has no launcher activity, in which case
        // nothing is started.
        Intent intent = getCurrentActivity().getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent != null) {
            getCurrentActivity().startActivity(intent);
        }
    }

    /**
     * Both methods are called on the worker thread, so UI work inside them must be posted to the
     * main thread.
     */
    public interface ResultCallback {
        void onSuccess(String response);
        void onError(String response);
    }

    /**
     * 发起一个GET网络请求
     *
     * @param url String
     * @param params Map<String, String>
     * @param charset String
     * @param callback ResultCallback
     */
    public static void httpGet(final String url, final Map<String, String> params, final String charset, final ResultCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Builds url + "?" + key=value pairs joined by "&", with values percent-encoded by
                // Uri.encode and keys used as they are; {"a":"x y"} gives url?a=x%20y, and empty
                // params leave a trailing "?".
                StringBuffer requestParams = new StringBuffer(url);
                requestParams.append("?");

                if (params != null && !params.isEmpty()) {
                    for (Map.Entry<String, String> entry : params.entrySet()) {
                        requestParams.append(entry.getKey()).append("=").append(Uri.encode(entry.getValue())).append("&");
                    }
                    // Drops the trailing "&" left by the loop.
                    requestParams.deleteCharAt(requestParams.length() - 1);
                }

                // Without a callback no request is sent at all.
                if (callback != null) {
                    try {
                        URL getUrl = new URL(requestParams.toString());
                        HttpURLConnection connection = (HttpURLConnection) getUrl.openConnection();
                        // The connection must open within 3 seconds.
                        connection.setConnectTimeout(3000);
                        connection.setDoInput(true);
                        connection.setUseCaches(false);
                        connection.setRequestMethod("GET");
                        connection.setRequestProperty("Connection", "Keep-Alive");
                        // The same charset later decodes the response body in readResponse.
                        connection.setRequestProperty("Charset", charset);

                        PassCommon.readResponse(charset, callback, connection);
                    } catch (Exception e) {
                        e.printStackTrace();
                        notifyFailure(callback, e);
                    }
                }
            }
        }).start();
    }

    /**
     * 发起一个POST网络请求
     *
     * @param url String
     * @param params Map<String, String>
     * @param charset String
     * @param callback ResultCallback
     */
    public static void httpPost(final String url, final Map<String, String> params, final String charset, final ResultCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The form body is the same key=value&... text as the GET query, without a leading
                // "?".
                StringBuffer requestParams = new StringBuffer();

                if (params != null && !params.isEmpty()) {
                    for (Map.Entry<String, String> entry : params.entrySet()) {
                        requestParams.append(entry.getKey()).append("=").append(Uri.encode(entry.getValue())).append("&");
                    }
                    requestParams.deleteCharAt(requestParams.length() - 1);
                }

                if (callback != null) {
                    HttpURLConnection connection;
                    try {
                        URL getUrl = new URL(url);
                        connection = (HttpURLConnection) getUrl.openConnection();
                        connection.setConnectTimeout(3000);
                        connection.setDoOutput(true);
                        connection.setDoInput(true);
                        connection.setUseCaches(false);
                        connection.setRequestMethod("POST");
                        connection.setRequestProperty("Connection", "Keep-Alive");
                        connection.setRequestProperty("Charset", charset);

                        // An unsupported charset name throws here and is reported through onError.
                        byte[] bytePostData = requestParams.toString().getBytes(charset);

                        OutputStream outputStream = connection.getOutputStream();
                        outputStream.write(bytePostData);
                        outputStream.flush();
                        outputStream.close();

                        PassCommon.readResponse(charset, callback, connection);
                    } catch (Exception e) {
                        e.printStackTrace();
                        notifyFailure(callback, e);
                    }
                }
            }
        }).start();
    }

    private static void notifyFailure(final ResultCallback callback, Exception e) {
        // The error text is the exception's toString, i.e. its class name followed by its message.
        callback.onError(e.toString());
    }

    private static void readResponse(String charset, final ResultCallback callback, HttpURLConnection connection) throws IOException {
        // Any status other than 200, including other 2xx codes, is reported as "Response Code N"
        // through onError.
        int responseCode = connection.getResponseCode();
        if (responseCode != 200) {
            callback.onError("Response Code " + responseCode);
            return;
        }

        InputStream responseStream = connection.getInputStream();
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

        int readLength;
        byte[] buffer = new byte[1024];

        // Reads the body in 1 KB chunks and decodes all of it at once with the caller's charset.
        if (responseStream != null) {
            while ((readLength = responseStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, readLength);
            }
            responseStream.close();
            String result = new String(outputStream.toByteArray(), charset);

            callback.onSuccess(result);

        }
    }

    /**
     * 根据基于标准分辨率的大小缩放图片
     *
     * @param scaleWidth float
     * @param scaleHeight float
     * @param originBitmap Bitmap
     * @return Bitmap
     */
    public static Bitmap scaleBitmap(float scaleWidth, float scaleHeight, Bitmap originBitmap) {
        // scaledDensity includes the user's font scale, so larger system text produces larger
        // bitmaps.
        DisplayMetrics display = getCurrentActivity().getResources().getDisplayMetrics();
        float widthValue = scaleWidth * display.scaledDensity;
        float heightValue = scaleHeight * display.scaledDensity;

        Matrix matrix = new Matrix();
        // Example: a target of 50×50 at scaledDensity 3 is 150×150 px, so a 300×300 source is
        // scaled by 0.5 on each axis.
        matrix.postScale(widthValue / originBitmap.getWidth(), heightValue / originBitmap.getHeight()); //长和宽放大缩小的比例

        // Passing true enables bilinear filtering, which smooths the resized pixels.
        return Bitmap.createBitmap(originBitmap, 0, 0, originBitmap.getWidth(), originBitmap.getHeight(), matrix, true);
    }

    public static int getStatusBarHeight(Context context) {
        int statusBarHeight = 0;
        // Looks up the platform dimen "status_bar_height" at runtime; if it is not found, the
        // result stays 0.
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            statusBarHeight = context.getResources().getDimensionPixelSize(resourceId);
        }
        return statusBarHeight;
    }

    /**
     * 获取手机的屏幕宽度（像素）
     *
     * @param context Context
     * @return 获取失败时返回-1
     */
    public static int getScreenWidth(Context context) {
        // Stays -1 only if reading the display metrics throws.
        int screenWidth = -1;
        try {
            DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
            screenWidth = displayMetrics.widthPixels;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return screenWidth;
    }

    /**
     * 获取手机的屏幕高度（像素）
     *
     * @param context Context
     * @return 获取失败时返回-1
     */
    public static int getScreenHeight(Context context) {
        // Stays -1 only if reading the display metrics throws.
        int screenHeight = -1;
        try {
            DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
            screenHeight = displayMetrics.heightPixels;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return screenHeight;
    }
}
