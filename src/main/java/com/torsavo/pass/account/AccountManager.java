/*
 * Singleton that runs an account login flow inside an Android app. init loads a persisted device
 * ID, saved account tokens and the auto-login flag from preferences, reads version and channel,
 * and reports the device. The login, account center, feedback and notice entry points each build a
 * JSON payload, store the target URL in pendingUrl and start MYAccountActivity. handleLoginData
 * parses the server reply into account, float button, notice, prefix, update and badge state,
 * saves tokens, and posts MSG_FINISH_LOGIN to AccountHandler. That handler shows an update dialog
 * or finishes login, builds the float button once its image arrives, and passes download progress
 * on to dialogs or page script.
 */
package com.torsavo.pass.account;

import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;

import com.torsavo.pass.account.MYAccountInfo.MYLoginCallback;
import com.torsavo.pass.account.MYAccountInfo.MYLoginResultType;
import com.torsavo.pass.account.MYAccountInfo.MYLogoutCallback;
import com.torsavo.pass.account.MYAccountInfo.MYLogoutResultType;
import com.torsavo.pass.common.MYDownloadService;
import com.torsavo.pass.common.MYPacker;
import com.torsavo.pass.common.PassCommon;
import com.torsavo.pass.common.FloatButton;
import com.torsavo.pass.common.LocaleStrings;
import com.torsavo.pass.common.LocaleStrings.TextKey;

