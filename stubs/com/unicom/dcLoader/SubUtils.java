/*
 * Stand-in for the billing SDK's entry that the native libunicomsdk brings (SDK choice "1").
 * It loads nothing and hands each call on to the UniPay and PhoneInfoTools stand-ins, so that one
 * stand-in answers, unpaid, for both SDK choices.
 */
package com.unicom.dcLoader;

import android.content.Context;
import android.os.Handler;

import com.unipay.tools.PhoneInfoTools;
import com.unipay.unipay_sdk.UniPay;

public class SubUtils {

    public static void callWelcome(Context context) {
    }

    public int a(Context context) {
        return Utils.RESULT_OK;
    }

    public void i(Context context, int initMode, Handler handler) {
    }

    public void p(Context context, String payCode, String price, Handler handler) {
        UniPay.getInstance().pay(context, payCode, price, handler);
    }

    public void payOnline(Context context, String productId, String productName, String price, Handler handler) {
        UniPay.getInstance().payOnline(context, productId, productName, price, handler);
    }

    public void payOnlineWithWostre(Context context, String productId, String productName, String price,
                                    Handler handler) {
        UniPay.getInstance().payOnlineWithWostre(context, productId, productName, price, handler);
    }

    public void payA(Context context, String payKind, Handler handler) {
        UniPay.getInstance().pay(context, payKind, null, handler);
    }

    public void m(Context context) {
        UniPay.getInstance().moreGame(context);
    }

    public int simtype(Context context) {
        return PhoneInfoTools.checkCard(context);
    }

    public void onPause(Context context) {
        UniPay.getInstance().onPause(context);
    }

    public void onResume(Context context) {
        UniPay.getInstance().onResume(context);
    }
}
