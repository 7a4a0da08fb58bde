/*
 * Loads a native billing SDK into the host app through a lazily created singleton, then forwards
 * init, payment, lifecycle and SIM queries to it. initSDK must run first, from inside
 * Application.onCreate. It picks a backend from the "selectsdk" preference, copies library and
 * data files from assets or from a saved load path into app-private storage, and System.loads
 * them, retrying once when a load path is set. Backend "1" goes through SubUtils, and startLoad
 * runs its blocking init under a timer watchdog; any other value installs the cubase files, and
 * later calls reach UniPay classes by reflection. Every payment call hands the shared main-thread
 * handler to the backend, and that handler parses result messages for the caller's listener and
 * replays the last stored payment for some statuses.
 */
package com.unicom.dcLoader;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.unicom.wostore.unipay.paysecurity.SecurityServiceFramework;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * All state lives in the single instance from getInstances, except a few static fields such as the
 * listener, isPayWithSdk and magicCode.
 */
public class Utils {

    /**
     * Preference key in the sdk_load_info file holding a directory to load SDK files from; an
     * empty value means files come from the APK assets. Paths are joined by plain concatenation,
     * so a stored value must end with a separator.
     */
    public static final String KEY_LOAD_PATH = "sdk_loadpath";
    /**
     * Copy of KEY_LOAD_PATH written by syncCurrentLoadPath once files were installed from that
     * path.
     */
    public static final String KEY_CURRENT_LOAD_PATH = "sdk_currentloadpath";
    public static final String KEY_LAST_UPDATE_TIME = "sdk_lastupdatetime";


    /**
     * ERROR_GENERIC is the default failure code of most helpers here and the initial sdkState;
     * ERROR_INIT is what initSubSdk and initSDK report to the listener as both state and code.
     */
    public static final int ERROR_GENERIC = -1;
    public static final int ERROR_INIT = -2;

    /**
     * RESULT_OK is the success value of the file helpers and the one sdkState value that lets
     * lifecycle and payment calls through; RESULT_ERROR is reported by pay calls made before init
     * succeeded.
     */
    public static final int RESULT_OK = 1;
    public static final int RESULT_ERROR = 2;

    public static final int CODE_THREE = 3;
    public static final int CODE_FIVE = 5;
    public static final int CODE_EIGHT = 8;
    public static final int CODE_ELEVEN = 11;
    public static final int CODE_TWELVE = 12;
    public static final int CODE_THIRTEEN = 13;
    public static final int CODE_TWENTY = 20;
    public static final int CODE_TWENTY_ONE = 21;
    public static final int CODE_TWENTY_TWO = 22;
    public static final int CODE_TWENTY_THREE = 23;
    public static final int CODE_TWENTY_FOUR = 24;
    public static final int CODE_TWENTY_FIVE = 25;
    public static final int CODE_TWENTY_SIX = 26;
    public static final int CODE_TWENTY_SEVEN = 27;
    public static final int CODE_TWENTY_EIGHT = 28;
    public static final int CODE_TWENTY_NINE = 29;
    public static final int CODE_THIRTY = 30;
    public static final int CODE_THIRTY_ONE = 31;

    public static final int CODE_PAY_RETRY = 101010;
    public static final int CODE_PAY_RETRY_ONLINE = 101011;

    /**
     * Private SharedPreferences file shared by getPrefString and putPrefString for the load-path
     * keys.
     */
    public static final String PREFS_LOAD_INFO = "sdk_load_info";
    public static final String KEY_REINIT = "sdk_reinit";

    /**
     * Only logged by getMagicCode; the handler overwrites it when it receives status 100021.
     */
    static int magicCode = 7454212;

    /**
     * Records whether the last payment went through pay (true) or payOnline/payOnlineWithWostre
     * (false), so the handler replays the right kind on statuses 100022 and 100023.
     */
    static boolean isPayWithSdk = false;    //支付方式

    public interface UnipayPayResultListener {
        void PayResult(String paycode, int state, int returnCode, String msg);
    }

    private static Utils instance;
    /**
     * Static and shared by every caller; each initSDK and pay call replaces it, and the handler
     * always reports to the latest one.
     */
    static UnipayPayResultListener payResultListener;
    /**
     * Set to RESULT_OK by a successful loadCubase inside initSDK, or to whatever subUtils.a
     * returns in startLoad; the handler resets it to ERROR_GENERIC before re-running initSDK.
     */
    int sdkState = ERROR_GENERIC; //sdk当前状态, 1:成功
    Context context;
    /**
     * Always set to 0 by initSDK and passed on to initSubSdk and initDotSO.
     */
    int initMode;  //sdk启动模式

    /**
     * PIDs seen before the blocking subUtils.a call; the watchdog treats any PID in
     * processIdsAfter that is absent here as new and collects it in newProcessIds.
     */
    int[] processIdsBefore;  //初始化之前进程列表
    int[] processIdsAfter;   //初始化之后进程列表
    int[] newProcessIds;     //新生的进程

    /**
     * Backend choice: "1" routes calls to SubUtils, any other string to the reflective UniPay
     * path. Refreshed from preferences only by loadSelectedSdk.
     */
    private String selectedSdk = "1";
    /**
     * Watchdog started by startLoad and cancelled once subUtils.a returns.
     */
    private loaderTask currentLoaderTask;
    private Timer timer = new Timer();
    /**
     * Counts startLoad calls; the watchdog restarts loading only while it is at most 3.
     */
    int loadCount = 0;

    private SubUtils subUtils = new SubUtils();

    // 保存pay参数，重新支付时使用
    String payProductId = "";
    String payProductName = "";
    String payPrice = "";

    /**
     * SDK类型
     */
    public static String SDK_TYPE_OFF = "0";
    public static String SDK_TYPE_ON = "1";
    public static String SDK_TYPE_WOSTORE = "2";


