/*
 * Exercises the pay entry points of Utils against an SDK that answers every purchase as unpaid. It
 * checks what reaches the game's listener, which records each result as
 * "code,state,returnCode,message". It also covers calls made before init, null arguments, and
 * messages injected straight into Utils' private handler. SIM carrier detection, the more-games
 * offer and manifest meta-data are tested too, both under the default SDK and under choice "0".
 */
package com.unicom.dcLoader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;

public class PayTest extends ExampleGameTest {

    /**
     * This is the whole recorded line for a call made before init: the pay code arrives empty, so
     * the line starts with a comma.
     */
    private static final String INIT_FAILED = ",2,2,初始化失败";

    @Test
    public void eachPayCallAnswersUnpaidWithItsCode() {
        // Results are read only after idle runs the main looper; each message is a numeric order
        // id, e.g. 001,2,2,123.
        utils.pay(app, "001", listener);
        utils.pay(app, "002", "1.00", listener);
        utils.payOnline(app, "p3", "gold", "2.00", listener);
        utils.payOnlineWithWostre(app, "p4", "gems", "3.00", listener);
        idle();
        assertEquals(4, results.size());
        String[] codes = {"001", "002", "p3", "p4"};
        for (int i = 0; i < codes.length; i++) {
            assertTrue(results.get(i), results.get(i).matches(codes[i] + ",2,2,\\d+"));
        }
    }

    @Test
    public void payBeforeInitFailsAndNullArgumentsAreIgnored() {
        // Before init the failure reaches the listener synchronously, so no idle is needed before
        // the assertion.
        utils.sdkState = Utils.ERROR_GENERIC;
        utils.pay(app, "001", listener);
        utils.pay(app, "002", "1.00", listener);
        utils.payOnline(app, "p3", "gold", "2.00", listener);
        utils.payOnlineWithWostre(app, "p4", "gems", "3.00", listener);
        assertEquals(Collections.nCopies(4, INIT_FAILED), results);

        results.clear();
        // Each of these calls has one null argument, and none of them reaches the listener, even
        // after idling.
        utils.pay(app, null, listener);
        utils.pay(app, "002", null, listener);
        utils.payOnline(app, "p3", null, "2.00", listener);
        utils.payOnlineWithWostre(app, "p4", "gems", "3.00", null);
        idle();
        assertEquals(Collections.emptyList(), results);
    }

    @Test
    public void sdkMessagesRetryThePay() throws ReflectiveOperationException {
        utils.payOnline(app, "p3", "gold", "2.00", listener);
        idle();
        // Putting 100023 in arg1 makes Utils retry the pay, so a second unpaid result for p3
        // follows.
        sdkMessage(100023);
        assertEquals(2, results.size());
        assertTrue(results.get(1), results.get(1).startsWith("p3,2,2,"));

        // initSDK outside Application.onCreate leaves the SDK uninitialised
        sdkMessage(100022);
        assertFalse(utils.isInit());
        assertEquals(INIT_FAILED, results.get(2));
    }

    @Test
    public void simTypeFollowsTheSimOperator() {
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        String[] operators = {"46001", "46003", "46000", ""};
        // The types are paired by index with the operators, so the empty operator maps to unknow.
        Utils.SimType[] types = {Utils.SimType.chinaunicom, Utils.SimType.chinatele, Utils.SimType.chinamobile,
                Utils.SimType.unknow};
        for (int i = 0; i < operators.length; i++) {
            shadowOf(tm).setSimOperator(operators[i]);
            assertEquals(operators[i], types[i], utils.getSimType(app));
        }
        // Once the SDK is no longer initialised, the carrier is reported as error rather than
        // unknow.
        utils.sdkState = Utils.ERROR_GENERIC;
        assertEquals(Utils.SimType.error, utils.getSimType(app));
    }

    @Test
    public void moreGameShowsTheOffer() {
        utils.MoreGame(app);
        assertEquals("more games", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void metaDataComesFromTheGameManifest() {
        // getMetaData returns the raw manifest value, here a Boolean, while getBooleanMetaData
        // falls back to false for a missing key.
        assertEquals(true, Utils.getMetaData(app, "wostore_billing_chinamobile"));
        assertTrue(Utils.getBooleanMetaData(app, "wostore_billing_chinamobile"));
        assertFalse(Utils.getBooleanMetaData(app, "no_such_key"));
    }

    @Test
    public void sdkZeroAnswersThroughReflection() {
        // Choice "0" reaches the SDK through reflection, and the same unpaid answer, carrier and
        // toast must come back that way.
        restart("0");
        utils.onResume(app);
        utils.pay(app, "001", "1.00", listener);
        idle();
        assertTrue(results.toString(), results.size() == 1 && results.get(0).matches("001,2,2,\\d+"));

        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimOperator("46001");
        assertEquals(Utils.SimType.chinaunicom, utils.getSimType(app));
        utils.MoreGame(app);
        assertEquals("more games", ShadowToast.getTextOfLatestToast());
        utils.onPause(app);
    }

    private void sdkMessage(int arg1) throws ReflectiveOperationException {
        // The handler field is private, so it is read by reflection; arg1 carries the SDK message
        // code that Utils switches on.
        Field field = Utils.class.getDeclaredField("handler");
        field.setAccessible(true);
        Handler handler = (Handler) field.get(utils);
        Message msg = handler.obtainMessage();
        msg.arg1 = arg1;
        msg.obj = "";
        handler.sendMessage(msg);
        idle();
    }
}
