/*
 * Changes a file's mode bits through the hidden android.os.FileUtils.setPermissions method, which
 * is looked up once by reflection when the class loads.
 */
package com.lantevik.plugin.demo;

import java.io.File;
import java.lang.reflect.Method;

public class FilePermissions {
    private static Method setPermissionsMethod;
    static {
        try {
            setPermissionsMethod = Class.forName("android.os.FileUtils").getMethod("setPermissions",
                    new Class[]{String.class, int.class, int.class, int.class});
            setPermissionsMethod.setAccessible(true);
        } catch (Exception e) {
            // do nothing.
        }
    }

    /**
     * Passes -1 for both uid and gid and returns the call's result. It returns -1 when the lookup
     * failed or the call threw. For example, mode 0644 (octal) is passed as 420.
     */
    public static int setFilePermissions(File file, int mode) {
        int result = -1;
        try {
            result =
                    (Integer) setPermissionsMethod.invoke(null, file.getAbsolutePath(), mode, -1, -1);
        } catch (Exception e) {
            // do nothing.
        }
        return result;
    }
}
