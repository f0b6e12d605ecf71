package com.maven.mavenflip.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.StatFs;

/**
 * The user's saved credentials and the free space on the internal storage.
 */
public class StorageUtils {

    private static final String PREFS = "MavenFlipUser";
    private static final String KEY_EMAIL = "email";
    private static final String KEY_PASSWORD = "password";

    public static void saveUser(Context context, String email, String password) {
        // One editor, so the e-mail and the password are written together in a single apply.
        prefs(context).edit().putString(KEY_EMAIL, email).putString(KEY_PASSWORD, password).apply();
    }

    // Index 0 is the e-mail, index 1 the password; both are "" before a login.
    public static String[] getUser(Context context) {
        SharedPreferences prefs = prefs(context);
        return new String[]{prefs.getString(KEY_EMAIL, ""), prefs.getString(KEY_PASSWORD, "")};
    }

    public static long getAvailableInternalMemorySize() {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        // The multiplication is in long. For example, 1,000,000 free blocks of 4,096 bytes give
        // 4,096,000,000 bytes, beyond the int range.
        return stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