import java.io.File;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountManager {
	
	/**
	 * Preference key for the per-install device ID, generated once in init.
	 */
	private static final String DEVICE_ID_KEY = "MY_Account_DeviceID";
	/**
	 * Preference key for the saved accounts JSON, which maps each openid to its latest token.
	 */
	private static final String INFOS_KEY = "MY_Account_Infos";
	/**
	 * Preference key for the auto-login flag, stored as the text "true" or "false".
	 */
	private static final String AUTO_LOGIN_KEY = "MY_Account_Auto_Login";
	/**
	 * Base64-encoded endpoint strings, decoded with PassCommon.base64Decode each time they are
	 * used. LOGIN_URL has the JSON payload appended directly. FEEDBACK_URL gets "?data=" plus the
	 * payload.
	 */
	private static final String DEVICE_CENTER_URL = "aHR0cHM6Ly9vcGVuLm1veWVnYW1lLmNvbS9VQ2VudGVyL0RldmljZS9pbmRleA==";
	private static final String LOGIN_URL = "aHR0cHM6Ly9vcGVuLm1veWVnYW1lLmNvbS9pbmRleC5waHAvVUNlbnRlci9Vc2VyL2xvZ2luP2RhdGE9";
	private static final String LOGIN_IMP_URL = "aHR0cHM6Ly9vcGVuLm1veWVnYW1lLmNvbS9pbmRleC5waHAvVUNlbnRlci9Vc2VyL2xvZ2luSW1w";
	private static final String FEEDBACK_URL = "aHR0cHM6Ly9oNS5tb3llZ2FtZS5jb20vc2VydmljZS9mZWVkYmFjaw==";
	
	/**
	 * Base64-encoded, package-visible scheme strings.
	 */
	protected static final String LOGIN_SCHEME = "eGlhb3hpOi8vbG9naW4/ZGF0YT0=";
	protected static final String LOGOUT_SCHEME = "eGlhb3hpOi8vbG9nb3V0";
	protected static final String UPDATE_SCHEME = "eGlhb3hpOi8vdXBkYXRlP2RhdGE9";
	protected static final String BADGE_SCHEME = "eGlhb3hpOi8vYmFkZ2U/ZGF0YT0=";
	protected static final String APP_INFO_SCHEME = "eGlhb3hpOi8vYXBwSW5mbz9kYXRhPQ==";
	protected static final String DOWNLOAD_SCHEME = "eGlhb3hpOi8vZG93bmxvYWQ/ZGF0YT0=";
	protected static final String OPEN_URL_SCHEME = "eGlhb3hpOi8vb3BlbnVybD9kYXRhPQ==";
	
	/**
	 * 默认的前缀，登录返回前缀后以返回的为准
	 */
	private static final String[] DEFAULT_PREFIXES = {"d2VpeGluOi8v", "YWxpcGF5Oi8v", "d2VjaGF0Oi8v",
		"YWxpcGF5czovLw==", "YWxpcGF5cXI6Ly8=", "dXBwYXlzZGs6Ly8=", "dXBwYXl3YWxsZXQ6Ly8=",
		"dXBwYXl4MTovLw==", "dXBwYXl4MjovLw==", "dXBwYXl4MzovLw==", "bXFxOi8v", "bXFxYXBpOi8v",
		"aXRtcy1hcHBzOi8v", "bXFxd3BhOi8v"};
	
	/**
	 * Created lazily on the first getInstance call, with no locking. The handler cases and
	 * anonymous listeners all reach state through getInstance, so they share this one object.
	 */
	private static AccountManager INSTANCE = null;
	public static AccountManager getInstance() {
		if (INSTANCE == null)
			INSTANCE = new AccountManager();
		return INSTANCE;
	}
	
	/**
	 * MY PASS 的AppID
	 */
	private String appId;
	/**
	 * 设备号
	 */
	private String deviceId;
	/**
	 * 所有的历史账号
	 */
	private JSONObject savedAccounts;
	/**
	 * 当前版本号
	 */
	private String versionCode;
	/**
	 * 当前渠道号
	 */
	private String channel;
	/**
	 * 包名
	 */
	private String packageName;
	/**
	 * 是否自动登录
	 */
	private boolean autoLogin;
	/**
	 * 账号信息类
	 */
	private MYAccountInfo accountInfo;
	/**
	 * Created in init with the no-argument Handler constructor, so it is bound to the Looper of
	 * the thread that calls init. Every delayed login step, image-ready and download message
	 * arrives here.
	 */
	private AccountHandler handler;
	/**
	 * 登录回调
	 */
	protected MYLoginCallback loginCallback;
	/**
	 * 登出回调
	 */
	private MYLogoutCallback logoutCallback;
	/**
	 * 是否显示悬浮窗
	 */
	private boolean showFloat;
	/**
	 * 悬浮图片的URL
	 */
	private String floatImageUrl;
	/**
	 * 悬浮按钮打开的链接
	 */
	private String floatUrl;
	/**
	 * 是否显示通知
	 */
	private boolean showNotice;
	/**
	 * 通知的链接
	 */
	private String noticeUrl;
	/**
	 * 悬浮窗图标
	 */
	private FloatButton floatButton;
	/**
	 * 当前悬浮按钮是否在显示
	 */
	private boolean floatVisible;
	/**
	 * 是否有更新
	 */
	private boolean hasUpdate;
	/**
	 * 是否强制更新
	 */
	private boolean forcedUpdate;
	/**
	 * 更新地址
	 */
	private String updateUrl;
	/**
	 * 更新版本号
	 */
	private String updateVersion;
	/**
	 * 更新说明
	 */
	private String updateDesc;
	/**
	 * 应用内数字标识
	 */
	private int badgeCount;
	/**
	 * 是否为登录流程
	 */
	protected boolean isLoginFlow;
	/**
	 * 	当前正在下载的应用包名
	 */
	private String downloadPackage;
	/**
	 * 	下载服务的连接
	 */
	private ServiceConnection downloadConnection;
	
	/**
	 * 当前URL的前缀
	 */
	private String[] prefixes;
	
	/**
	 * 	待打开的网页地址
	 */
	protected String pendingUrl;
	/**
	 * 正在下载中的应用名称
	 */
	private ArrayList<String> downloadingNames = new ArrayList<>();
	
	
	/**
	 * 初始化登录接口
	 */
	public void init(Context context, String appId) {
		
		// loginWithExtra rejects calls while appId is null or empty, so init must run before any
		// login.
		this.appId = appId;
		
		handler = new AccountHandler();
		
		// A missing or empty stored ID is replaced by a random UUID and saved. The ID then stays
		// the same across launches as long as the preference survives.
		deviceId = PassCommon.getPreference(context, DEVICE_ID_KEY);
		if (deviceId == null || deviceId.isEmpty()) {
			deviceId = UUID.randomUUID().toString();
			PassCommon.savePreference(context, DEVICE_ID_KEY, deviceId);
		}
		
		// Unparsable stored JSON is logged and replaced by an empty object, so savedAccounts is
		// never null after init. The next savePreference of INFOS_KEY then overwrites the old
		// text.
		String infoString = PassCommon.getPreference(context, INFOS_KEY);
		if (infoString != null && !infoString.isEmpty()) {
			try {
				savedAccounts = new JSONObject(infoString);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		if (savedAccounts == null) {
			savedAccounts = new JSONObject();
		}
		
		// Boolean.parseBoolean returns false for null or any text other than "true", so the first
		// launch starts with autoLogin false.
		autoLogin = Boolean.parseBoolean(PassCommon.getPreference(context, AUTO_LOGIN_KEY));
		
		packageName = context.getPackageName();
		
		try {
			// versionCode is kept as a string, for example 42 becomes "42". If the package lookup
			// fails it is "", and that value is still sent in every payload.
			PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			versionCode = pinfo.versionCode + "";
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			versionCode = "";
		}
		
		// "000000" is passed to MYPacker as the second argument, alongside the context.
		channel = MYPacker.getChannel(context, "000000");
		
		// Fire-and-forget: both result callbacks below are empty, so success and failure of the
		// report are ignored.
		reportDevice();
		
	}
	
	/**
	 * 设备信息上报
	 */
	private void reportDevice() {
		HashMap<String, String> params = new HashMap<>();
		params.put("AppID", appId);
		params.put("DeviceID", deviceId);
		params.put("Channel", channel);
		
		String url = PassCommon.base64Decode(DEVICE_CENTER_URL);
		
		PassCommon.httpPost(url, params, "UTF-8", new PassCommon.ResultCallback() {
			
			@Override
			public void onSuccess(String result) {
				
			}
			
			@Override
			public void onError(String error) {
				
			}
		});
	}
	
	/**
	 * 设置注销回调
	 * @param callback
	 */
	public void setLogoutCallback(MYLogoutCallback callback) {
		this.logoutCallback = callback;
	}
	
	/**
	 * 使用历史账号登录
	 * @param callback
	 */
	public void loginWithSavedAccounts(final MYLoginCallback callback) {
		
		// The async replies below call loginCallback through getInstance, not through the captured
		// parameter. A later login call that replaces loginCallback therefore receives this reply.
		loginCallback = callback;
		
		// With no saved accounts the request is never sent and the callback fails at once.
		if (savedAccounts == null || savedAccounts.length() <= 0) {
			loginCallback.onCallBack(MYLoginResultType.MY_LOGIN_RESULT_FAIL, "Account Info is NULL, Need Login First", null);
		} else {
			// A JSONException during put is only logged, and whatever was added so far is still
			// sent.
			JSONObject jsonObject = new JSONObject();
			try {
				jsonObject.put("appid", appId);
				jsonObject.put("device", deviceId);
				jsonObject.put("auto", autoLogin);
				jsonObject.put("accounts", savedAccounts);
				jsonObject.put("version", versionCode);
				jsonObject.put("Channel", channel);
				jsonObject.put("pass_version_code", PassCommon.VERSION_CODE);
				jsonObject.put("pass_version_name", PassCommon.VERSION_NAME);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			HashMap<String, String> params = new HashMap<>();
			params.put("data", jsonObject.toString());
			// The whole payload goes as a single form field "data" to the decoded LOGIN_IMP_URL.
			PassCommon.httpPost(PassCommon.base64Decode(LOGIN_IMP_URL), params, "UTF-8", new PassCommon.ResultCallback() {
				
				@Override
				public void onSuccess(String result) {
					HashMap<String, String> data = PassCommon.parseJsonToMap(result);
					// The reply must carry a numeric "code". Only 1 counts as success, and then
					// "msg" goes to handleLoginData, which URL-decodes it and parses it as JSON.
					int code = Integer.parseInt(data.get("code"));
					if (code == 1) {
						AccountManager.getInstance().handleLoginData(data.get("msg"));
					} else {
						AccountManager.getInstance().loginCallback.onCallBack(
								MYLoginResultType.MY_LOGIN_RESULT_FAIL,
								"Login Imp Failed Msg=" + result, null);
					}
				}
				
				@Override
				public void onError(String error) {
					AccountManager.getInstance().loginCallback.onCallBack(
							MYLoginResultType.MY_LOGIN_RESULT_FAIL,
							"Login Imp Error : " + error, null);
				}
			});
		}
	}
	
	/**
	 * 指定登录
	 * @param extra 登录时附带的数据
	 * @param callback
	 */
	public void loginWithExtra(final String extra, final MYLoginCallback callback) {
		
		loginCallback = callback;
		
		// When offline, a dialog offers retry or cancel. Retry calls again with the same extra and
		// the currently stored callback. Cancel only dismisses, so the callback is not invoked at
		// all in that case.
		if (!PassCommon.isNetworkAvailable()) {
			PassCommon.showChoiceDialog(LocaleStrings.getText(TextKey.MY_LOCATION_TIP),
					LocaleStrings.getText(TextKey.MY_LOCATION_CHECK_NETWORK),
					LocaleStrings.getText(TextKey.MY_LOCATION_RETRY), new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					PassCommon.dismissConfirmDialog();
					loginWithExtra(extra, loginCallback);
				}
			}, LocaleStrings.getText(TextKey.MY_LOCATION_CANCEL), new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					PassCommon.dismissConfirmDialog();
				}
			});
			return;
		}
		
		if (appId == null || appId.isEmpty()) {
			loginCallback.onCallBack(MYLoginResultType.MY_LOGIN_RESULT_FAIL, "APPID is NULL, Need Init First", null);
		} else {
			// Marks this activity launch as the login flow. The other pages opened through
			// MYAccountActivity set the flag to false.
			isLoginFlow = true;
			JSONObject jsonObject = new JSONObject();
			try {
				jsonObject.put("appid", appId);
				jsonObject.put("device", deviceId);
				jsonObject.put("auto", autoLogin);
				jsonObject.put("accounts", savedAccounts);
				jsonObject.put("version", versionCode);
				jsonObject.put("Channel", channel);
				jsonObject.put("pass_version_code", PassCommon.VERSION_CODE);
				jsonObject.put("pass_version_name", PassCommon.VERSION_NAME);
				// loginDefault passes "", so "ext" is always present in the payload.
				jsonObject.put("ext", extra);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// The JSON text is appended directly after the decoded login URL, and the activity is
			// started from the current activity.
			pendingUrl = PassCommon.base64Decode(LOGIN_URL) + jsonObject.toString();
			PassCommon.getCurrentActivity().startActivity(new Intent(PassCommon.getCurrentActivity(), MYAccountActivity.class));
		}
	}
	
	/**
	 * 默认登录
	 * @param callback
	 */
	public void loginDefault(MYLoginCallback callback) {
		// Same as loginWithExtra with an empty extra string.
		loginWithExtra("", callback);
	}
	
	/**
	 * 注销
	 */
	public void logout() {
		// Precondition: setLogoutCallback must have been called, because both branches invoke
		// logoutCallback.
		if (accountInfo == null) {
			PassCommon.showToast(PassCommon.getCurrentActivity(), LocaleStrings.getText(TextKey.MY_LOCATION_NOT_LOGIN));
			logoutCallback.onCallBack(MYLogoutResultType.MY_LOGOUT_RESULT_FAIL, "Account Info is NULL, Need Login First");
		} else {
			// Logout turns off auto-login persistently and drops the in-memory account.
			// savedAccounts keeps its tokens, so loginWithSavedAccounts still has entries to send.
			autoLogin = false;
			PassCommon.savePreference(PassCommon.getCurrentActivity(), AUTO_LOGIN_KEY, autoLogin + "");
			accountInfo = null;
			// While hasUpdate is true, updateFloatVisible returns early and the button is left as
			// it is.
			updateFloatVisible(false);
			PassCommon.showToast(PassCommon.getCurrentActivity(), LocaleStrings.getText(TextKey.MY_LOCATION_LOGOUT_SUCCESS));
			logoutCallback.onCallBack(MYLogoutResultType.MY_LOGOUT_RESULT_SUCCESS, "Logout Success");
		}
	}
	
	/**
	 * 打开账号中心
	 */
	public void openAccountCenter() {
		
		if (!PassCommon.isNetworkAvailable()) {
			PassCommon.showChoiceDialog(LocaleStrings.getText(TextKey.MY_LOCATION_TIP),
					LocaleStrings.getText(TextKey.MY_LOCATION_CHECK_NETWORK),
					LocaleStrings.getText(TextKey.MY_LOCATION_RETRY), new OnClickListener() {

				@Override
				public void onClick(View v) {
					PassCommon.dismissConfirmDialog();
					openAccountCenter();
				}
			}, LocaleStrings.getText(TextKey.MY_LOCATION_CANCEL), new OnClickListener() {

				@Override
				public void onClick(View v) {
					PassCommon.dismissConfirmDialog();
				}
			});
			return;
		}
		
		// Needs a logged-in user with a non-empty userID and a floatUrl taken from the last login
		// reply. Otherwise it shows a "not logged in" toast and hides the float button.
		if (accountInfo == null || accountInfo.userID.isEmpty() || floatUrl == null || floatUrl.isEmpty()) {
			PassCommon.showToast(PassCommon.getCurrentActivity(), LocaleStrings.getText(TextKey.MY_LOCATION_NOT_LOGIN));
			updateFloatVisible(false);
		} else {
			isLoginFlow = false;
			JSONObject jsonObject = new JSONObject();
			try {
				jsonObject.put("appid", appId);
				jsonObject.put("device", deviceId);
				jsonObject.put("openid", accountInfo.userID);
				jsonObject.put("token", accountInfo.token);
				jsonObject.put("username", accountInfo.username);
				jsonObject.put("version", versionCode);
				jsonObject.put("Channel", channel);
				jsonObject.put("pass_version_code", PassCommon.VERSION_CODE);
				jsonObject.put("pass_version_name", PassCommon.VERSION_NAME);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Unlike the login URL, floatUrl gets "?data=" before the JSON text.
			pendingUrl = floatUrl + "?data=" + jsonObject.toString();
			PassCommon.getCurrentActivity().startActivity(new Intent(PassCommon.getCurrentActivity(), MYAccountActivity.class));
		}
		
	}
	
	/**
	 * 打开反馈系统
	 */
	public void openFeedback() {
		
		if (!PassCommon.isNetworkAvailable()) {
			PassCommon.showChoiceDialog(LocaleStrings.getText(TextKey.MY_LOCATION_TIP),
					LocaleStrings.getText(TextKey.MY_LOCATION_CHECK_NETWORK),
					LocaleStrings.getText(TextKey.MY_LOCATION_RETRY), new OnClickListener() {

				@Override
				public void onClick(View v) {
					PassCommon.dismissConfirmDialog();
					openFeedback();
				}
			}, LocaleStrings.getText(TextKey.MY_LOCATION_CANCEL), new OnClickListener() {

				@Override
				public void onClick(View v) {
					PassCommon.dismissConfirmDialog();
				}
			});
			return;
		}
		
		// Feedback only needs a logged-in user, not a float URL.
		if (accountInfo == null || accountInfo.userID.isEmpty()) {
			PassCommon.showToast(PassCommon.getCurrentActivity(), LocaleStrings.getText(TextKey.MY_LOCATION_NOT_LOGIN));
		} else {
			isLoginFlow = false;
			JSONObject jsonObject = new JSONObject();
			try {
				jsonObject.put("appid", appId);
				jsonObject.put("device", deviceId);
				jsonObject.put("openid", accountInfo.userID);
				jsonObject.put("token", accountInfo.token);
				jsonObject.put("username", accountInfo.username);
				jsonObject.put("version", versionCode);
				jsonObject.put("Channel", channel);
				jsonObject.put("pass_version_code", PassCommon.VERSION_CODE);
				jsonObject.put("pass_version_name", PassCommon.VERSION_NAME);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			pendingUrl = PassCommon.base64Decode(FEEDBACK_URL) + "?data=" + jsonObject.toString();
			PassCommon.getCurrentActivity().startActivity(new Intent(PassCommon.getCurrentActivity(), MYAccountActivity.class));
		}
		
	}
	
	/**
	 * 更新悬浮窗可见状态
	 * @param visible
	 */
	public void updateFloatVisible(boolean visible) {
		// Returns early when asked to show an already-visible button, or while an update is
		// pending. For example, with floatVisible=true, visible=true it returns; with
		// floatVisible=true, visible=false it goes on to hide.
		if ((floatVisible == visible && visible) || hasUpdate) {
			return;
		}
		
		// Recorded before the checks, so an image that is still loading uses this value when
		// MSG_BITMAP_READY builds the button.
		floatVisible = visible;
		
		// With no float enabled, no image URL, or no logged-in account, any existing button is
		// hidden and the flag is forced back to false.
		if (!showFloat || floatImageUrl == null || floatImageUrl.isEmpty() || accountInfo == null) {
			if (floatButton != null) {
				floatButton.setShown(PassCommon.getGameActivity(), false);
			}
			floatVisible = false;
		} else {
			// The first time, only the image load starts. The button is created later in the
			// handler's MSG_BITMAP_READY case, which applies floatVisible and the badge.
			if (floatButton == null) {
				PassCommon.loadImage(floatImageUrl, handler);
			} else {
				floatButton.setShown(PassCommon.getCurrentActivity(), visible);
				floatButton.setIconVisible(badgeCount > 0);
			}
		}

	}
	
	/**
	 * 显示通知，如未登录或未显示通知，则更新悬浮窗可见状态
	 */
	private void openNotice() {
		
		// Same offline retry dialog as the other pages. Retry calls openNotice again.
		if (!PassCommon.isNetworkAvailable()) {
			PassCommon.showChoiceDialog(LocaleStrings.getText(TextKey.MY_LOCATION_TIP),
					LocaleStrings.getText(TextKey.MY_LOCATION_CHECK_NETWORK),
					LocaleStrings.getText(TextKey.MY_LOCATION_RETRY), new OnClickListener() {

				@Override
				public void onClick(View v) {
					PassCommon.dismissConfirmDialog();
					openNotice();
				}
			}, LocaleStrings.getText(TextKey.MY_LOCATION_CANCEL), new OnClickListener() {

				@Override
				public void onClick(View v) {
					PassCommon.dismissConfirmDialog();
				}
			});
			return;
		}
		
		// Without a notice to show, login ends by showing the float button. When the notice page
		// opens instead, the button is not shown here.
		if (!showNotice || accountInfo == null || accountInfo.userID.isEmpty() || noticeUrl == null || noticeUrl.isEmpty()) {
			updateFloatVisible(true);
		} else {
			isLoginFlow = false;
			JSONObject jsonObject = new JSONObject();
			try {
				jsonObject.put("appid", appId);
				jsonObject.put("device", deviceId);
				jsonObject.put("openid", accountInfo.userID);
				jsonObject.put("token", accountInfo.token);
				jsonObject.put("username", accountInfo.username);
				jsonObject.put("version", versionCode);
				jsonObject.put("Channel", channel);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			pendingUrl = noticeUrl + "?data=" + jsonObject.toString();
			PassCommon.getCurrentActivity().startActivity(new Intent(PassCommon.getCurrentActivity(), MYAccountActivity.class));
		}
		
	}
	
	/**
	 * 处理登录返回的数据
	 * @param data
	 */
	public void handleLoginData(String data) {
		try {
			// On a decoding failure the raw string is kept and parsed as it is.
			data = URLDecoder.decode(data, "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// An empty reply fails the login through loginCallback.
		if (data == null || data.isEmpty()) {
			
			loginCallback.onCallBack(MYLoginResultType.MY_LOGIN_RESULT_FAIL, "Login Failed, Info is NULL", null);
			
		} else {
			
			HashMap<String, String> result = PassCommon.parseJsonToMap(data);
			
			// Each reply replaces the previous account object, so any earlier reference no longer
			// tracks the current login.
			accountInfo = new MYAccountInfo();
			accountInfo.userID = result.get("openid");
			accountInfo.username = result.get("username");
			accountInfo.token = result.get("token");
			
			// The server decides auto-login and the value is persisted. A missing "auto_login"
			// yields false.
			autoLogin = Boolean.parseBoolean(result.get("auto_login"));
			PassCommon.savePreference(PassCommon.getCurrentActivity(), AUTO_LOGIN_KEY, autoLogin + "");
			
			// Float and notice settings come only from this reply. A missing "show_float" or
			// "show_notice" yields false.
			showFloat = Boolean.parseBoolean(result.get("show_float"));
			floatImageUrl = result.get("float_img");
			floatUrl = result.get("float_url");
			
			showNotice = Boolean.parseBoolean(result.get("show_notice"));
			noticeUrl = result.get("notice_url");
			
			try {
				// The token is keyed by openid, so logging in again with the same openid
				// overwrites its token instead of adding an entry.
				savedAccounts.put(accountInfo.userID, accountInfo.token);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			PassCommon.savePreference(PassCommon.getCurrentActivity(), INFOS_KEY, savedAccounts.toString());
			
			String prefixData = result.get("prefixs");
			// The server list is pipe-separated, for example "a|b" becomes ["a","b"]. When it is
			// missing, prefixes is null and getPrefixes falls back to DEFAULT_PREFIXES.
			prefixes = prefixData == null ? null : prefixData.split("\\|");
			
			// Reset first so a reply without "update" clears an update flag left from an earlier
			// login.
			hasUpdate = false;
			
			String updateData = result.get("update");
			if (updateData != null && !updateData.isEmpty()) {
				HashMap<String, String> update = PassCommon.parseJsonToMap(updateData);
				updateVersion = update.get("version");
				updateUrl = update.get("url");
				updateDesc = update.get("desc");
				forcedUpdate = Boolean.parseBoolean(update.get("forced"));
				hasUpdate = true;
			}
			
			// "badge" must be present and hold an integer, because parseInt throws on null or
			// non-numeric text.
			badgeCount = Integer.parseInt(result.get("badge"));
			
			// Completion is posted one second later to the handler. MSG_FINISH_LOGIN then picks
			// either the update dialog or finishLogin based on hasUpdate.
			handler.sendEmptyMessageDelayed(PassCommon.MSG_FINISH_LOGIN, 1000);
		}
		
	}
	
	/**
	 * 显示更新提示，如果要更新，会自动开始下载，否则登录回调
	 */
	private void showUpdateDialog() {
		
		// A forced update shows one button that starts the download, with no path to finishLogin.
		// The optional dialog's "later" button finishes login instead.
		if (forcedUpdate) {
			PassCommon.showConfirmDialog(String.format(LocaleStrings.getText(TextKey.MY_LOCATION_UPDATE_VERSION), updateVersion),
					updateDesc,
					LocaleStrings.getText(TextKey.MY_LOCATION_UPDATE_NOW),
					new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							PassCommon.dismissConfirmDialog();
							startUpdateDownload();
						}
					});
		} else {
			PassCommon.showChoiceDialog(String.format(LocaleStrings.getText(TextKey.MY_LOCATION_UPDATE_VERSION), updateVersion),
					updateDesc,
					LocaleStrings.getText(TextKey.MY_LOCATION_UPDATE_NOW),
					new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						PassCommon.dismissConfirmDialog();
						startUpdateDownload();
					}
				}, LocaleStrings.getText(TextKey.MY_LOCATION_UPDATE_LATER),
				new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						PassCommon.dismissConfirmDialog();
						finishLogin();
					}
				});
		}
	}
	
	/**
	 * 开始自更新
	 */
	private void startUpdateDownload() {
		
		// Uses this app's own packageName so progress messages can be matched as the self-update.
		Intent intent = new Intent(PassCommon.getCurrentActivity().getApplicationContext(), MYDownloadService.class);
		intent.putExtra(PassCommon.KEY_URL, updateUrl);
		intent.putExtra(PassCommon.KEY_TITLE, String.format(LocaleStrings.getText(TextKey.MY_LOCATION_UPDATE_VERSION), updateVersion));
		intent.putExtra(PassCommon.KEY_CONTENT, updateDesc);
		intent.putExtra(PassCommon.KEY_PACKAGE_NAME, packageName);
		intent.putExtra(PassCommon.KEY_PACKAGE_VERSION, updateVersion);
		downloadPackage = packageName;
		
		// This loading dialog is updated by MSG_DOWNLOAD_PROGRESS while hasUpdate is true, and
		// dismissed at 100%.
		PassCommon.showLoadingDialog(PassCommon.getCurrentActivity());
		
		// Unbinds any previous connection before a new one replaces it, so at most one connection
		// is tracked.
		release();
		downloadConnection = new ServiceConnection() {

			@Override
			public void onServiceDisconnected(ComponentName name) {
				AccountManager.getInstance().downloadConnection = null;
			}

			@Override
			public void onServiceConnected(ComponentName comp, IBinder binder) {
				MYDownloadService.DownloadBinder downloadBinder = (MYDownloadService.DownloadBinder) binder;
				MYDownloadService downloadService = downloadBinder.getService();
				// Hands the service this manager's handler, so progress and failure messages reach
				// AccountHandler.
				downloadService.setHandler(handler);
			}

			// onBindingDied is only called on API 28 and above. Earlier systems rely on
			// onServiceDisconnected to clear the field.
			@TargetApi(Build.VERSION_CODES.P)
			@Override
			public void onBindingDied(ComponentName name) {
				AccountManager.getInstance().downloadConnection = null;
			}
			
		};
		// Binding on the game activity and also starting the service keeps the service running
		// after release unbinds it.
		PassCommon.getGameActivity().bindService(intent, downloadConnection, Context.BIND_AUTO_CREATE);
		PassCommon.getGameActivity().startService(intent);
		
	}
	
	/**
	 * 完成登录
	 */
	private void finishLogin() {
		// Clearing hasUpdate lets updateFloatVisible act again. openNotice then opens the notice
		// or shows the float button.
		hasUpdate = false;
		loginCallback.onCallBack(MYLoginResultType.MY_LOGIN_RESULT_SUCCESS, "Login Success", accountInfo);
		openNotice();
	}
	
	/**
	 * 更新下载按钮状态
	 * @param data
	 */
	public void updateDownloadButton(String data) {
		
		try {
			data = URLDecoder.decode(data, "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if (data == null || data.isEmpty()) {
			return;
		}
		
		HashMap<String, String> map = PassCommon.parseJsonToMap(data);
		
		// Remembered so later progress messages for this package update the page button.
		downloadPackage = map.get("package");
		// "version" must be an integer, which isPackageOutdated compares against the installed
		// app.
		int version = Integer.parseInt(map.get("version"));
		String text = LocaleStrings.getText(TextKey.MY_LOCATION_DOWNLOAD_NOW);
		
		// Button text: not installed gives "download now", installed and outdated gives "update
		// now", installed and current gives "play".
		if (PassCommon.isPackageInstalled(downloadPackage)) {
			text = LocaleStrings.getText(TextKey.MY_LOCATION_PLAY);
			if (PassCommon.isPackageOutdated(downloadPackage, version)) {
				text = LocaleStrings.getText(TextKey.MY_LOCATION_UPDATE_NOW);
			}
		}
		
		// The text is placed inside single quotes in the script and only runs if MYAccountActivity
		// is in front.
		callWebScript("change_btn_text('" + text + "')");
		
	}
	
	/**
	 * 开始下载指定应用
	 * @param data
	 */
	public void startDownload(String data) {
		
		try {
			data = URLDecoder.decode(data, "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if (data == null || data.isEmpty()) {
			PassCommon.showToast(PassCommon.getCurrentActivity(), LocaleStrings.getText(TextKey.MY_LOCATION_DOWNLOAD_FAILED));
			return;
		}
		
		HashMap<String, String> map = PassCommon.parseJsonToMap(data);
		
		final String name = map.get("name");
		String desc = map.get("desc");
		String url = map.get("url");
		String packageName = map.get("package");
		String version = map.get("version");
		
		// An installed package is launched whatever its version, and nothing is downloaded.
		if (PassCommon.isPackageInstalled(packageName)) {
			PassCommon.launchApp(packageName);
		} else {
			
			// The "downloading" toast appears even for a repeat request. Only the second request
			// is then dropped by the name check.
			PassCommon.showToast(PassCommon.getCurrentActivity(),
					name + LocaleStrings.getText(TextKey.MY_LOCATION_DOWNLOAD_ING));
			
			// Duplicates are detected by display name. The name is removed on completion or
			// failure so the download can be retried.
			if (downloadingNames.contains(name)) {
				return;
			}
			
			Intent intent = new Intent(PassCommon.getCurrentActivity().getApplicationContext(), MYDownloadService.class);
			intent.putExtra(PassCommon.KEY_URL, url);
			intent.putExtra(PassCommon.KEY_TITLE, name);
			intent.putExtra(PassCommon.KEY_CONTENT, desc);
			intent.putExtra(PassCommon.KEY_PACKAGE_NAME, packageName);
			intent.putExtra(PassCommon.KEY_PACKAGE_VERSION, version);
			downloadPackage = packageName;
			
			// A new download unbinds the previous connection. Progress still arrives through the
			// handler that the earlier service was given.
			release();
			downloadConnection = new ServiceConnection() {
				
				@Override
				public void onServiceDisconnected(ComponentName name) {
					AccountManager.getInstance().downloadConnection = null;
				}
				
				@Override
				public void onServiceConnected(ComponentName comp, IBinder binder) {
					MYDownloadService.DownloadBinder downloadBinder = (MYDownloadService.DownloadBinder) binder;
					MYDownloadService downloadService = downloadBinder.getService();
					downloadService.setHandler(handler);
				}
				
				@TargetApi(Build.VERSION_CODES.P)
				@Override
				public void onBindingDied(ComponentName name) {
					AccountManager.getInstance().downloadConnection = null;
				}
			};
			PassCommon.getGameActivity().bindService(intent, downloadConnection, Context.BIND_AUTO_CREATE);
			PassCommon.getGameActivity().startService(intent);
			
			// Added only after the service is started, so a rejected duplicate never adds a second
			// entry.
			downloadingNames.add(name);
		}
	}
	
	/**
	 * 更新登录信息，不触发登录回调，需保证调用时是已登录了的
	 * @param data
	 */
	public void updateUserInfo(String data) {
		// Ignored when not logged in, and loginCallback is never called from here.
		if (data == null || data.isEmpty() || accountInfo == null) {
			return;
		}
		HashMap<String, String> result = PassCommon.parseJsonToMap(data);
		
		accountInfo.userID = result.get("openid");
		accountInfo.username = result.get("username");
		accountInfo.token = result.get("token");
		
		try {
			// Saves the new token under the new openid, so the store gains an entry if the openid
			// changed.
			savedAccounts.put(accountInfo.userID, accountInfo.token);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		PassCommon.savePreference(PassCommon.getCurrentActivity(), INFOS_KEY, savedAccounts.toString());
	}
	
	/**
	 * 更新角标
	 * @param data
	 */
	public void updateBadge(String data) {
		// Ignored unless the float is enabled and its button exists. badgeCount is then left
		// unchanged.
		if (data == null || data.isEmpty() || !showFloat || floatButton == null) {
			return;
		}
		
		HashMap<String, String> result = PassCommon.parseJsonToMap(data);
		badgeCount = Integer.parseInt(result.get("badge"));
		floatButton.setIconVisible(badgeCount > 0);
	}
	
	/**
	 * 获取用户ID，未登录时返回AppID
	 * @return
	 */
	public String getUserId() {
		// Before login, or after logout, this returns the app ID instead of a user ID.
		if (accountInfo == null) {
			return appId;
		} else {
			return accountInfo.userID;
		}
	}
	
	public String[] getPrefixes() {
		// A server list that is missing or empty falls back to the built-in encoded defaults.
		if (prefixes == null || prefixes.length <= 0) {
			return DEFAULT_PREFIXES;
		} else {
			return prefixes;
		}
	}
	
	public String getVersionCode() {
		return versionCode;
	}
	
	public String getChannel() {
		return channel;
	}
	
	/**
	 * Unbinds from the game activity, the same one that bindService used. Calling it repeatedly is
	 * harmless because the field is cleared.
	 */
	public void release() {
		if (downloadConnection != null) {
			PassCommon.getGameActivity().unbindService(downloadConnection);
			downloadConnection = null;
		}
	}
	
	/**
	 * A static nested class, so it holds no outer reference and reaches state through getInstance.
	 */
	private static class AccountHandler extends Handler {
		
		@Override
		public void handleMessage(Message msg) {
			
			switch (msg.what) {
			
				case PassCommon.MSG_BITMAP_READY:
					
					// The loaded image bitmap arrives in msg.obj. The new button is given the same
					// handler, so its click comes back as MSG_FLOAT_CLICK.
					Bitmap bitmap = (Bitmap) msg.obj;
					AccountManager.getInstance().floatButton = new FloatButton(
							PassCommon.getCurrentActivity(), bitmap, AccountManager.getInstance().handler);
					
					// Applies the visibility that updateFloatVisible recorded while the image was
					// loading.
					AccountManager.getInstance().floatButton.setShown(
							PassCommon.getCurrentActivity(), AccountManager.getInstance().floatVisible);
					AccountManager.getInstance().floatButton.setIconVisible(
							AccountManager.getInstance().badgeCount > 0);
					
					break;
			
				case PassCommon.MSG_FLOAT_CLICK:
					
					AccountManager.getInstance().openAccountCenter();
					
					break;
					
				case PassCommon.MSG_DOWNLOAD_PROGRESS:
					
					// The service sends every number as a string, and each one is parsed to int.
					String title = msg.getData().getString(PassCommon.KEY_TITLE);
					int progress = Integer.parseInt(msg.getData().getString(PassCommon.KEY_PROGRESS));
					int downloadSize = Integer.parseInt(msg.getData().getString(PassCommon.KEY_DOWNLOAD_SIZE));
					int totalSize = Integer.parseInt(msg.getData().getString(PassCommon.KEY_TOTAL_SIZE));
					String packageName = msg.getData().getString(PassCommon.KEY_PACKAGE_NAME);
					// The tip text is formatted with the progress, the downloaded size and the
					// total size, in that order.
					String buttonDesc = String.format(Locale.getDefault(), LocaleStrings.getText(TextKey.MY_LOCATION_DOWNLOAD_ING_TIP), progress, downloadSize, totalSize);
					
					// Self-update progress goes to the loading dialog. Other downloads change the
					// page button only when the package matches downloadPackage.
					if (AccountManager.getInstance().hasUpdate) {
						PassCommon.updateLoadingText(buttonDesc);
						if (progress >= 100) {
							PassCommon.dismissLoadingDialog();
						}
					} else {
						// At 100% the page button switches to "play".
						if (progress >= 100) {
							buttonDesc = LocaleStrings.getText(TextKey.MY_LOCATION_PLAY);
						}
						if (packageName != null && packageName.equals(AccountManager.getInstance().downloadPackage)) {
							AccountManager.getInstance().callWebScript("change_btn_text('" + buttonDesc + "')");
						}
					}
					
					if (progress >= 100) {
						// At completion msg.obj holds the downloaded APK file.
						final File apkFile = (File) msg.obj;
						// Self-update: the dialog lets the user retry the install or cancel back
						// to the update dialog. In both branches, installApk then runs once right
						// away.
						if (AccountManager.getInstance().hasUpdate) {
							PassCommon.showChoiceDialog(LocaleStrings.getText(TextKey.MY_LOCATION_INSTALL),
									LocaleStrings.getText(TextKey.MY_LOCATION_TIP_INSTALL),
									LocaleStrings.getText(TextKey.MY_LOCATION_RETRY),
									new OnClickListener() {
								
								@Override
								public void onClick(View v) {
									PassCommon.installApk(PassCommon.getCurrentActivity(), apkFile);
								}
							}, LocaleStrings.getText(TextKey.MY_LOCATION_CANCEL),
									new OnClickListener() {
								
								@Override
								public void onClick(View v) {
									PassCommon.dismissConfirmDialog();
									AccountManager.getInstance().showUpdateDialog();
								}
							});
						} else {
							// Non-update downloads free their name so the same app can be
							// downloaded again.
							AccountManager.getInstance().removeDownloading(title);
						}
						PassCommon.installApk(PassCommon.getCurrentActivity(), apkFile);
					}
					
					break;
					
				case PassCommon.MSG_DOWNLOAD_FAILED:
					
					// Removing the name lets a later startDownload of the same app try again.
					String appName = msg.getData().getString(PassCommon.KEY_TITLE);
					PassCommon.showToast(PassCommon.getCurrentActivity(), appName + LocaleStrings.getText(TextKey.MY_LOCATION_DOWNLOAD_FAILED));
					AccountManager.getInstance().removeDownloading(appName);
					
					break;
			
				case PassCommon.MSG_FINISH_LOGIN:
					
					// Posted one second after handleLoginData. A pending update takes priority
					// over reporting success.
					if (AccountManager.getInstance().hasUpdate) {
						AccountManager.getInstance().showUpdateDialog();
					} else {
						AccountManager.getInstance().finishLogin();
					}
					
					break;
					
			}
		}
		
	}

	private void removeDownloading(String name) {
		// Only removes the entry if the name is present.
		if (downloadingNames.contains(name)) {
			downloadingNames.remove(name);
		}
	}
	
	/**
	 * When MYAccountActivity is not the current activity, the script is dropped without notice.
	 */
	private void callWebScript(String script) {
		if (PassCommon.getCurrentActivity() instanceof MYAccountActivity) {
			((MYAccountActivity) PassCommon.getCurrentActivity()).runJavascript(script);
		}
	}
}
