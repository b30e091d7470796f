/*
 * Maps each TextKey to a fixed UI string in simplified Chinese, traditional Chinese or English.
 * detectLocale reads the default Locale's toString and stores two static flags. getText then
 * checks the simplified flag first, then the traditional flag, and falls back to English. The
 * flags are shared by the whole process and change only when detectLocale runs again. Several
 * texts are format patterns that callers fill in with String.format.
 */
package com.torsavo.pass.common;

import java.util.Locale;

public class LocaleStrings {

    /**
     * Both false until detectLocale runs, so getText returns English before then. Call it again
     * after the default locale changes.
     */
    private static boolean isSimplifiedChinese;
    /**
     * Set together with isSimplifiedChinese by detectLocale; if both end up true, getText uses the
     * simplified text because it is tested first.
     */
    private static boolean isTraditionalChinese;

    // 检测当前语言设置
    public static void detectLocale() {
        // The default locale is read at call time, so a later change takes effect only after this
        // method is called again.
        Locale locale = Locale.getDefault();
        // Locale.toString joins language, country and a #script suffix, as in zh_TW_#Hant or
        // zh_CN_#Hans, so plain substring checks match both country and script forms. A locale
        // such as zh_SG with no script suffix matches none of the tests and gets English.
        String language = locale.toString();

        // 检测简体中文
        isSimplifiedChinese = language.contains("zh_CN") || language.contains("Hans");

        // 检测繁体中文：包括台湾(zh_TW)、香港(zh_HK)和繁体标识(Hant)
        isTraditionalChinese = language.contains("zh_TW") || language.contains("zh_HK") || language.contains("Hant");
    }

