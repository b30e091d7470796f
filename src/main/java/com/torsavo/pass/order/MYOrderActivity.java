/*
 * Shows the payment page in a WebView under a hand-built title bar with back and close buttons,
 * and reports the outcome through the callback stored in the OrderManager singleton.
 * OrderManager.startPay must run first, because it sets the postData, orderInfo and orderCallback
 * that onCreate and every result path read. The WebViewClient inspects each navigation: URLs
 * matching the account prefixes open in another app, and URLs starting with the decoded result
 * prefix end the order as success, cancel or fail. A main-frame load error ends it as a network
 * failure. Each ending shows a toast, calls the callback and finishes the activity.
 */
package com.torsavo.pass.order;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torsavo.pass.account.AccountManager;
import com.torsavo.pass.common.LocaleStrings;
import com.torsavo.pass.common.PassCommon;

public class MYOrderActivity extends Activity { 
	
	private WebView webView;
    private TextView titleView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		LinearLayout rootLayout = new LinearLayout(this);
		rootLayout.setOrientation(LinearLayout.VERTICAL);
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Sizes scale with scaledDensity; at 3.0 the bar is 120 px tall, margins are 6 px and the
        // text size value is 18.
        int actionBarHeight = (int)(dm.scaledDensity * 40);
        int margin = (int)(dm.scaledDensity * 2);
		float textSize = dm.scaledDensity * 6;
        RelativeLayout titleBar = new RelativeLayout(this);
        
