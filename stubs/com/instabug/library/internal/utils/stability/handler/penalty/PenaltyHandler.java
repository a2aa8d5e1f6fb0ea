// Stand-in for the core SDK (com.instabug.library), which can't be had: what to do with an exception that was caught.
package com.instabug.library.internal.utils.stability.handler.penalty;

import androidx.annotation.NonNull;

public interface PenaltyHandler {
    /** Identifies the kind of penalty. */
    int getPenaltyType();

    void handle(@NonNull Exception exception);
}