    // 获取文本
    public static String getText(TextKey key) {
        // The empty string is returned only for a key that has no case below; every current
        // TextKey has one.
        String result = "";

        // Switching on a null key throws NullPointerException.
        switch (key) {
            case MY_LOCATION_OK:
                // Each case has the same shape: the simplified text if that flag is set, else the
                // traditional text if that flag is set, else English.
                result = isSimplifiedChinese ? "确定" : (isTraditionalChinese ? "確定" : "OK");
                break;
            // Where both Chinese scripts share a text, as here, both branches are still written
            // out so every case keeps the same shape.
            case MY_LOCATION_CANCEL:
                result = isSimplifiedChinese ? "取消" : (isTraditionalChinese ? "取消" : "Cancel");
                break;
            case MY_LOCATION_RETRY:
                result = isSimplifiedChinese ? "重试" : (isTraditionalChinese ? "重試" : "Retry");
                break;
            case MY_LOCATION_SETTING:
                result = isSimplifiedChinese ? "设置" : (isTraditionalChinese ? "設定" : "Setting");
                break;
            case MY_LOCATION_OPEN:
                result = isSimplifiedChinese ? "前往开启" : (isTraditionalChinese ? "前往開啟" : "Open");
                break;
            case MY_LOCATION_NOT_INITED:
                result = isSimplifiedChinese ? "未初始化通行证，请先初始化" :
                        (isTraditionalChinese ? "未初始化通行證，請先初始化" : "Uninitialized, Please initialize");
                break;
            case MY_LOCATION_REQUEST_WAITING:
                result = isSimplifiedChinese ? "正在请求，请稍候..." :
                        (isTraditionalChinese ? "正在請求，請稍候..." : "Please wait...");
                break;
            case MY_LOCATION_NOT_LOGIN:
                result = isSimplifiedChinese ? "用户未登录，请先登录" : (isTraditionalChinese ? "用戶未登錄，請先登錄" : "Please login");
                break;
            case MY_LOCATION_LOGIN_WAITING:
                result = isSimplifiedChinese ? "正在登陆，请稍候..." :
                        (isTraditionalChinese ? "正在登陸，請稍候..." : "Logging in, Please wait...");
                break;
            case MY_LOCATION_LOGIN_FAILED:
                result = isSimplifiedChinese ? "登录失败" : (isTraditionalChinese ? "登錄失敗" : "Login failed");
                break;
            case MY_LOCATION_LOGIN_SUCCESS:
                result = isSimplifiedChinese ? "登录成功" : (isTraditionalChinese ? "登錄成功" : "Login successful");
                break;
            case MY_LOCATION_LOGIN_CANCEL:
                result = isSimplifiedChinese ? "登录取消" : (isTraditionalChinese ? "登錄取消" : "Login cancel");
                break;
            case MY_LOCATION_LOGOUT_SUCCESS:
                result = isSimplifiedChinese ? "注销成功" : (isTraditionalChinese ? "註銷成功" : "Logout successful");
                break;
            // Pattern with one %s; the caller fills in the version text with String.format.
            case MY_LOCATION_UPDATE_VERSION:
                result = isSimplifiedChinese ? "版本更新（%s）" :
                        (isTraditionalChinese ? "版本更新（%s）" : "New Version (%s)");
                break;
            case MY_LOCATION_UPDATE_NOW:
                result = isSimplifiedChinese ? "立即更新" :
                        (isTraditionalChinese ? "立即更新" : "Update");
                break;
            case MY_LOCATION_UPDATE_LATER:
                result = isSimplifiedChinese ? "以后再说" : (isTraditionalChinese ? "以後再說" : "Later");
                break;
            case MY_LOCATION_DOWNLOAD_NOW:
                result = isSimplifiedChinese ? "立即下载" : (isTraditionalChinese ? "立即下載" : "Download");
                break;
            // The English literal begins with a space, and getText returns it unchanged.
            case MY_LOCATION_DOWNLOAD_ING:
                result = isSimplifiedChinese ? "后台下载中，请稍后..." :
                        (isTraditionalChinese ? "後台下載中，請稍後..." : " Downloading...");
                break;
            // Pattern with three %d arguments and a literal %% sign; formatting it with 45, 9 and
            // 20 gives 45%(9/20M) after the prefix, and the English form also begins with a space.
            case MY_LOCATION_DOWNLOAD_ING_TIP:
                result = isSimplifiedChinese ? "正在下载：%d%%(%d/%dM)" :
                        (isTraditionalChinese ? "正在下載：%d%%(%d/%dM)" : " Downloading...%d%%(%d/%dM)");
                break;
            case MY_LOCATION_DOWNLOAD_FAILED:
                result = isSimplifiedChinese ? "下载失败" : (isTraditionalChinese ? "下載失敗" : "Download failed");
                break;
            case MY_LOCATION_INSTALL:
                result = isSimplifiedChinese ? "安装更新" : (isTraditionalChinese ? "安裝更新" : "Install");
                break;
            case MY_LOCATION_PLAY:
                result = isSimplifiedChinese ? "进入游戏" : (isTraditionalChinese ? "進入遊戲" : "Play");
                break;
            case MY_LOCATION_USER_CENTER:
                result = isSimplifiedChinese ? "用户中心" : (isTraditionalChinese ? "用戶中心" : "User Center");
                break;
            case MY_LOCATION_CHECK_NETWORK:
                result = isSimplifiedChinese ? "当前网络不可用，请检查网络" :
                        (isTraditionalChinese ? "當前網絡不可用，請檢查網絡" : "Please check the network");
                break;
            case MY_LOCATION_TIP:
                result = isSimplifiedChinese ? "提示" : (isTraditionalChinese ? "提示" : "Tip");
                break;
            case MY_LOCATION_TIP_BIG_INFO:
                result = isSimplifiedChinese ? "当前金额不可使用该方式，请选择其他方式！" :
                        (isTraditionalChinese ? "當前金額不可使用該方式，請選擇其他方式！" : "This method is not available for the current amount. Please choose another method!");
                break;
            // The Chinese texts ask the user to install the related app, while the English text is
            // a shorter "Not Support".
            case MY_LOCATION_TIP_OPEN_INFO:
                result = isSimplifiedChinese ? "未安装相关应用，请先安装" :
                        (isTraditionalChinese ? "未安裝相關應用，請先安裝" : "Not Support");
                break;
            case MY_LOCATION_TIP_INSTALL:
                result = isSimplifiedChinese ? "如未安装成功，请重试" :
                        (isTraditionalChinese ? "如未安裝成功，請重試" : "If it is not installed successfully, please try again");
                break;
            case MY_LOCATION_TIP_INSTALL_FAILED:
                result = isSimplifiedChinese ? "安装失败，需要打开未知来源权限，请去设置中开启权限"
                        : (isTraditionalChinese ? "安裝失敗，需要打開未知來源權限，請去設定中開啟權限" :
                        "Installation failed, you need to open the unknown source permission, please go to the settings to open the permission");
                break;
            case MY_LOCATION_TIP_OPEN_FLOAT:
                result = isSimplifiedChinese ? "开启悬浮窗权限，获得更多游戏体验哦~"
                        : (isTraditionalChinese ? "開啟懸浮窗權限，獲得更多遊戲體驗哦~" :
                        "Open the floating window permission to get more game experience");
                break;
            // Pattern with a single %d, which NotificationHelper.showProgress fills with the
            // percentage.
            case MY_LOCATION_TIP_DOWNLOAD_ING:
                result = isSimplifiedChinese ? "正在下载：%d%%"
                        : (isTraditionalChinese ? "正在下載：%d%%" : " Downloading...%d%%");
                break;
            case MY_LOCATION_ORDER:
                result = isSimplifiedChinese ? "收银台" : (isTraditionalChinese ? "收銀台" : "Cash Register");
                break;
            case MY_LOCATION_ORDER_FAILED:
                result = isSimplifiedChinese ? "下单失败" : (isTraditionalChinese ? "下單失敗" : "Order failed");
                break;
            case MY_LOCATION_ORDER_SUCCESS:
                result = isSimplifiedChinese ? "下单成功" : (isTraditionalChinese ? "下單成功" : "Order successful");
                break;
            case MY_LOCATION_ORDER_CANCEL:
                result = isSimplifiedChinese ? "下单取消" : (isTraditionalChinese ? "下單取消" : "Order cancel");
                break;
            // Every form ends with a colon, and the English form also ends with a space, so a
            // reason can be appended directly.
            case MY_LOCATION_ORDER_FAILED_TIP:
                result = isSimplifiedChinese ? "下单失败：" : (isTraditionalChinese ? "下單失敗：" : "Order failed : ");
                break;
            // The Chinese texts add a note about contacting support if a payment went through,
            // while the English text is the same as ORDER_CANCEL.
            case MY_LOCATION_ORDER_CANCEL_TIP:
                result = isSimplifiedChinese ? "下单取消，如成功却未到账请联系客服"
                        : (isTraditionalChinese ? "下單取消，如成功卻未到賬請聯繫客服" : "Order cancel");
                break;
            // NotificationHelper uses this as the notification channel name.
            case MY_LOCATION_TORSAVO:
                result = isSimplifiedChinese ? "示例工作室" : (isTraditionalChinese ? "示例工作室" : "EXAMPLE STUDIO");
                break;
            // NotificationHelper uses this as the notification channel description.
            case MY_LOCATION_TORSAVO_SLOGAN:
                result = isSimplifiedChinese ? "EXAMPLE STUDIO | 只玩精品" :
                        (isTraditionalChinese ? "EXAMPLE STUDIO | 只玩精品" : "Only Play Boutique Game");
                break;
        }

        return result;
    }

