/*
 * Decides whether the running app may use a feature and keeps the answer in one shared instance.
 * isAllowed reads a numeric mode from TSConfig. For mode PLUGIN_EVENT_ID it hashes a text built
 * from an algorithm label and the package name, then compares the hex result with a string the app
 * declares in its manifest meta-data under that label. A failed check still passes when the app is
 * debuggable. applyEvent stores the mode in TSConfig and then runs the check. Each literal is
 * turned into its runtime text by DecryptTables.decrypt followed by StringDecryptor.decrypt.
 */
package com.dorbefen.locationmanager.security;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.logger.TSLog;

import java.lang.reflect.Field;
import java.math.BigInteger;
import java.security.MessageDigest;

public class AppVerifier {

    /**
     * This is the only value either switch handles: applyEvent ignores other events, and isAllowed
     * fails any other positive mode.
     */
    public static final int PLUGIN_EVENT_ID = 1;

    static private final String tagName          = StringDecryptor.decrypt(DecryptTables.decrypt(""));
    static private final String metaKey          = StringDecryptor.decrypt(DecryptTables.decrypt(""));
    static private final String digestLabel      = StringDecryptor.decrypt(DecryptTables.decrypt(""));
    /**
     * This is null until isDebuggable first runs. After that its answer, false included, is reused
     * and never recomputed.
     */
    private Boolean debuggableCache              = null;
    /**
     * Only a true value short-circuits isAllowed, so a false result is worked out again on each
     * call.
     */
    private Boolean verifiedCache                = false;
    private static AppVerifier instance          = null;

    /**
     * This null check is unsynchronized. createInstance repeats it under the class lock, so
     * concurrent first calls still construct one instance.
     */
    public static AppVerifier getInstance() {
        if (instance == null) {
            instance = createInstance();
        }
        return instance;
    }

    private void logWarning(String message, String value) {
        TSLog.logger.warn(TSLog.error(message + StringDecryptor.decrypt(DecryptTables.decrypt("")) + value));
    }

    /**
     * Returns true only when the hex digest of the built text equals, ignoring case, the meta-data
     * string stored under alg. A missing entry, an unavailable digest algorithm or an exception
     * while hashing each log a warning and return false.
     */
    private boolean verifySignature(Context context, String alg) {
        String name = context.getPackageName();
        String digestValue = readMetaData(context, alg);
        if (digestValue == null) {
            logWarning(StringDecryptor.decrypt(DecryptTables.decrypt("")) + alg, StringDecryptor.decrypt(DecryptTables.decrypt("")) + alg + StringDecryptor.decrypt(DecryptTables.decrypt("")));
            return false;
        }
        MessageDigest md;
        try {
            md = MessageDigest.getInstance(StringDecryptor.decrypt(DecryptTables.decrypt("")));
        } catch (Exception e) {
            logWarning(StringDecryptor.decrypt(DecryptTables.decrypt("")) + alg, name);
            return false;
        }
        try {
            // The digest covers alg, the package name and decoded fragments in this order.
            // Changing any part or the order changes every digest, and the stored meta-data values
            // would then stop matching.
            String tempDigest = (alg + StringDecryptor.decrypt(DecryptTables.decrypt("")) + name + StringDecryptor.decrypt(DecryptTables.decrypt("")) + StringDecryptor.decrypt(DecryptTables.decrypt("")));
            md.update(tempDigest.getBytes(StringDecryptor.decrypt(DecryptTables.decrypt(""))));
            byte[] hashBytes = md.digest();
            // Signum 1 reads the bytes as an unsigned number, so a first byte of 0x80 or more does
            // not put a minus sign in the hex.
            BigInteger bigInt = new BigInteger(1, hashBytes);
            // The number placed between the two decoded pattern pieces is two characters per
            // digest byte, e.g. 64 for a 32-byte digest.
            String hex = String.format(StringDecryptor.decrypt(DecryptTables.decrypt("")) + (hashBytes.length * 2) + StringDecryptor.decrypt(DecryptTables.decrypt("")), bigInt);
            if (hex.equalsIgnoreCase(digestValue)) {
                return true;
            }
        } catch (Exception e) {
            TSLog.logger.error(TSLog.error(StringDecryptor.decrypt(DecryptTables.decrypt(""))));
        }
        logWarning(StringDecryptor.decrypt(DecryptTables.decrypt("")) + alg, name);
        return false;
    }

    private static synchronized AppVerifier createInstance() {
        if (instance == null) {
            instance = new AppVerifier();
        }
        return instance;
    }

    private String readMetaData(Context context, String key) {
        String value = null;
        try {
            // Without GET_META_DATA the returned ApplicationInfo carries no metaData bundle, so
            // the lookup would always give null.
            ApplicationInfo app = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = app.metaData;
            if (bundle != null) {
                String str = bundle.getString(key);
                if (str != null) {
                    value = str;
                }
            }
        } catch (PackageManager.NameNotFoundException nnf) {
        }
        return value;
    }

    /**
     * Looks up a flag constant by a decoded name through reflection and tests that bit in the
     * app's flags. Any caught failure leaves false, which is cached like a real answer and never
     * retried.
     */
    private boolean isDebuggable(Context context) {
        if (debuggableCache != null) {
            return debuggableCache;
        }
        String pkgName = context.getPackageName();
        boolean debuggable = false;
        try {
            Field field = ApplicationInfo.class.getDeclaredField(StringDecryptor.decrypt(DecryptTables.decrypt("")));
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(pkgName, 0);
            debuggable = ((appInfo.flags & field.getInt(field)) != 0);
        } catch (PackageManager.NameNotFoundException e1) {
        } catch (NoSuchFieldException e2) {
            TSLog.logger.error(TSLog.error(e2.getMessage()));
        } catch (IllegalAccessException e3) {
            TSLog.logger.error(TSLog.error(e3.getMessage()));
        }

        debuggableCache = debuggable;
        return debuggableCache;
    }

    /**
     * Only PLUGIN_EVENT_ID has an effect here. The decoded value is stored for that event before
     * isAllowed runs, and isAllowed then fills the verification cache.
     */
    public void applyEvent(Context context, int event) {
        switch (event) {
            case PLUGIN_EVENT_ID:
                TSConfig config = TSConfig.getInstance(context);
                config.setPluginForEvent(PLUGIN_EVENT_ID, StringDecryptor.decrypt(DecryptTables.decrypt("")));
                isAllowed(context);

        }
    }

    public boolean isAllowed(Context context) {
        // A successful verification is cached
        if (verifiedCache) { return verifiedCache; }

        TSConfig config = TSConfig.getInstance(context);
        // A mode of zero or below skips hashing and counts as a failed check.
        int pluginVerifyEvent = config.getPluginForEvent(StringDecryptor.decrypt(DecryptTables.decrypt("")));

        if (pluginVerifyEvent > 0) {
            String digestVersion = null;
            switch (pluginVerifyEvent) {
                case PLUGIN_EVENT_ID:
                    digestVersion = StringDecryptor.decrypt(DecryptTables.decrypt(""));
                    break;
            }
            if (digestVersion != null) {
                verifiedCache = verifySignature(context, digestVersion);
            } else {
                verifiedCache = false;
            }
        } else {
            verifiedCache = false;
        }

        // A failed check is overridden for debuggable apps. Because that override is cached as
        // true, later calls return at once without hashing or reading the flag again.
        if ((verifiedCache == false) && (isDebuggable(context))) {
            verifiedCache = true;
        }

        return verifiedCache;
    }
}
