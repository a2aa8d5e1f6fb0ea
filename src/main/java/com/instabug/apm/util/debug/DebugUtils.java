/*
 * Declares one boolean check, isInDebugMode, with no other state.
 */
package com.instabug.apm.util.debug;

public interface DebugUtils {
    boolean isInDebugMode();
}
