/*
 * Stand-in for the billing SDK's security service, which the real SDK ships. It does nothing:
 * Utils only checks that a game declares it in its manifest.
 */
package com.unicom.wostore.unipay.paysecurity;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class SecurityServiceFramework extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
