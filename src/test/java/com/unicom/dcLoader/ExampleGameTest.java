package com.unicom.dcLoader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Instrumentation;
import android.content.Context;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Starts the example game as a device would, and records what reaches a game's listener. */
@RunWith(RobolectricTestRunner.class)
public abstract class ExampleGameTest {

    Application app;
    Utils utils;
    final List<String> results = new ArrayList<String>();
    final Utils.UnipayPayResultListener listener = new Utils.UnipayPayResultListener() {
        @Override
        public void PayResult(String paycode, int state, int returnCode, String msg) {
            results.add(paycode + "," + state + "," + returnCode + "," + msg);
        }
    };

    /** The game's Application.onCreate has started the default SDK: wait for it. */
    @Before
    public void awaitDefaultSdk() throws InterruptedException {
        app = RuntimeEnvironment.getApplication();
        utils = Utils.getInstances();
        awaitInit();
    }

    /** Utils lives on across tests: the next test's game starts the SDK afresh. */
    @After
    public void uninit() {
        utils.sdkState = Utils.ERROR_GENERIC;
    }

    /** Runs the game's Application.onCreate again, with SDK choice {@code sdk} (null: the default). */
    void restart(String sdk) {
        if (sdk != null) {
            app.getSharedPreferences("unicomsdk", Context.MODE_PRIVATE).edit().putString("selectsdk", sdk).commit();
        }
        utils.sdkState = Utils.ERROR_GENERIC;
        new Instrumentation().callApplicationOnCreate(app);
        idle();
    }

    /** Waits for the loader thread of SDK "1", then runs what it posted. */
    void awaitInit() throws InterruptedException {
        for (int i = 0; i < 100 && !utils.isInit(); i++) {
            Thread.sleep(50);
        }
        idle();
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
