package com.torsavo.pass.example;

import android.app.Activity;
import android.os.Bundle;

import com.torsavo.pass.account.AccountManager;
import com.torsavo.pass.account.MYAccountInfo;
import com.torsavo.pass.common.PassCommon;
import com.torsavo.pass.order.OrderManager;

/**
 * The game's part: what a game that embeds the SDK does when it starts. The jobs run from here.
 */
public class ExampleGameActivity extends Activity {

    public static final String APP_ID = "10001";

    public MYAccountInfo.MYLogoutResultType logoutResult;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PassCommon.init(getApplication());
        AccountManager.getInstance().init(this, APP_ID);
        AccountManager.getInstance().setLogoutCallback(new MYAccountInfo.MYLogoutCallback() {
            @Override
            public void onCallBack(MYAccountInfo.MYLogoutResultType result, String reason) {
                // A game goes back to its title screen here.
                logoutResult = result;
            }
        });
        OrderManager.getInstance().setAppId(APP_ID);
    }
}