        TextView backButton = new TextView(this);
        backButton.setText("＜");
        backButton.setTextSize(textSize);
        backButton.setGravity(Gravity.CENTER);
        backButton.setTextColor(Color.BLACK);
        // Routes through handleBack so that the on-screen arrow behaves the same as the hardware
        // back key.
        backButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                handleBack();
            }
        });
        // The button is as wide as the bar is tall and sits at the left by default, since it has
        // no alignment rule.
        RelativeLayout.LayoutParams backButtonLayoutParams = new RelativeLayout.LayoutParams(actionBarHeight, LayoutParams.MATCH_PARENT);
        backButtonLayoutParams.leftMargin = margin;
        backButtonLayoutParams.topMargin = margin;
        backButtonLayoutParams.bottomMargin = margin;
        titleBar.addView(backButton, backButtonLayoutParams);

        titleView = new TextView(this);
        titleView.setText(LocaleStrings.getText(LocaleStrings.TextKey.MY_LOCATION_ORDER));
        titleView.setGravity(Gravity.CENTER);
        titleView.setTextColor(Color.BLACK);
        titleView.setTextSize(textSize);
        // The title fills the whole bar, so its centered text is centered across the full width
        // rather than between the buttons.
        RelativeLayout.LayoutParams titleLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        titleBar.addView(titleView, titleLayoutParams);

        TextView closeButton = new TextView(this);
        closeButton.setText("✕");
        closeButton.setGravity(Gravity.CENTER);
        closeButton.setTextColor(Color.BLACK);
        closeButton.setTextSize(textSize);
        // Closing cancels the order outright, even when the WebView has pages to go back to.
        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelOrder();
            }
        });
        RelativeLayout.LayoutParams closeButtonLayoutParams = new RelativeLayout.LayoutParams(actionBarHeight, LayoutParams.MATCH_PARENT);
        closeButtonLayoutParams.rightMargin = margin;
        closeButtonLayoutParams.topMargin = margin;
        closeButtonLayoutParams.bottomMargin = margin;
        closeButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        titleBar.addView(closeButton, closeButtonLayoutParams);

        LinearLayout.LayoutParams actionBarLayoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, actionBarHeight);
        titleBar.setBackgroundColor(Color.WHITE);
        rootLayout.addView(titleBar, actionBarLayoutParams);

        webView = new WebView(this);
        // startPay fills postData just before it launches this activity.
        webView.loadUrl(OrderManager.getInstance().postData);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(webChromeClient);
		// MATCH_PARENT height inside the vertical layout gives the WebView all the space left
		// below the bar.
		LinearLayout.LayoutParams webViewLayoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		rootLayout.addView(webView, webViewLayoutParams);

		setContentView(rootLayout);
		
		// Shows the loading dialog; onPageFinished dismisses it.
		setLoading(false);
		
	}

    @Override
    public void onBackPressed(){
	   handleBack();
    }

    /**
     * Reports MY_ORDER_RESULT_FAIL, not MY_ORDER_RESULT_CANCEL, with the message "Order Cancel",
     * so a user cancel here differs from a cancel reported by the page.
     */
    public void cancelOrder() {
        webView.stopLoading();
        PassCommon.showToast(PassCommon.getCurrentActivity(), LocaleStrings.getText(LocaleStrings.TextKey.MY_LOCATION_ORDER_CANCEL_TIP));

        //callback
        OrderManager.getInstance().orderCallback.onCallBack(MYOrderInfo.MYOrderResultType.MY_ORDER_RESULT_FAIL, "Order Cancel", OrderManager.getInstance().orderInfo);

        finish();
    }

    /**
     * Back steps through the WebView history first and cancels the order only from the first page.
     */
    public void handleBack() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            cancelOrder();
        }
    }

    /**
     * A true value dismisses the shared loading dialog, and a false value shows it over this
     * activity.
     */
    public void setLoading(boolean finished) {
        if (finished) {
            PassCommon.dismissLoadingDialog();
        } else {
            PassCommon.showLoadingDialog(MYOrderActivity.this);
        }
    }

    /**
     * Dismisses the dialog first so that it does not outlive the finished activity, then reports
     * the failure and closes.
     */
    public void showNetworkError() {
        PassCommon.dismissLoadingDialog();
        PassCommon.showToast(PassCommon.getCurrentActivity(), LocaleStrings.getText(LocaleStrings.TextKey.MY_LOCATION_ORDER_FAILED));

        //callback
        OrderManager.getInstance().orderCallback.onCallBack(MYOrderInfo.MYOrderResultType.MY_ORDER_RESULT_FAIL, "NetworkConnect Error! Order Failed", OrderManager.getInstance().orderInfo);

        finish();
    }

    private WebViewClient webViewClient = new WebViewClient() {
        // Returning true means the app handled the URL and the WebView will not load it; returning
        // false lets the WebView load it.
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (PassCommon.startsWithAny(url, AccountManager.getInstance().getPrefixes())) {
				try {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				} catch (Exception e) {
					e.printStackTrace();
					PassCommon.showToast(PassCommon.getCurrentActivity(),LocaleStrings.getText(LocaleStrings.TextKey.MY_LOCATION_TIP_OPEN_INFO));
				}
			} else if (url.startsWith(PassCommon.base64Decode(OrderManager.placeholderTagC))) {
                if (url.contains("success")) { 
                    PassCommon.showToast(PassCommon.getCurrentActivity(), LocaleStrings.getText(LocaleStrings.TextKey.MY_LOCATION_ORDER_SUCCESS));

                    //callback
                    OrderManager.getInstance().orderCallback.onCallBack(MYOrderInfo.MYOrderResultType.MY_ORDER_RESULT_SUCCESS, "Order Success", OrderManager.getInstance().orderInfo);

                } else if (url.contains("cancel")) { 
                    PassCommon.showToast(PassCommon.getCurrentActivity(), LocaleStrings.getText(LocaleStrings.TextKey.MY_LOCATION_ORDER_CANCEL));

                    //callback
                    OrderManager.getInstance().orderCallback.onCallBack(MYOrderInfo.MYOrderResultType.MY_ORDER_RESULT_CANCEL, "Order Cancel", OrderManager.getInstance().orderInfo);
                } else {
                    PassCommon.showToast(PassCommon.getCurrentActivity(), LocaleStrings.getText(LocaleStrings.TextKey.MY_LOCATION_ORDER_FAILED));
                    //callback
                    OrderManager.getInstance().orderCallback.onCallBack(MYOrderInfo.MYOrderResultType.MY_ORDER_RESULT_FAIL, "Order Failed", OrderManager.getInstance().orderInfo);
                }
			    // Each result URL closes the activity after its callback, whatever the status.
			    finish();
            } else {
                return false;
            }
			// Reached from both handled branches, so the WebView never loads a result URL or an
			// external-app URL itself.
			return true;
        }

        public void onPageStarted(WebView view, String url, Bitmap favicon) { 
        }

        public void onPageFinished(WebView view, String url) { 
            // Runs after every page load, but the dialog is shown only once in onCreate, so later
            // calls have nothing to dismiss.
            setLoading(true); 
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Before API 23 only; from then on super calls it from the override below.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                MYOrderActivity.this.showNetworkError();
            }
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            // Failures of subresources such as images or scripts are ignored; only a failed page
            // load ends the order.
            if (request.isForMainFrame()) {
                MYOrderActivity.this.showNetworkError();
            }
        }
    };

    private WebChromeClient webChromeClient = new WebChromeClient() {
        public void onReceivedTitle(WebView view, String title) { 
            // The bar follows the page title and replaces the localized text set in onCreate.
            titleView.setText(title); 
        }

        public void onProgressChanged(WebView view, int newProgress) { 
            // do nothing
        }
    };

}
