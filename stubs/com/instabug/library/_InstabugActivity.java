// Stand-in for the core SDK (com.instabug.library), which can't be had: a marker for the SDK's own activities,
// which host screens never implement.
package com.instabug.library;

public interface _InstabugActivity {
}
