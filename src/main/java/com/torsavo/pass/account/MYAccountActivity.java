/*
 * Shows a web page full screen under a white title bar with back and close buttons, loading the
 * URL held in pendingUrl on the AccountManager singleton. Page navigations are checked in
 * shouldOverrideUrlLoading: URLs matching the configured prefixes, or carrying the open-URL
 * scheme, are handed to the system as ACTION_VIEW intents. URLs starting with the other schemes
 * have the scheme removed and the rest passed to AccountManager handlers, and some of those close
 * the screen. In a login flow a loading dialog stays up until a page finishes, and cancelling or a
 * main-frame load error reports failure through loginCallback before finishing. Each page title
 * replaces the bar's title text.
 */
package com.torsavo.pass.account;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torsavo.pass.common.LocaleStrings;
import com.torsavo.pass.common.PassCommon;

public class MYAccountActivity extends Activity {
    private WebView webView;
    private boolean closing;

    private TextView titleView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);

        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // All sizes scale with scaledDensity. For example, at 2.0 the bar is 80 px tall, each
        // button is 80 px wide, margins are 4 px and the text size value is 12.
        int barHeight = (int) (40 * displayMetrics.scaledDensity);

        int space = (int)( 2 * displayMetrics.scaledDensity);
        float textSize = 6f * displayMetrics.scaledDensity;

        RelativeLayout titleLayout = new RelativeLayout(this);
        TextView btnBack = new TextView(this);
        btnBack.setText("＜");
        btnBack.setTextSize(textSize);
        btnBack.setGravity(Gravity.CENTER);
        btnBack.setTextColor(Color.BLACK);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBackOrCancel();
            }
        });

        // The back button is a box one bar-height wide, pinned to the left edge and inset by the
        // margins.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(barHeight, ViewGroup.LayoutParams.MATCH_PARENT);
        params.leftMargin = space;
        params.topMargin = space;
        params.bottomMargin = space;
        titleLayout.addView(btnBack, params);

        titleView = new TextView(this);
        titleView.setText(LocaleStrings.getText(LocaleStrings.TextKey.MY_LOCATION_USER_CENTER));
        titleView.setGravity(Gravity.CENTER);
        titleView.setTextColor(Color.BLACK);
        titleView.setTextSize(textSize);
        // The title fills the whole bar, so its centred text sits in the middle whatever the
        // button widths.
        titleLayout.addView(titleView, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        TextView btnCancel = new TextView(this);
        btnCancel.setText("✕");
        btnCancel.setGravity(Gravity.CENTER);
        btnCancel.setTextColor(Color.BLACK);
        btnCancel.setTextSize(textSize);

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelLogin();
            }
        });

        params = new RelativeLayout.LayoutParams(barHeight, ViewGroup.LayoutParams.MATCH_PARENT);
        params.rightMargin = space;
        params.topMargin = space;
        params.bottomMargin = space;
        // ALIGN_PARENT_RIGHT puts the close button at the right edge, mirroring the back button.
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        titleLayout.addView(btnCancel, params);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, barHeight);
        titleLayout.setBackgroundColor(Color.WHITE);
        layout.addView(titleLayout, lp);

        webView = new WebView(this);
        // The URL is read from the AccountManager singleton, not from the Intent, so pendingUrl
        // must be set before this activity starts.
        webView.loadUrl(AccountManager.getInstance().pendingUrl);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(this.webViewClient);
        webView.setWebChromeClient(this.webChromeClient);
        LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layout.addView(webView, lp2);
        setContentView(layout);
        closing = false;
        // In a login flow this shows the dialog; onPageFinished or handleNetworkError later
        // dismisses it.
        setLoading(false);
    }

    @Override
    protected void onResume()
    {
        // Outside a login flow the screen is forced to portrait. During a login flow the
        // orientation is left as it is.
        if (!AccountManager.getInstance().isLoginFlow && this.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT){
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        super.onResume();
    }

    @Override
    public void onBackPressed()
    {
        // The back key first walks back through the WebView history and only cancels once none is
        // left.
        this.goBackOrCancel();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // pendingUrl is written to preferences under KEY_URL_DATA, not into the Bundle.
        PassCommon.savePreference( MYAccountActivity.this, PassCommon.KEY_URL_DATA, AccountManager.getInstance().pendingUrl);
        super.onSaveInstanceState(outState);
    }

    /**
     * Reached from the close button and from goBackOrCancel. A login flow gets
     * MY_LOGIN_RESULT_FAIL with reason "Login Cancel" and null info, and the activity then
     * finishes in every case.
     */
    public void cancelLogin(){
        webView.stopLoading();
        if(AccountManager.getInstance().isLoginFlow){
            AccountManager.getInstance().loginCallback.onCallBack(MYAccountInfo.MYLoginResultType.MY_LOGIN_RESULT_FAIL, "Login Cancel", null);
        }
        closing = true;
        finish();
    }

    public void goBackOrCancel(){
        if(webView.canGoBack()){
            webView.goBack();
        }else{
            cancelLogin();
        }
    }

    // finished == true hides the loading dialog, false shows it
    public void setLoading(boolean finished){
        // Outside a login flow no dialog is shown or dismissed.
        if(AccountManager.getInstance().isLoginFlow){
            if(finished){
                PassCommon.dismissLoadingDialog();
            }else{
                PassCommon.showLoadingDialog(MYAccountActivity.this);
            }
        }
    }

    /**
     * Dismisses the dialog in every case, but reports a failure to loginCallback only in a login
     * flow, then closes the screen.
     */
    public void handleNetworkError(){
        PassCommon.dismissLoadingDialog();
        if(AccountManager.getInstance().isLoginFlow){
            AccountManager.getInstance().loginCallback.onCallBack(MYAccountInfo.MYLoginResultType.MY_LOGIN_RESULT_FAIL, "NetworkConnect Error! Login Failed", null);
        }
        finish();
    }

    /**
     * The argument is script text placed after "javascript:". From KitKat on it goes through
     * evaluateJavascript and the result is ignored; older versions load it as a URL.
     */
    public void runJavascript(String method) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            this.webView.evaluateJavascript("javascript:" + method, new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {}
            });
        } else {
            this.webView.loadUrl("javascript:" + method);
        }
    }

    /**
     * The checks run in order and the first match wins, so a URL matching a configured prefix
     * never reaches the scheme checks. Every handled case returns true so the WebView does not
     * load the URL itself; any other URL returns false and loads normally.
     */
    private WebViewClient webViewClient = new WebViewClient(){
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            if (PassCommon.startsWithAny(url, AccountManager.getInstance().getPrefixes())){
                try{
                    // The whole URL is passed on. If startActivity throws, for example when no app
                    // can handle the URL, a toast is shown on the current activity.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                }catch (Exception e){
                    e.printStackTrace();
                    PassCommon.showToast(PassCommon.getCurrentActivity(), LocaleStrings.getText(LocaleStrings.TextKey.MY_LOCATION_TIP_OPEN_INFO));
                }
            }
            else if(url.startsWith(PassCommon.base64Decode(AccountManager.LOGIN_SCHEME))){
                // String.replace removes every occurrence of the scheme text, not only the leading
                // one, and the remainder goes to handleLoginData.
                String data = url.replace(PassCommon.base64Decode(AccountManager.LOGIN_SCHEME), "");
                AccountManager.getInstance().handleLoginData(data);
                // Only the login and logout schemes close the screen. The update, badge, app-info
                // and download schemes leave the page open.
                finish();
            }
            else if(url.startsWith(PassCommon.base64Decode(AccountManager.LOGOUT_SCHEME))){
                AccountManager.getInstance().logout();
                finish();
            }
            else if(url.startsWith(PassCommon.base64Decode(AccountManager.UPDATE_SCHEME))){
                String text = url.replace(PassCommon.base64Decode(AccountManager.UPDATE_SCHEME), "");
                AccountManager.getInstance().updateUserInfo(text);
            }
            else if(url.startsWith(PassCommon.base64Decode(AccountManager.BADGE_SCHEME))){
                String badge = url.replace(PassCommon.base64Decode(AccountManager.BADGE_SCHEME), "");
                AccountManager.getInstance().updateBadge(badge);
            }
            else if(url.startsWith(PassCommon.base64Decode(AccountManager.APP_INFO_SCHEME))){
                String text = url.replace(PassCommon.base64Decode(AccountManager.APP_INFO_SCHEME), "");
                AccountManager.getInstance().updateDownloadButton(text);
            }
            else if(url.startsWith(PassCommon.base64Decode(AccountManager.DOWNLOAD_SCHEME))){
                String text = url.replace(PassCommon.base64Decode(AccountManager.DOWNLOAD_SCHEME), "");
                AccountManager.getInstance().startDownload(text);
            }
            else if(url.startsWith(PassCommon.base64Decode(AccountManager.OPEN_URL_SCHEME))){
                String text = url.replace(PassCommon.base64Decode(AccountManager.OPEN_URL_SCHEME), "");
                try{
                    // Unlike the prefix case, only the text after the scheme is opened.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(text));
                    startActivity(intent);
                }catch (Exception e){
                    e.printStackTrace();
                    PassCommon.showToast(PassCommon.getCurrentActivity(), LocaleStrings.getText(LocaleStrings.TextKey.MY_LOCATION_TIP_OPEN_INFO));
                }
            }
            else{
                return false;
            }
            return true;
        }

        public void onPageStarted(WebView view, String url, Bitmap favicon) {

        }

        @Override
        public void onPageFinished(WebView view, String url){
            // Fires for every finished page, so in a login flow the dialog is dismissed after the
            // first load and each later one.
            setLoading(true);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Before API 23 only; from then on super calls it from the override below.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                handleNetworkError();
            }
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            // Errors on sub-resources such as images are ignored; only a failed main-frame load
            // closes the screen.
            if (request.isForMainFrame()) {
                handleNetworkError();
            }
        }
    };

    private WebChromeClient webChromeClient = new WebChromeClient() {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {

        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
             // A page title replaces the localized title set in onCreate.
             titleView.setText(title);
        }
    };
}
