/*
 * Decides debug mode by comparing the host app's package name with a system property read by
 * reflection from android.os.SystemProperties. The context and logger come from the service
 * locator at construction, and the context may be null.
 */
package com.instabug.apm.util.debug;

import android.annotation.SuppressLint;
import android.content.Context;

import androidx.annotation.Nullable;

import com.instabug.apm.di.ServiceLocator;
import com.instabug.apm.logger.internal.Logger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class DebugUtilsImpl implements DebugUtils {

    @Nullable
    private Context context;
    private Logger logger;

    public DebugUtilsImpl() {
        context = ServiceLocator.getContext();
        logger = ServiceLocator.getApmLogger();
    }

    @Override
    public boolean isInDebugMode() {
        // Starting from an empty name makes a null context give false, since an empty name never
        // counts as a match.
        String actualPackageName = "";
        if (context != null) {
            actualPackageName = context.getApplicationContext().getPackageName();
        }
        String debugPackageName = getProp("debug.instabug.apm.app");
        // Example: with package com.example.app, the result is true only when the property holds
        // exactly com.example.app; a null property gives false.
        return !actualPackageName.isEmpty() && actualPackageName.equals(debugPackageName);
    }

    @Nullable
    @SuppressLint("PrivateApi")
    public String getProp(String key) {
        String value = null;
        try {
            Class<?> systemProperties = Class.forName("android.os.SystemProperties");
            try {
                Method get = systemProperties.getDeclaredMethod("get", String.class);
                try {
                    // The reflected get is static, so the receiver is null; each reflection
                    // failure below is logged and leaves value null.
                    value = (String) get.invoke(null, key);
                } catch (IllegalAccessException | InvocationTargetException t) {
                    logger.logSDKError(t.getMessage() != null ? t.getMessage() : "", t);
                }
            } catch (NoSuchMethodException t) {
                logger.logSDKError(t.getMessage() != null ? t.getMessage() : "", t);
            }
        } catch (ClassNotFoundException t) {
            logger.logSDKError(t.getMessage() != null ? t.getMessage() : "", t);
        }
        return value;
    }

}
