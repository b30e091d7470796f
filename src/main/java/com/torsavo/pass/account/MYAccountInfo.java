/*
 * Defines the result enums, the callback interfaces and a plain token and user holder used to
 * report login and logout outcomes.
 */
package com.torsavo.pass.account;

public class MYAccountInfo {
    public enum MYLoginResultType{
        MY_LOGIN_RESULT_SUCCESS,
        MY_LOGIN_RESULT_FAIL,
        MY_LOGIN_RESULT_CANCEL
    };

    public enum MYLogoutResultType{
        MY_LOGOUT_RESULT_SUCCESS,
        MY_LOGOUT_RESULT_FAIL,
        MY_LOGOUT_RESULT_CANCEL
    };

    public interface MYLoginCallback{
        /**
         * info may be null; MYAccountActivity passes null whenever it reports a failure.
         */
        void onCallBack(MYLoginResultType result, String reason, MYAccountInfo info);
    }

    public interface MYLogoutCallback{
        void onCallBack(MYLogoutResultType result, String reason);
    }

    public String token;
    public String userID;
    public String username;
}
