/*
 * Stand-in for the phone tools of the billing SDK (SDK choice "0", which Utils reaches by
 * reflection): tells the SIM's carrier from its operator code.
 */
package com.unipay.tools;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.util.Arrays;
import java.util.List;

public class PhoneInfoTools {

    private static final List<String> UNICOM = Arrays.asList("46001", "46006", "46009");
    private static final List<String> TELECOM = Arrays.asList("46003", "46005", "46011");
    private static final List<String> MOBILE = Arrays.asList("46000", "46002", "46004", "46007", "46008");

    /** @return 1 unicom, 2 telecom, 3 mobile, -1 unknown */
    public static int checkCard(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String operator = tm == null ? null : tm.getSimOperator();
        if (UNICOM.contains(operator)) {
            return 1;
        } else if (TELECOM.contains(operator)) {
            return 2;
        } else if (MOBILE.contains(operator)) {
            return 3;
        }
        return -1;
    }
}
