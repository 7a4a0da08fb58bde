/*
 * Stand-in for the billing SDK's pay entry (SDK choice "0", which Utils reaches by reflection).
 * It charges nothing: every pay call answers unpaid (Utils.RESULT_ERROR) on the handler it is given,
 * as "<orderId>[paycode=<code>]", the form Utils' handler parses.
 */
package com.unipay.unipay_sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.unicom.dcLoader.Utils;

public class UniPay {

    private static UniPay instance;

    public static UniPay getInstance() {
        if (instance == null) {
            instance = new UniPay();
        }
        return instance;
    }

    public void pay(Context context, String payCode, String price, Handler handler) {
        answerUnpaid(payCode, handler);
    }

    public void payOnline(Context context, String productId, String productName, String price, Handler handler) {
        answerUnpaid(productId, handler);
    }

    public void payOnlineWithWostre(Context context, String productId, String productName, String price,
                                    Handler handler) {
        answerUnpaid(productId, handler);
    }

    public void moreGame(Context context) {
        Toast.makeText(context, "more games", Toast.LENGTH_SHORT).show();
    }

    public void onPause(Context context) {
    }

    public void onResume(Context context) {
    }

    private void answerUnpaid(String code, Handler handler) {
        Message msg = handler.obtainMessage();
        msg.arg1 = Utils.RESULT_ERROR;
        msg.arg2 = Utils.RESULT_ERROR;
        msg.obj = System.currentTimeMillis() + "[paycode=" + code + "]";
        handler.sendMessage(msg);
    }
}