    /**
     * Receives the backend's results on the main thread: arg1 is a status, arg2 a code and obj a
     * string of the form orderId[paycode=X]. Three statuses trigger re-init or a replay of the
     * stored payment; every other status goes straight to payResultListener.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {// 用来处理初始化计费sdk的回调
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // obj must be non-null. Example: "A1[paycode=P9]" gives orderId "A1" and payParam
            // "P9"; an empty string leaves both empty, and any non-empty string must contain
            // "[paycode=" and "]".
            String pcode = msg.obj.toString();
            String orderId = "";
            String payParam = "";

            if (!pcode.equals("")) {
                orderId = pcode.substring(0, pcode.indexOf("["));
                payParam = pcode.substring(pcode.indexOf(
                        "[paycode=") + "[paycode=".length(), pcode.indexOf("]"));
            }
            // For any status not handled below, the listener gets payParam as paycode, arg1 as
            // state, arg2 as return code and orderId as message.
            Log.e("WML_TEST",
                    String.format("---------------------ARG1(%d), OBJ(%s)",
                            msg.arg1, msg.obj));
            // 根据arg1，设置全局状态
            if (msg.arg1 == 100021) {
                // Status 100021: forget the init result, change magicCode and run initSDK again
                // with the saved context and listener; no payment is replayed.
                sdkState = ERROR_GENERIC;
                magicCode = 852642486;
                initSDK(context, payResultListener);
            } else if (msg.arg1 == 100022) {
                // Status 100022: re-run initSDK, then replay the last payment with the fields
                // stored by pay or payOnline.
                sdkState = ERROR_GENERIC;
                initSDK(context, payResultListener);
                if (isPayWithSdk)
                    pay(context, payProductId, payPrice, payResultListener);
                else
                    payOnline(context, payProductId, payProductName, payPrice,
                            payResultListener);
            } else if (msg.arg1 == 100023) {
                // Status 100023: replay the last payment without re-initialising.
                if (isPayWithSdk)
                    pay(context, payProductId, payPrice, payResultListener);
                else
                    payOnline(context, payProductId, payProductName, payPrice,
                            payResultListener);
            } else
                payResultListener.PayResult(payParam, msg.arg1, msg.arg2, orderId);
        }
    };

    private Utils() {

    }

    /**
     * Creates the instance on the first call and returns the same object after that; the private
     * constructor makes this the only way to get one.
     */
    public static Utils getInstances() {
        if (instance == null) {
            instance = new Utils();
        }
        return instance;
    }

    public enum SimType {
        unknow, chinaunicom, chinatele, chinamobile, error
    }

    /**
     * Checks that irPath is a directory holding classes.jar, custom.dat, dynamic.dat,
     * libcubase.dat and at least one file matching libcuextend_*0<digit>.dat. Returns RESULT_OK
     * only when all of these are present, and ERROR_GENERIC otherwise, including when an exception
     * is thrown.
     */
    @SuppressWarnings("unused")
    private int checkExternalIr(String irPath) {
        int rc = ERROR_GENERIC;
        try {
            log_e("[checkExternalIr] path: " + irPath);
            String[] neededFiles = {
                    "classes.jar",
                    "custom.dat",
                    "dynamic.dat",
                    "libcubase.dat",
            };
            File irdir = new File(irPath);
            if (false == irdir.isDirectory()) {
                return rc;
            }
            // list returns null when the directory cannot be read, which fails the check.
            String[] files = irdir.list();
            if (null == files) {
                return rc;
            }
            String name = "";
            // The captured digit is the one after the last 0 before .dat; for
            // "libcuextend_x02.dat" name becomes "2". Only whether a match occurred matters below.
            String patternPattern = "libcuextend_.*0(\\d)\\.dat";
            Pattern pattern = Pattern.compile(patternPattern);
            HashSet<String> hs = new HashSet<String>();
            for (String file : files) {
                Log.d("WML_TEST", String.format(".........processing %s", file));
                Matcher matcher = pattern.matcher(file);
                if (matcher.matches()) {
                    name = matcher.group(1);
                }
                // Every listed name goes into the set, so the needed-file check below sees the
                // whole directory.
                hs.add(file);

            }
            if ("".equals(name)) {
                log_e("WML_TEST", ".........MISSING libcuextend");
                return rc;
            }
            for (String needed : neededFiles) {
                if (false == hs.contains(needed)) {
                    log_e("WML_TEST", String.format(".........MISSING %s", needed));
                    return rc;
                }
            }
            return RESULT_OK;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rc;
    }

    /**
     * Copies every regular file in from into to, renaming as it goes: libcuextend_X.dat becomes
     * libcuextend_X.so, libcubase.dat becomes libcubase.so, and any other name is kept. Stops at
     * the first failed copy and returns its code; returns ERROR_GENERIC if from cannot be listed.
     */
    private int copyExtendFiles(String from, String to) {
        int rc = ERROR_GENERIC;
        try {
            File fromDir = new File(from);
            String[] files = fromDir.list();
            if (null == files) {
                return rc;
            }
            String pattern = "(libcuextend_.*)\\.dat";
            Pattern p = Pattern.compile(pattern);
            // Both paths need a trailing separator because file names are appended by plain
            // concatenation.
            from = appendSeparator(from);
            to = appendSeparator(to);
            for (String file : files) {
                String srcFile = from + file;
                if (false == new File(srcFile).isFile()) {
                    continue;
                }
                log_e(String.format(".........copying src(%s)(%s)", file, srcFile));
                Matcher m = p.matcher(file);
                String to_file = to;
                if (m.matches()) {
                    String new_file = m.group(1);
                    new_file += ".so";
                    to_file += new_file;
                    log_e(".........HIT!");
                } else if ("libcubase.dat".equals(file)) {
                    to_file += "libcubase.so";
                } else {
                    to_file += file;
                }
                log_e(String.format(".........copying dst(%s)", to_file));
                // copyFile deletes any existing target first, so repeated runs overwrite earlier
                // copies.
                rc = copyFile(srcFile, to_file);
                if (rc != RESULT_OK) {
                    return rc;
                }
            }
            rc = RESULT_OK;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rc;
    }

    /**
     * Returns "" when the key is absent, so callers test for the empty string rather than null.
     */
    private String getPrefString(Context context, String key) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_LOAD_INFO, Context.MODE_PRIVATE);
        return sp.getString(key, "");
    }

