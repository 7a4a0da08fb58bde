/*
 * Starts the billing SDK from Application.onCreate and passes a listener that only logs each pay
 * result. PayTest shows that an initSDK call made outside onCreate leaves the SDK uninitialised.
 */
package com.unicom.dcLoader.example;

import android.app.Application;
import android.util.Log;

import com.unicom.dcLoader.Utils;

/** A game's part: starts the billing SDK from its own Application.onCreate. */
public class ExampleApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Utils.getInstances().initSDK(this, new Utils.UnipayPayResultListener() {
            @Override
            public void PayResult(String paycode, int state, int returnCode, String msg) {
                Log.i("ExampleApplication", "PayResult " + paycode + " " + state + " " + returnCode + " " + msg);
            }
        });
    }
}
