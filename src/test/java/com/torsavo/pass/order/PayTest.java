/*
 * Tests payment through OrderManager.startPay and the MYOrderActivity page, using GameTestBase
 * helpers to open pages, follow links and read results. One test checks that the page URL carries
 * every order field and that each result link sets the result, shows a toast and finishes the
 * page. The other covers closing the page, page errors, starting while offline and a missing app
 * id.
 */
package com.torsavo.pass.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.NetworkInfo;
import android.widget.TextView;

import com.torsavo.pass.account.GameTestBase;
import com.torsavo.pass.account.MYAccountInfo;
import com.torsavo.pass.common.PassCommon;
import com.torsavo.pass.order.MYOrderInfo.MYOrderResultType;

import org.junit.Test;

public class PayTest extends GameTestBase {

    /**
     * Builds a fresh order on each call, so every startPay sends the values the URL checks expect;
     * for example, productPrice 6f appears as "price=6.0".
     */
    private static MYOrderInfo order() {
        MYOrderInfo order = new MYOrderInfo();
        order.cpOrderID = "order-1";
        order.cpUserID = "hero";
        order.cpProductID = "gems-60";
        order.productName = "Gems";
        order.quantity = 2;
        order.productPrice = 6f;
        order.extData = "slot-3";
        order.notifyUrl = "https://game.example/notify";
        return order;
    }

    @Test
    public void orderPageCarriesTheOrderAndItsResultLinkGivesTheResult() throws Exception {
        MYAccountInfo account = login();
        OrderManager.getInstance().startPay(order(), results);
        openPage(MYOrderActivity.class);
        for (String value : new String[]{"appid=10001&userid=" + account.userID, "cporderid=order-1", "cpuserid=hero",
                "productid=gems-60", "productname=Gems", "quantity=2", "price=6.0", "ext=slot-3", "notifyurl=https://game.example/notify"}) {
            assertTrue(value, pageUrl().contains(value));
        }
        // An address without the result prefix makes link return false, unlike the result links
        // below.
        assertFalse(link("https://pay.example.com/next-step"));

        Object[][] cases = {{"success", MYOrderResultType.MY_ORDER_RESULT_SUCCESS, "Order successful"},
                {"cancel", MYOrderResultType.MY_ORDER_RESULT_CANCEL, "Order cancel"},
                {"declined", MYOrderResultType.MY_ORDER_RESULT_FAIL, "Order failed"}};
        for (Object[] each : cases) {
            // Each result finishes the page, as the check below asserts, so from the second case
            // on a new payment and page are opened first.
            if (page.get().isFinishing()) {
                closePage();
                OrderManager.getInstance().startPay(order(), results);
                openPage(MYOrderActivity.class);
            }
            // The result link is the decoded prefix plus the case's word; for example, prefix +
            // "cancel" gives MY_ORDER_RESULT_CANCEL and the toast "Order cancel".
            assertTrue(link(PassCommon.base64Decode(OrderManager.placeholderTagC) + each[0]));
            assertEquals(each[1], results.type);
            assertEquals(each[2], toastText());
            assertTrue(page.get().isFinishing());
        }
    }

    @Test
    public void payFailsOnCloseOnPageErrorAndWithoutAppIdAndAsksWhenOffline() throws Exception {
        OrderManager.getInstance().startPay(order(), results);
        openPage(MYOrderActivity.class);
        find(page.get().getWindow().getDecorView(), TextView.class, "✕").performClick();
        assertEquals("Order Cancel", results.reason);
        closePage();

        OrderManager.getInstance().startPay(order(), results);
        openPage(MYOrderActivity.class);
        // Cleared so that the null check below shows pageError(false) delivered no result.
        results.type = null;
        pageError(false);
        assertNull(results.type);
        assertFalse(page.get().isFinishing());
        pageError(true);
        assertEquals(MYOrderResultType.MY_ORDER_RESULT_FAIL, results.type);
        assertEquals("NetworkConnect Error! Order Failed", results.reason);
        closePage();

        // The returned network info is handed to goOnline so that later steps run online again.
        NetworkInfo online = goOffline();
        OrderManager.getInstance().startPay(order(), results);
        assertEquals("Tip", dialogTexts().get(0));
        assertNull(nextStarted());
        goOnline(online);

        // After the reset no app id is set, so startPay fails with the reasons below and starts no
        // page.
        reset(OrderManager.class);
        OrderManager.getInstance().startPay(order(), results);
        assertEquals("Uninitialized, Please initialize", toastText());
        assertEquals("APPID is NULL, Need Init First", results.reason);
        assertNull(nextStarted());
    }
}
