/*
 * Checks how initialising the billing SDK behaves under each SDK choice. The default choice
 * extracts its native library. Choice "0" copies its files into the files directory, either from
 * the assets or from an update folder named in preferences. Init failures are shown as toasts.
 * Each test reruns the game's Application.onCreate through restart, then waits for init or idles
 * the main looper before asserting.
 */
package com.unicom.dcLoader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public class InitSdkTest extends ExampleGameTest {

    /**
     * These files must be in the files directory after choice "0" initialises successfully.
     */
    private static final List<String> CUBASE_FILES = Arrays.asList("libcubase.so", "classes.jar", "custom.dat", "dynamic.dat");

    @Test
    public void defaultSdkLoadsTheNativeLibrary() throws InterruptedException {
        // The library is deleted first, so the later isFile check proves this restart extracted it
        // rather than an earlier test.
        File so = new File("/data/data/com.unicom.dcLoader.example/.ulibs/libunicomsdk.so");
        so.delete();
        restart(null);
        awaitInit();
        assertTrue(utils.isInit());
        assertTrue(so.isFile());
    }

    @Test
    public void sdkZeroCopiesItsFilesFromTheAssets() {
        restart("0");
        assertTrue(utils.isInit());
        assertTrue(Arrays.asList(app.getFilesDir().list()).containsAll(CUBASE_FILES));
    }

    @Test
    public void updateFolderIsCopiedOrResetWhenIncomplete() throws IOException, InterruptedException {
        // The update folder is complete, and each .dat library in it is expected to appear under a
        // .so name, e.g. libcuextend_v101.dat becomes libcuextend_v101.so.
        File full = updateFolder("full", "classes.jar", "custom.dat", "dynamic.dat", "libcubase.dat", "libcuextend_v101.dat");
        setLoadPath(full);
        restart("0");
        assertTrue(utils.isInit());
        List<String> files = Arrays.asList(app.getFilesDir().list());
        assertTrue(files.containsAll(CUBASE_FILES));
        assertTrue(files.contains("libcuextend_v101.so"));

        // This folder lacks dynamic.dat, so the stored load path is expected to be blanked, and
        // init must still succeed after awaitInit.
        File lacking = updateFolder("lacking", "classes.jar", "custom.dat", "libcubase.dat", "libcuextend_v101.dat");
        setLoadPath(lacking);
        restart("0");
        assertEquals("", app.getSharedPreferences(Utils.PREFS_LOAD_INFO, Context.MODE_PRIVATE)
                .getString(Utils.KEY_LOAD_PATH, null));
        awaitInit();
        assertTrue(utils.isInit());
    }

    @Test
    public void initErrorsAreReported() throws IOException {
        // A null listener is refused with a toast rather than an exception.
        utils.initSDK(app, null);
        idle();
        assertEquals("initSDK listener can not be null", ShadowToast.getTextOfLatestToast());

        // The state is reset so that initSDK runs again; called here, outside
        // Application.onCreate, it leaves the SDK uninitialised.
        utils.sdkState = Utils.ERROR_GENERIC;
        utils.initSDK(app, listener);
        idle();
        assertFalse(utils.isInit());

        // libcubase.so can't be written where a folder stands
        File blocker = new File(app.getFilesDir(), "libcubase.so/x");
        assertTrue(blocker.mkdirs());
        restart("0");
        assertFalse(utils.isInit());
        assertEquals("sdk初始化失败", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Only empty files are created, because the tests depend on file names, not contents.
     */
    private File updateFolder(String name, String... files) throws IOException {
        File dir = new File(app.getCacheDir(), name);
        dir.mkdirs();
        for (String file : files) {
            new File(dir, file).createNewFile();
        }
        return dir;
    }

    private void setLoadPath(File dir) {
        app.getSharedPreferences(Utils.PREFS_LOAD_INFO, Context.MODE_PRIVATE).edit()
                .putString(Utils.KEY_LOAD_PATH, dir.getAbsolutePath() + File.separator).commit();
    }
}
