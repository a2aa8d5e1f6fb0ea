/*
 * Returns a class's package name as its module name. It returns null when the class or its package
 * is absent, or when the lookup throws, which is reported as a non-fatal diagnostic.
 */
package com.instabug.apm.util;

import android.annotation.SuppressLint;

import androidx.annotation.Nullable;

import com.instabug.library.diagnostics.IBGDiagnostics;

public abstract class ClassModuleHelper {

    @Nullable
    @SuppressLint("ERADICATE_CONDITION_REDUNDANT_NONNULL")
    public static String getModuleName(Class<?> classRef) {
        try {
            if (classRef != null && classRef.getPackage() != null) {
                return classRef.getPackage().getName();
            }
        } catch (Exception e) {
            IBGDiagnostics.reportNonFatalAndLog(e, e.getMessage() + "", "IBG-APM");
        }
        return null;
    }
}