    // 文本键值定义
    public enum TextKey {
        /**
         * Each constant has exactly one case in getText; a constant added without a case makes
         * getText return the empty string.
         */
        MY_LOCATION_OK,
        MY_LOCATION_CANCEL,
        MY_LOCATION_RETRY,
        MY_LOCATION_SETTING,
        MY_LOCATION_OPEN,
        MY_LOCATION_NOT_INITED,
        MY_LOCATION_REQUEST_WAITING,
        MY_LOCATION_NOT_LOGIN,
        MY_LOCATION_LOGIN_WAITING,
        MY_LOCATION_LOGIN_FAILED,
        MY_LOCATION_LOGIN_SUCCESS,
        MY_LOCATION_LOGIN_CANCEL,
        MY_LOCATION_LOGOUT_SUCCESS,
        MY_LOCATION_UPDATE_VERSION,
        MY_LOCATION_UPDATE_NOW,
        MY_LOCATION_UPDATE_LATER,
        MY_LOCATION_DOWNLOAD_NOW,
        MY_LOCATION_DOWNLOAD_ING,
        MY_LOCATION_DOWNLOAD_ING_TIP,
        MY_LOCATION_DOWNLOAD_FAILED,
        MY_LOCATION_INSTALL,
        MY_LOCATION_PLAY,
        MY_LOCATION_USER_CENTER,
        MY_LOCATION_CHECK_NETWORK,
        MY_LOCATION_TIP,
        MY_LOCATION_TIP_BIG_INFO,
        MY_LOCATION_TIP_OPEN_INFO,
        MY_LOCATION_TIP_INSTALL,
        MY_LOCATION_TIP_INSTALL_FAILED,
        MY_LOCATION_TIP_OPEN_FLOAT,
        MY_LOCATION_TIP_DOWNLOAD_ING,
        MY_LOCATION_ORDER,
        MY_LOCATION_ORDER_FAILED,
        MY_LOCATION_ORDER_SUCCESS,
        MY_LOCATION_ORDER_CANCEL,
        MY_LOCATION_ORDER_FAILED_TIP,
        MY_LOCATION_ORDER_CANCEL_TIP,
        MY_LOCATION_TORSAVO,
        MY_LOCATION_TORSAVO_SLOGAN
    }
}
