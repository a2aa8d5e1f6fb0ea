/*
 * Adapts the APM logger into a library penalty handler. It reports penalty type 1 and logs each
 * handled exception as an SDK error, using a fixed message when the exception has none.
 */
package com.instabug.apm.util.logging;

import androidx.annotation.NonNull;

import com.instabug.apm.logger.internal.Logger;
import com.instabug.library.internal.utils.stability.handler.penalty.PenaltyHandler;

public class APMLogPenaltyHandler implements PenaltyHandler {

    private final Logger logger;

    public APMLogPenaltyHandler(@NonNull Logger logger) {
        this.logger = logger;
    }

    @Override
    public int getPenaltyType() {
        return 1;
    }

    @Override
    public void handle(@NonNull Exception e) {
        logger.logSDKError(e.getMessage() == null ? "An Exception has occurred" : e.getMessage(), e);
    }

}