    /**
     * Runs after a load attempt. When sdkState is RESULT_OK and backend "1" is selected, it starts
     * SubUtils with the shared handler; when the state is not OK, it tells the listener that
     * initialisation failed. With another backend and an OK state it does nothing.
     */
    private void initSubSdk(Context context, int initMode) {
        try {
            if (sdkState == RESULT_OK) {
                if (getsdkselect(context)) {
                    subUtils.i(context, initMode, handler);
                }
            } else {
                payResultListener.PayResult("", ERROR_INIT, ERROR_INIT, "初始化失败");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * commit writes synchronously, so the value is on disk before the next getPrefString in the
     * same load sequence.
     */
    private void putPrefString(Context context, String key, String value) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_LOAD_INFO, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(key, value);
        editor.commit();
    }

    /**
     * Returns true only when the manifest declares the SecurityServiceFramework service under that
     * class name (case ignored) and an intent with action
     * <packageName>.unicom.wostore.unipay.securityserviceframework resolves to a service. An
     * undeclared service makes getServiceInfo throw, which is caught and yields false.
     */
    private boolean checkServiceConfig(Context context) {
        boolean isOK = false;
        try {
            ComponentName cn = new ComponentName(context, SecurityServiceFramework.class);
            ServiceInfo info = context.getPackageManager()
                    .getServiceInfo(cn,
                            PackageManager.GET_SERVICES);
            if (info == null) {
                Log.e(Utils.class.getSimpleName(), "Service not config");
            } else {
                if (info.name
                        .equalsIgnoreCase("com.unicom.wostore.unipay.paysecurity.SecurityServiceFramework"))
                {
                    info = context.getPackageManager()
                            .getServiceInfo(cn,
                                    PackageManager.GET_INTENT_FILTERS);
                    // Example: package com.example.game gives action
                    // com.example.game.unicom.wostore.unipay.securityserviceframework.
                    String action = context.getPackageName()
                            + ".unicom.wostore.unipay.securityserviceframework";
                    Intent it = new Intent(action);
                    ResolveInfo resolveInfo = context.getPackageManager()
                            .resolveService(it, 0);
                    if (resolveInfo == null) {
                        Log.e(Utils.class.getSimpleName(), "Service action error");
                    } else {
                        isOK = true;
                    }
                } else {
                    Log.e(Utils.class.getSimpleName(), "Service name error");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isOK;
    }

    /**
     * Logs magicCode and returns it; payA calls it only for that log line.
     */
    private static int getMagicCode() {
        log_e("___________________________________" + magicCode);
        return magicCode;
    }

    /**
     * Prepares files from an external load path. After checkExternalIr passes, getLocalType reads
     * the digit from the libcuextend .so already in the files directory. Type 2 copies only
     * classes.jar; any other value, including -1 when no such file exists, deletes that .so and
     * copies the whole extend set.
     */
    private int prepareExtend(String loadPath) {
        int rc = ERROR_GENERIC;
        if (RESULT_OK != checkExternalIr(loadPath)) {
            return rc;
        }

        int local_type = getLocalType();
        log_e(String.format("localType: %d", local_type));

        String files_dir = context.getFilesDir().getAbsolutePath();
        if (local_type == 2) {
            // loadPath is used as is here, so it must already end with a separator.
            String classez_src = loadPath + "classes.jar";
            String classez_dst = files_dir + File.separator + "classes.jar";
            rc = copyFile(classez_src, classez_dst);
        } else {
            deleteOldSo();
            rc = copyExtendFiles(loadPath, files_dir);
        }
        return rc;
    }

    /**
     * Copies one APK asset to dstFileName, replacing any existing file; returns RESULT_OK, or
     * ERROR_GENERIC if any step throws.
     */
    private int copyAssetFile(String assetFileName, String dstFileName)
    {
        int rc = ERROR_GENERIC;
        try
        {
            File file = new File(dstFileName);
            // 如果文件存在，删除它
            if (file.exists())
            {
                file.delete();
            }
            file.createNewFile();
            InputStream is = context.getAssets().open(assetFileName);
            FileOutputStream fos = new FileOutputStream(file);
            byte[] b = new byte[1024];
            int len = 0;
            while ((len = is.read(b)) > 0) {
                fos.write(b, 0, len);
            }
            fos.close();
            is.close();
            rc = RESULT_OK;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return rc;
    }

    /**
     * Reads the backend from the unicomsdk preferences, defaulting to "1" when unset, caches it in
     * selectedSdk and returns whether it is "1". initSDK calls it before each attempt, so a reset
     * between attempts takes effect on the retry.
     */
    private boolean loadSelectedSdk(Context context) {
        SharedPreferences sp = context.getSharedPreferences("unicomsdk", Context.MODE_PRIVATE);
        selectedSdk = sp.getString("selectsdk", "1");
        return "1".equals(selectedSdk);
    }

    /**
     * Return codes: 0 when the source does not exist, -2 when it is not a regular file, RESULT_OK
     * after a full copy, ERROR_GENERIC if an exception occurs. Callers that compare with RESULT_OK
     * treat all three others as failure.
     */
    private int copyFile(String from, String to) {
        int rc = ERROR_GENERIC;
        try {
            File fileFrom = new File(from);
            if (!fileFrom.exists()) {
                return 0;
            }
            if (!fileFrom.isFile()) {
                return -2;
            }

            File fileTo = new File(to);
            if (fileTo.exists()) {
                fileTo.delete();
            }
            fileTo.createNewFile();
            FileInputStream fis = new FileInputStream(fileFrom);
            FileOutputStream fos = new FileOutputStream(fileTo);
            byte[] b = new byte[1024];
            int len = 0;
            while ((len = fis.read(b)) > 0) {
                fos.write(b, 0, len);
            }
            fis.close();
            fos.close();
            return RESULT_OK;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rc;
    }

    /**
     * Null or empty becomes ""; otherwise one separator is appended when missing, e.g. "/sdcard/x"
     * gives "/sdcard/x/" and "/sdcard/x/" is unchanged.
     */
    private String appendSeparator(String path) {
        if (null == path || "".equals(path)) {
            path = "";
        } else if (false == path.endsWith(File.separator)) {
            path += File.separator;
        }
        return path;
    }

    /**
     * Shows the startup view of the selected backend: SubUtils.callWelcome for "1", otherwise
     * OpenViewManager.getInstaces().showOpenView(context) by reflection, with reflection failures
     * only printed.
     */
    private void showWelcome(Context context) {
        boolean is = getsdkselect(context);
        if (is) {
            SubUtils.callWelcome(context);

        } else {
            try {
                Class<?> openViewManager = Class
                        .forName("com.unipay.openview.OpenViewManager");
                Method getInstaces = openViewManager.getMethod("getInstaces");
                Object object = getInstaces.invoke(null);
                Method showOpenView = openViewManager.getMethod("showOpenView",
                        Context.class);
                showOpenView.invoke(object, context);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void doNothing() {
    }

    /**
     * Removing the key makes loadSelectedSdk fall back to "1" on its next read.
     */
    private void clearSelectedSdk(Context context) {
        context.getSharedPreferences("unicomsdk", Context.MODE_PRIVATE)
                .edit().remove("selectsdk").commit();
    }

    // 重置加载路径
    private void resetLoadPath() {
        // Clears the external load path so the next load uses assets, and drops the backend choice
        // so it returns to the default.
        putPrefString(context, KEY_LOAD_PATH, "");
        clearSelectedSdk(context);
    }

    /**
     * Runs backend "1" initialisation, the blocking subUtils.a call, under a watchdog: the
     * loaderTask first fires after 3 s and then every second. If subUtils.a returns first, the
     * task is cancelled and initSubSdk is posted to the main thread; otherwise the task kills the
     * newest process and may call startLoad again.
     */
    @SuppressWarnings("unused")
    final void startLoad(final Context context) {
        try {

            loadCount++;
            currentLoaderTask = new loaderTask();
            timer.schedule(currentLoaderTask, 3000, 1000);
            // Snapshot taken before subUtils.a so the watchdog can tell which processes appeared
            // during it; null becomes an empty array so the comparison loop can run.
            processIdsBefore = DynProcessUtil.getProcessIdList();
            if (processIdsBefore == null)
                processIdsBefore = new int[0];

            // Its return value becomes sdkState directly, so only a return of RESULT_OK enables
            // payments.
            sdkState = subUtils.a(context);
            if (currentLoaderTask != null) {
                currentLoaderTask.cancel();
                currentLoaderTask = null;
            }
            handler.post(new Runnable() {
                public void run() {
                    initSubSdk(context, initMode);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Scans the files directory for libcuextend_*0<digit>.so and returns the first digit found,
     * e.g. "libcuextend_a03.so" gives 3; returns -1 when no file matches or listing fails.
     */
    private int getLocalType() {
        int localType = -1;
        try {
            String pattern = "libcuextend_.*0(\\d)\\.so";
            Pattern p = Pattern.compile(pattern);
            String[] filesDirList = context.getFilesDir().list();
            for (String name : filesDirList) {
                Matcher m = p.matcher(name);
                if (m.matches()) {
                    String ss = m.group(1);
                    localType = Integer.parseInt(ss);
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return localType;
    }

    /**
     * Loads the native library megjb only when the manifest meta-data wostore_billing_chinamobile
     * reads as true; any Throwable, including a link error, is logged and ignored so init
     * continues.
     */
    private void loadCmSo(Context context) {
        boolean enabled = getBooleanMetaData(context, "wostore_billing_chinamobile");
        if (enabled) {
            try {
                Log.d("9528", "Loading cm so...");
                System.loadLibrary("megjb");
            } catch (Throwable e) {
                Log.e("9528", "Exception on Loading cm so: " + e);
            }
        }
    }

    /**
     * Returns the base name, without .dat, of the first asset at the asset root matching
     * libcuextend_*.dat, or null when none matches or listing fails.
     */
    private String findAssetExtendName()
    {
        String result = null;
        try
        {
            String pattern = "(libcuextend_.*)\\.dat";
            Pattern p = Pattern.compile(pattern);
            AssetManager am = context.getAssets();
            String[] list = am.list("");
            for (String str : list)
            {
                Matcher m = p.matcher(str);
                if (m.matches())
                {
                    result = m.group(1);
                    break;
                }
            }
        }
        catch (Exception e)
        {

        }
        return result;
    }

    /**
     * Accepts a Boolean meta-data value as is, and treats any other value as true when its string
     * form contains "true"; e.g. "true" or "istrue" give true, while null, "" or "false" give
     * false.
     */
    public static boolean getBooleanMetaData(Context context, String key) {
        boolean enabled = false;
        try {
            Object value = getMetaData(context, key);
            if (value == null) {
                Log.d("9528", "-------------------f.1");
            } else {
                if (value instanceof Boolean) {
                    Log.d("9528", "-------------------v.2 " + value);
                    enabled = (Boolean) value;
                } else {
                    String string = value.toString();
                    if (string.contains("true")) {
                        Log.d("9528", "-------------------t.3: " + string);
                        enabled = true;
                    } else {
                        Log.d("9528", "-------------------f.4: " + string);
                    }
                }
            }
        } catch (Exception e) {
            Log.e("9528", "-------------------f.e: " + e);
        }

        return enabled;
    }

    /**
     * Returns the raw meta-data value: null when the key is absent, and "" when the lookup throws,
     * which includes an app with no meta-data bundle because info.metaData is then null.
     */
    public static Object getMetaData(Context context, String key) {
        Object result = "";
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            result = info.metaData.get(key);
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Compares the cached selectedSdk only and does not reread preferences, so it reflects the
     * last loadSelectedSdk call.
     */
    private boolean getsdkselect(Context context) {
        if ("1".equals(selectedSdk)) {
            return true;
        } else {
            return false;
        }
    }

    private String getsdkselectf(Context context) {
        return selectedSdk;
    }

    /**
     * Same search as findAssetExtendName, but over the files directory and .so names; null when
     * nothing matches.
     */
    private String findFilesExtendName()
    {
        String result = null;
        try
        {
            String pattern = "(libcuextend_.*)\\.so";
            Pattern p = Pattern.compile(pattern);
            String[] list = context.getFilesDir().list();
            for (String str : list)
            {
                Matcher m = p.matcher(str);
                if (m.matches())
                {
                    result = m.group(1);
                    break;
                }
            }
        }
        catch (Exception e)
        {

        }
        return result;
    }

    /**
     *
     * @return 失败 -1，不需要删除 0，删除成功 1
     */
    private int removeStaleExtend()
    {
        // Compares asset and installed extend names. For example, asset libcuextend_v2.dat against
        // files libcuextend_v1.so deletes libcuextend_v1.so and returns 1, while equal names
        // return 0. With no asset extend the result stays -1.
        int result = ERROR_GENERIC;

        try
        {
            String filesDir = context.getFilesDir().getAbsolutePath();
            String assetExtend = findAssetExtendName();
            if (null == assetExtend)
            {
                log_e(">>> NOT found extend in assets");
            }
            else
            {
                String filesExtend = findFilesExtendName();
                if (null == filesExtend)
                {
                    result = 0;
                }
                else
                {
                    log_e(String.format(">>> comp extend f(%s), a(%s)", filesExtend, assetExtend));
                    // 如果 files/libcuextend_.*so 中的版本和 assets/libcuextend_.*dat 的版本不一致
                    // 删除 files/libcuextend_.*so
                    if (false == assetExtend.equals(filesExtend))
                    {
                        log_e(String.format(">>> remove extend f(%s), a(%s)", filesExtend, assetExtend));
                        String obsoleteFile = filesDir + File.separator + filesExtend + ".so";
                        new File(obsoleteFile).delete();
                        result = RESULT_OK;
                    }
                    else
                    {
                        result = 0;
                    }
                }
            }

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Prepares backend "1" in two stages under /data/data/<package>/.ulibs. First, if a name in
     * assets/<abi> contains libdecrypt, it copies <abi>/libdecrypt.jar there as decrypt.so and
     * loads it, returning 0 on any failure. Then it removes files/classez.jar, writes
     * libunicomsdk.so from assets/<abi>/libunicomsdk.jar or from <loadPath><abi>/libunicomsdk.jar,
     * and loads it. Returns RESULT_OK only after that load, otherwise 0.
     */
    private int initDotSO(int mode) {
        int ret = 0;
        try {
            String fileNameDecrypt = "libdecrypt.jar";
            byte[] buf = new byte[1024];
            String soPathDo = "";

            String verifyUrl = "";
            String cpu_abi = getAbi();
            Log.i("xyf", "cpu_abi:" + cpu_abi);

            boolean isHasDecrypt = false;
            String[] temp = context.getAssets().list(cpu_abi);
            for (int i = 0; i < temp.length; i++) {
                if (temp[i].contains("libdecrypt")) {
                    isHasDecrypt = true;
                }
            }

            if (isHasDecrypt) {
                verifyUrl = "/data/data/" + context.getApplicationInfo().packageName
                        + "/.ulibs/";
                File uDir = new File(verifyUrl);
                if (!uDir.exists())
                    uDir.mkdirs();

                soPathDo = verifyUrl + "decrypt.so";
                File decryptoSo = new File(soPathDo);

                if (decryptoSo.exists()) {
                    decryptoSo.delete();
                }
                decryptoSo.createNewFile();
                InputStream in = context.getAssets().open(cpu_abi + "/" + fileNameDecrypt);
                FileOutputStream fos = new FileOutputStream(decryptoSo);
                int len = 0;
                while ((len = in.read(buf)) != -1) {
                    fos.write(buf, 0, len);
                }
                fos.flush();
                in.close();
                fos.close();

                try {
                    String filePathDyo = "/data/data/" + context.getPackageName() + "/.ulibs/decrypt.so";
                    // System.load takes an absolute path, here the file just written.
                    System.load(filePathDyo);
                } catch (Exception e) {
                    e.printStackTrace();
                    return 0;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }

        // 删除旧的classez
        try {
            String files_dir = context.getFilesDir().getAbsolutePath();
            File file_classez = new File(files_dir + "/classez.jar");
            if (file_classez.exists())
                file_classez.delete();
        } catch (Exception e) {
            log_e("Exception when deleting classez: " + e);
        }

        try {
            String filePath = "/data/data/" + context.getApplicationInfo().packageName
                    + "/.ulibs/";
            File file = new File(filePath);
            if (!file.exists()) {
                file.mkdirs();
            }
            String cpu_abi = getAbi();
            byte[] buf = new byte[1024];
            String soPath = filePath + "libunicomsdk.so";
            File soFile = new File(soPath);

            // The target is emptied or created before the backend check, so it exists as an empty
            // file whenever nothing is copied into it afterwards.
            if (!soFile.exists()) {
                soFile.createNewFile();
            } else {
                soFile.delete();
                soFile.createNewFile();
            }
            // checkLoadFiles may clear the load path first, so the loadPath read below is ""
            // whenever the external directory lacks its jars.
            checkLoadFiles();
            if (getsdkselect(context)) {
                String loadPath = getPrefString(context, KEY_LOAD_PATH);
                InputStream in = null;

                Log.v("xyf", "ABI:" + cpu_abi);
                // Example: abi armeabi-v7a and load path /sdcard/u/ read
                // /sdcard/u/armeabi-v7a/libunicomsdk.jar; with no load path the same relative name
                // is opened from assets.
                if (loadPath.equals(""))
                    in = context.getAssets().open(cpu_abi + "/libunicomsdk.jar");
                else
                    in = new FileInputStream(loadPath + cpu_abi
                            + "/libunicomsdk.jar");

                if (in != null) {
                    FileOutputStream fos = new FileOutputStream(soFile);
                    int len = 0;
                    while ((len = in.read(buf)) != -1) {
                        fos.write(buf, 0, len);
                    }
                    fos.flush();
                    in.close();
                    fos.close();

                    // Recorded only after the copy finished, so KEY_CURRENT_LOAD_PATH names the
                    // source actually used.
                    syncCurrentLoadPath();

                    String filePathDyo = "/data/data/"
                            + context.getApplicationInfo().packageName
                            + "/.ulibs/libunicomsdk.so";
                    System.load(filePathDyo);
                    ret = RESULT_OK;

                } else {
                    ret = 0;
                }

            } else {
                ret = 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
            ret = 0;
        }

        return ret;
    }

    /**
     * Removes the installed libcuextend_*.so, if any, before prepareExtend copies a new set, since
     * a copy under a different name would not overwrite it.
     */
    private void deleteOldSo() {
        String actualFileName = findFilesExtendName();
        if (null == actualFileName) {
            return;
        }
        actualFileName += ".so";
        try {
            String filesDir = context.getFilesDir().getAbsolutePath();
            String soFile = filesDir + File.separator + actualFileName;
            File fsoFile = new File(soFile);
            if (fsoFile.exists()) {
                fsoFile.delete();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Installs and loads libcubase.so for backends other than "1". With no load path it removes a
     * stale extend and copies libcubase.dat as libcubase.so, plus classes.jar, custom.dat and
     * dynamic.dat, from assets. With a load path it uses prepareExtend, and on failure resets the
     * path and returns -1000 so the next attempt reads assets. Returns 0 when an asset copy fails.
     */
    private int loadCubase() {
        int rc = 0;
        try {
            String files_dir = context.getFilesDir().getAbsolutePath();
            files_dir = appendSeparator(files_dir);
            String loadPath = getPrefString(context, KEY_LOAD_PATH);
            if ("".equals(loadPath)) {
                removeStaleExtend();
                if (RESULT_OK != copyAssetFile("libcubase.dat", files_dir + "libcubase.so")) {
                    log_e("copy libcubase.dat failed, bye");
                    return rc;
                }
                String[] assetNames = {
                        "classes.jar",
                        "custom.dat",
                        "dynamic.dat",
                };
                for (String name : assetNames) {
                    if (RESULT_OK != copyAssetFile(name, files_dir + name)) {
                        log_e(String.format("copy (%s) failed, bye", name));
                        return rc;
                    }
                }
            } else {
                if (RESULT_OK != prepareExtend(loadPath)) {
                    resetLoadPath();
                    return -1000;
                }
            }
            syncCurrentLoadPath();
            // 加载libcubase.so
            String soPath = files_dir + "libcubase.so";
            log_e(">>>>>>>>>>>>>> soPath: " + soPath);
            try
            {
                // A Throwable here is only logged and the method still returns RESULT_OK, which
                // initSDK takes as a successful init.
                System.load(soPath);
            }
            catch (Throwable e)
            {
                log_e("________________load_exception: " + e);
            }
            rc = RESULT_OK;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rc;
    }

    /**
     * An external load path is kept only when it holds x86/libunicomsdk.jar,
     * armeabi/libunicomsdk.jar and classez.jar; if any of them is absent, the path and the backend
     * choice are reset.
     */
    private void checkLoadFiles() {
        String loadPath = getPrefString(context, KEY_LOAD_PATH);
        if (!loadPath.equals("")) {
            File f_x86 = new File(loadPath + "x86/libunicomsdk.jar");
            File f_arm = new File(loadPath + "armeabi/libunicomsdk.jar");
            File f_classez = new File(loadPath + "classez.jar");
            if (!f_x86.exists() || !f_arm.exists() || !f_classez.exists()) {
                resetLoadPath();
            }
        }
    }

    /**
     * Routes to the two-argument form with tag WML_LOAD.
     */
    public static void log_e(String msg)
    {
        log_e("WML_LOAD", msg);
    }

    public static void log_e(String tag, String msg)
    {
    }

    /**
     * Maps Build.CPU_ABI to an asset subdirectory name by substring tests. The order lets longer
     * names win: "armeabi-v7a" also contains "armeabi", and "x86_64" also contains "x86", so those
     * are tested first. A null or unmatched value gives armeabi.
     */
    private String getAbi()
    {
        String abi = Build.CPU_ABI;
        log_e(String.format("abi(%s)", abi));
        String result = "armeabi";

        if (null == abi)
        {
            abi = "wml_unknown";
        }

        if (abi.indexOf("arm64-v8a") >= 0)
        {
            result = "arm64-v8a";
        }
        else if (abi.indexOf("armeabi-v7a") >= 0)
        {
            result = "armeabi-v7a";
        }
        else if (abi.indexOf("armeabi") >= 0)
        {
            result = "armeabi";
        }
        else if (abi.indexOf("mips64") >= 0)
        {
            result = "mips64";
        }
        else if (abi.indexOf("mips") >= 0)
        {
            result = "mips";
        }
        else if (abi.indexOf("x86_64") >= 0)
        {
            result = "x86_64";
        }
        else if (abi.indexOf("x86") >= 0)
        {
            result = "x86";
        }
        else
        {
            log_e(String.format("unknown abi(%s), guess one(armeabi)", abi));
        }

        return result;
    }

    /**
     * Copies KEY_LOAD_PATH into KEY_CURRENT_LOAD_PATH; both loaders call it after their files are
     * installed.
     */
    private void syncCurrentLoadPath() {
        String loadPath = getPrefString(context, KEY_LOAD_PATH);
        putPrefString(context, KEY_CURRENT_LOAD_PATH, loadPath);
    }

    /**
     * Forwards to SubUtils.payA when initialised, without checking the backend choice. Otherwise
     * it sends what=2 with a not-initialised text to the caller's handler rather than to the
     * listener.
     */
    @SuppressWarnings("unused")
    private void payA(Context context, String payKind,
                      Handler handler) {
        try {
            if (sdkState == RESULT_OK) {
                subUtils.payA(context, payKind, handler);

            } else {
                getMagicCode();
                Message msg = handler.obtainMessage();
                msg.what = 2;
                msg.obj = "SDK没有初始化";
                handler.sendMessage(msg);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Like onPause and onResume, it does nothing before init succeeds. After that it calls
     * SubUtils.m for backend "1", or UniPay.getInstance().moreGame(context) by reflection;
     * reflection errors are only printed.
     */
    public void MoreGame(final Context context) {
        try {
            if (sdkState == RESULT_OK) {
                if (getsdkselect(context)) {
                    subUtils.m(context);
                } else {
                    Class<?> unipay = Class
                            .forName("com.unipay.unipay_sdk.UniPay");
                    // getInstance is static, so invoke ignores the Class object passed as
                    // receiver.
                    Method getInstance = unipay.getDeclaredMethod("getInstance");
                    Object uniPayInstance = getInstance.invoke(unipay);
                    Method moreGame = unipay.getDeclaredMethod("moreGame",
                            Context.class);
                    moreGame.invoke(uniPayInstance, context);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    /**
     * Asks the backend for a card type and maps it: 1 to chinaunicom, 2 to chinatele, 3 to
     * chinamobile, -1 to unknow, anything else to error. Before init succeeds, or if the lookup
     * throws, the result is error.
     */
    public SimType getSimType(Context context) {
        SimType result = SimType.error;
        try {
            if (sdkState != RESULT_OK) {
                return SimType.error;
            }
            int temp = -1;
            if (getsdkselect(context)) {

                temp = subUtils.simtype(context);

            } else {
                Class<?> tool = Class
                        .forName("com.unipay.tools.PhoneInfoTools");
                Method checkCard = tool.getDeclaredMethod("checkCard",
                        Context.class);
                temp = (Integer) checkCard.invoke(null, context);
            }
            result = (temp == 1 ? SimType.chinaunicom
                    : (temp == 2 ? SimType.chinatele
                    : (temp == 3 ? SimType.chinamobile
                    : (temp == -1 ? SimType.unknow : SimType.error))));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Must be called from inside Application.onCreate with a non-null listener; a null listener
     * only shows a toast, and an Android version below Gingerbread reports ERROR_INIT. When
     * checkServiceConfig fails, nothing is reported. On an initialised instance it only re-posts
     * initSubSdk. Otherwise it tries the selected backend once, or twice with a load path, and
     * shows a toast if no attempt returned RESULT_OK.
     */
    public void initSDK(Context context,
                        final UnipayPayResultListener payResultListener) {
        // Stored before any check, so handler replays and the watchdog use the context of the
        // latest initSDK call.
        this.context = context;
        initMode = 0;

        this.payResultListener = payResultListener;
        // Runs before the listener and version checks, so megjb can be loaded even when initSDK
        // stops early.
        loadCmSo(context);
        if (payResultListener == null) {
            handler.post(new Runnable() {
                public void run() {
                    Toast.makeText(Utils.this.context, "initSDK listener can not be null", Toast.LENGTH_LONG).show();
                }
            });
        } else {
            // 检查安卓版本
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        Toast.makeText(Utils.this.context, "android version is too low", Toast.LENGTH_LONG).show();
                    }
                });
                payResultListener.PayResult("", ERROR_INIT, ERROR_INIT, "android version is too low");
            } else if (checkServiceConfig(context)) {
                // 检查调用栈
                boolean normalCall = false;
                // The stack of a fresh Throwable lists this method's callers. Init proceeds only
                // when a frame named callApplicationOnCreate appears, that is, during the
                // framework's Application.onCreate dispatch. Any other caller returns silently
                // with no listener callback.
                Throwable ex = new Throwable();
                StackTraceElement[] stackElements = ex.getStackTrace();
                try
                {
                    for (int i = 0; i < stackElements.length; i++) {
                        if (stackElements[i].getMethodName().equals("callApplicationOnCreate")) {
                            normalCall = true;
                            break;
                        }
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                if (!normalCall) {
                    Log.e(Utils.class.getSimpleName(), "----->called from error place");
                    return;
                }

                int rc = ERROR_GENERIC;
                int retry = 1;
                // A later initSDK after success reloads nothing; it only posts initSubSdk again.
                if (sdkState == RESULT_OK) {
                    Log.e(Utils.class.getSimpleName(), "----->SDK has inited");
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            try {
                                initSubSdk(context, initMode);
                            } catch (Exception e) {

                            }
                        }
                    });
                    return;
                }
                // Two attempts when a load path is set: a failing external path is reset by
                // loadCubase or checkLoadFiles, and the second attempt then reads assets.
                String loadPath = getPrefString(context, KEY_LOAD_PATH);
                if (null != loadPath
                        && false == "".equals(loadPath)) {
                    // 设置了加载路径时重试两次
                    retry = 2;
                }
                for (int i = 0; i < retry; ++i) {
                    if (rc == RESULT_OK) {
                        break;
                    }
                    try {
                        log_e(String.format("xxxxxxxxxxxxxxxxxxxxx rc(%d/%d), s(%s)", i, retry, loadSelectedSdk(context)));
                        // Backend "1": on success the SubUtils init runs on a new thread through
                        // startLoad, which sets sdkState later, so sdkState is still not OK when
                        // initSDK returns.
                        if (loadSelectedSdk(context)) {
                            rc = initDotSO(initMode);
                            log_e(">>>>>>>>>>>>>>>>result.1: " + rc);
                            if (rc == RESULT_OK) {
                                new Thread() {
                                    public void run() {
                                        startLoad(context);
                                    }
                                }.start();
                                break;
                            }
                        } else {
                            // Other backends: a successful loadCubase marks the SDK initialised at
                            // once, and continue returns to the top, where the rc check ends the
                            // loop. initSubSdk is not called on this path.
                            rc = loadCubase();
                            log_e(">>>>>>>>>>>>>>>>result.0: " + rc);

                            if (rc == RESULT_OK) {
                                sdkState = RESULT_OK;
                                continue;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Only a toast is shown; the listener is not called here.
                if (rc != RESULT_OK) {
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            Toast.makeText(Utils.this.context, "sdk初始化失败", Toast.LENGTH_LONG).show();

                        }
                    });
                }
            }
        }

    }

    /**
     * True only after sdkState became RESULT_OK; for backend "1" that happens on another thread
     * after initSDK has returned.
     */
    public boolean isInit() {
        return sdkState == RESULT_OK;
    }

    /**
     * Lifecycle forwarding, a no-op until init succeeds. Backend "1" goes to SubUtils, others to
     * UniPay by reflection.
     */
    public void onPause(Context context) {
        try {
            if (sdkState == RESULT_OK) {
                if (getsdkselect(context)) {
                    subUtils.onPause(context);
                } else {
                    Class<?> unipay = Class
                            .forName("com.unipay.unipay_sdk.UniPay");
                    Method getInstance = unipay.getDeclaredMethod("getInstance");
                    Object uniPayInstance = getInstance.invoke(unipay);
                    Method onPause = unipay.getDeclaredMethod("onPause",
                            Context.class);
                    onPause.invoke(uniPayInstance, context);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onResume(Context context) {
        try {
            if (sdkState == RESULT_OK) {
                if (getsdkselect(context)) {
                    subUtils.onResume(context);
                } else {
                    Class<?> unipay = Class
                            .forName("com.unipay.unipay_sdk.UniPay");
                    Method getInstance = unipay.getDeclaredMethod("getInstance");
                    Object uniPayInstance = getInstance.invoke(unipay);
                    Method onResume = unipay.getDeclaredMethod("onResume",
                            Context.class);
                    onResume.invoke(uniPayInstance, context);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns silently when any argument is null. Stores the listener and pay code for replay and
     * marks this as an SDK payment. Before init, the listener gets RESULT_ERROR as state and code.
     * This overload leaves payPrice unchanged, so a replay by the handler uses the price from an
     * earlier call.
     */
    public void pay(Context context, String payCode,
                    UnipayPayResultListener payResultListener) {
        if (context == null || payCode == null || payResultListener == null) {
            Log.e(Utils.class.getSimpleName(), "pay parameter error");
            return;
        }
        this.payResultListener = payResultListener;
        this.payProductId = payCode;
        isPayWithSdk = true;

        try {

            if (sdkState == RESULT_OK) {
                if (getsdkselect(context)) {
                    // The shared handler receives the outcome, so it reaches payResultListener
                    // through handleMessage.
                    subUtils.p(context, payCode, null, handler);
                } else {

                    Class<?> unipay = Class
                            .forName("com.unipay.unipay_sdk.UniPay");
                    Method getInstance = unipay.getDeclaredMethod("getInstance");
                    Object uniPayInstance = getInstance.invoke(unipay);
                    Method pay = unipay.getDeclaredMethod("pay",
                            Context.class, String.class, String.class,
                            Handler.class);
                    pay.invoke(uniPayInstance, context, payCode, null, handler);
                }

            } else {
                payResultListener.PayResult("", Utils.RESULT_ERROR, Utils.RESULT_ERROR, "初始化失败");
            }

        } catch (Exception e) {
            e.printStackTrace();

        }

    }

    /**
     * Same flow as the two-argument pay, but it also stores price, so a handler replay sends the
     * same code and price.
     */
    public void pay(Context context, String payCode, String price,
                    UnipayPayResultListener payResultListener) {
        if (context == null || payCode == null || price == null
                || payResultListener == null) {
            Log.e(Utils.class.getSimpleName(), "pay parameter error");
            return;
        }
        this.payResultListener = payResultListener;
        this.payProductId = payCode;
        this.payPrice = price;
        isPayWithSdk = true;

        try {
            if (sdkState == RESULT_OK) {
                if (getsdkselect(context)) {
                    subUtils.p(context, payCode, price, handler);
                } else {
                    Class<?> unipay = Class
                            .forName("com.unipay.unipay_sdk.UniPay");
                    Method getInstance = unipay.getDeclaredMethod("getInstance");
                    Object uniPayInstance = getInstance.invoke(unipay);
                    Method pay = unipay.getDeclaredMethod("pay", Context.class, String.class, String.class, Handler.class);
                    pay.invoke(uniPayInstance, context, payCode, price, handler);
                }
            } else {
                payResultListener.PayResult("", Utils.RESULT_ERROR, Utils.RESULT_ERROR, "初始化失败");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores product id, name and price and clears isPayWithSdk, so statuses 100022 and 100023
     * replay through payOnline. Null arguments return with only a log line; before init, the
     * listener gets RESULT_ERROR.
     */
    public void payOnline(Context context, String productId,
                          String productName, String price,
                          UnipayPayResultListener payResultListener) {
        if (context == null || productId == null || productName == null
                || price == null || payResultListener == null) {
            Log.e(Utils.class.getSimpleName(), "payOnline parameter error");
            return;
        }
        this.payResultListener = payResultListener;
        this.payProductId = productId;
        this.payProductName = productName;
        this.payPrice = price;
        isPayWithSdk = false;

        try {
            if (sdkState == RESULT_OK) {
                if (getsdkselect(context)) {
                    subUtils.payOnline(context, productId, productName, price,
                            handler);
                } else {
                    Class<?> unipay = Class
                            .forName("com.unipay.unipay_sdk.UniPay");
                    Method getInstance = unipay.getDeclaredMethod("getInstance");
                    Object uniPayInstance = getInstance.invoke(unipay);
                    Method payOnline = unipay.getDeclaredMethod("payOnline",
                            Context.class, String.class, String.class,
                            String.class, Handler.class);
                    payOnline.invoke(uniPayInstance, context, productId, productName,
                            price, handler);
                }
            } else {
                payResultListener.PayResult("", Utils.RESULT_ERROR, Utils.RESULT_ERROR, "初始化失败");
            }

        } catch (Exception e) {
            e.printStackTrace();

        }

    }

    /**
     * Same checks and stored fields as payOnline, and it also clears isPayWithSdk, so a handler
     * replay calls payOnline rather than this method.
     */
    public void payOnlineWithWostre(Context context, String productId,
                                    String productName, String price,
                                    UnipayPayResultListener payResultListener) {
        if (context == null || productId == null || productName == null
                || price == null || payResultListener == null) {
            Log.e(Utils.class.getSimpleName(), "payOnlineWithWostre parameter error");
            return;
        }
        this.payResultListener = payResultListener;
        this.payProductId = productId;
        this.payProductName = productName;
        this.payPrice = price;
        isPayWithSdk = false;

        try {
            if (sdkState == RESULT_OK) {
                if (getsdkselect(context)) {

                    subUtils.payOnlineWithWostre(context, productId,
                            productName, price, handler);
                } else {
                    Class<?> unipay = Class
                            .forName("com.unipay.unipay_sdk.UniPay");
                    Method getInstance = unipay.getDeclaredMethod("getInstance");
                    Object uniPayInstance = getInstance.invoke(unipay);
                    Method payOnlineWithWostre = unipay.getDeclaredMethod(
                            "payOnlineWithWostre", Context.class, String.class,
                            String.class, String.class, Handler.class);
                    payOnlineWithWostre.invoke(uniPayInstance, context, productId, productName,
                            price, handler);
                }
            } else {
                payResultListener.PayResult("", Utils.RESULT_ERROR, Utils.RESULT_ERROR, "初始化失败");
            }

        } catch (Exception e) {
            e.printStackTrace();

        }

    }

    /**
     * Watchdog for startLoad. Its first run is 3 s after scheduling and totaltimes grows by 1000
     * per run, so the fifth run, about 7 s in, reaches 5000. That run kills the highest new PID,
     * cancels the task and, while loadCount is at most 3, starts another load. Starting from
     * loadCount 1, this allows up to four startLoad calls.
     */
    private class loaderTask extends TimerTask {

        /**
         * Counts runs in steps of 1000 to match the 1 s period; it does not measure elapsed time.
         */
        private int totaltimes = 0;

        @Override
        public boolean cancel() {

            Log.e("xyf", "kill thread is cancel");
            return super.cancel();
        }

        @Override
        public void run() {

            totaltimes += 1000;
            System.out.println(totaltimes);

            if (totaltimes >= 5000) {
                // A null process list skips the kill step, but the task still cancels and retries.
                processIdsAfter = DynProcessUtil.getProcessIdList();

                if (processIdsAfter != null) {
                    // Sized to the full list; pt counts how many slots hold PIDs that were not in
                    // processIdsBefore.
                    newProcessIds = new int[processIdsAfter.length];
                    int pt = 0;

                    for (int i = 0; i < processIdsAfter.length; i++) {
                        boolean isNewId = true;

                        for (int k = 0; k < processIdsBefore.length; k++) {
                            if (processIdsAfter[i] == processIdsBefore[k]) {
                                isNewId = false;
                                break;
                            }
                        }

                        if (isNewId) {
                            newProcessIds[pt] = processIdsAfter[i];
                            pt++;
                        }
                    }

                    // Keeps the largest of the first pt entries; e.g. new PIDs 812 and 905 give
                    // 905.
                    int max = newProcessIds[0];

                    for (int j = 0; j < pt; j++) {
                        if (newProcessIds[j] > max) {
                            max = newProcessIds[j];
                        }
                    }

                    try {
                        Log.e("xyf", "kill pid:" + max);
                        android.os.Process.killProcess(max);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Cancelled before restarting, so this task does not fire again while the next
                // load runs.
                cancel();

                // Here startLoad runs on the Timer thread, not on the worker thread that initSDK
                // created.
                if (loadCount <= 3) {
                    Log.e("xyf", "loader " + loadCount + " times");
                    startLoad(context);
                }

            }

        }

    }
}
