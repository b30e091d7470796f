/*
 * Starts a payment as a singleton: startPay stores the order and callback, checks the network and
 * the app id, builds the page URL, and launches MYOrderActivity, which reads these fields back
 * from the singleton. setAppId must be called with a non-empty value before startPay, or the order
 * fails at once.
 */
package com.torsavo.pass.order;

import android.content.Intent;
import android.view.View;
import android.view.View.OnClickListener;

import com.torsavo.pass.account.AccountManager;
import com.torsavo.pass.common.LocaleStrings;
import com.torsavo.pass.common.PassCommon;

public class OrderManager {

	/**
	 * MYOrderActivity decodes this and compares it with the start of each URL to spot result URLs.
	 */
	protected static final String placeholderTagC = "bXlwYXNzOi8vb3JkZXIvcmVzdWx0P3N0YXR1cz0=";
    private static final String placeholderTagA = "aHR0cHM6Ly9wYXkuZXhhbXBsZS5jb20vb3JkZXI/YXBwaWQ9JXMmdXNlcmlkPSVzJmNwb3JkZXJpZD0lcyZjcHVzZXJpZD0lcyZwcm9kdWN0aWQ9JXMmcHJvZHVjdG5hbWU9JXMmcXVhbnRpdHk9JWQmcHJpY2U9JXMmZXh0PSVzJm5vdGlmeXVybD0lcyZwbGF0Zm9ybT0lcyZ2ZXJzaW9uPSVzJnBhc3N2ZXJzaW9uPSVzJmNoYW5uZWw9JXM=";
    private static final String placeholderTagB = "YW5kcm9pZA==";
    
	/**
	 * Created on the first call to getInstance and shared by the activity.
	 */
	private static OrderManager instance = null;
	protected MYOrderInfo orderInfo;
	protected MYOrderInfo.MYOrderCallback orderCallback;
	protected String postData;
	private String appId;
	
	static public OrderManager getInstance() {
		if (instance == null) {
			instance = new OrderManager();	
		}
		return instance;
	}
	
	public void setAppId(String appid) {
		appId = appid;
	}

	public void startPay(final MYOrderInfo orderinfo, final MYOrderInfo.MYOrderCallback callback) {
		orderInfo = orderinfo;
		orderCallback = callback;

        // Retry re-enters startPay with the stored order and callback; Cancel only closes the
        // dialog, and no callback is made.
        if (!PassCommon.isNetworkAvailable()) {
            PassCommon.showChoiceDialog(LocaleStrings.getText(LocaleStrings.TextKey.MY_LOCATION_TIP),
				LocaleStrings.getText(LocaleStrings.TextKey.MY_LOCATION_CHECK_NETWORK),
				LocaleStrings.getText(LocaleStrings.TextKey.MY_LOCATION_RETRY),
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						PassCommon.dismissConfirmDialog();
						startPay(orderInfo, orderCallback);
					}
				},
				LocaleStrings.getText(LocaleStrings.TextKey.MY_LOCATION_CANCEL),
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						PassCommon.dismissConfirmDialog();
					}
				});
        	return;
        }

		// A null or empty app id reports MY_ORDER_RESULT_FAIL immediately, and the page is never
		// opened.
		if (appId == null || appId.isEmpty()) {
			PassCommon.showToast(PassCommon.getCurrentActivity(),LocaleStrings.getText(LocaleStrings.TextKey.MY_LOCATION_NOT_INITED));

			//callback
			orderCallback.onCallBack(MYOrderInfo.MYOrderResultType.MY_ORDER_RESULT_FAIL, "APPID is NULL, Need Init First", orderInfo);

			return;
		}

		// The fourteen arguments fill the decoded template positionally, so any change to the
		// template must keep this order, from appId through to the channel.
		postData = String.format(PassCommon.base64Decode(placeholderTagA), appId, 
                AccountManager.getInstance().getUserId(), 
                orderInfo.cpOrderID, 
                orderInfo.cpUserID,
                orderInfo.cpProductID,
                orderInfo.productName,
				orderInfo.quantity, orderInfo.productPrice,
				orderInfo.extData, orderInfo.notifyUrl,
				PassCommon.base64Decode(placeholderTagB),
				AccountManager.getInstance().getVersionCode(),
				PassCommon.VERSION_CODE,
				AccountManager.getInstance().getChannel());
		
		// The activity starts from whatever activity is current and relies on postData, orderInfo
		// and orderCallback, all of which are set above.
		Intent intent = new Intent(PassCommon.getCurrentActivity(), MYOrderActivity.class);
		PassCommon.getCurrentActivity().startActivity(intent);
	}	
	
}
