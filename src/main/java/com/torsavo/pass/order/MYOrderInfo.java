/*
 * Holds the order fields that the caller passes to startPay, the three result kinds, and the
 * callback interface, which receives a result kind, a message and the same order object.
 */
package com.torsavo.pass.order;

public class MYOrderInfo {
	public String cpOrderID;     //CP订单ID
	public String cpUserID;      //CP用户ID
	public String cpProductID;   //商品ID
	public String productName;   //商品名称
	public int quantity;         //购买数量
	public float productPrice;   //单价
	public String extData;       //扩展数据
	public String notifyUrl;     //通知地址

    public enum MYOrderResultType {
        MY_ORDER_RESULT_SUCCESS,
        MY_ORDER_RESULT_FAIL,
        MY_ORDER_RESULT_CANCEL,
    }

    public interface MYOrderCallback {
        void onCallBack(MYOrderResultType type, String msg, MYOrderInfo orderInfo);
    }
}
