// Stand-in for the core SDK (com.instabug.library), which can't be had: runs blocks and hands what they throw to a penalty.
package com.instabug.library.internal.utils.stability.handler.exception;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.instabug.library.internal.utils.stability.handler.penalty.PenaltyHandler;

import java.util.concurrent.Callable;

/** Exceptions thrown by the blocks are caught and passed to the penalty (if any); Errors are not caught. */
public class ExceptionHandler {
    @Nullable
    private volatile PenaltyHandler penaltyHandler;

    public ExceptionHandler withPenalty(@Nullable PenaltyHandler penaltyHandler) {
        this.penaltyHandler = penaltyHandler;
        return this;
    }

    public void execute(@NonNull Runnable block) {
        try {
            block.run();
        } catch (Exception e) {
            penalize(e);
        }
    }

    /** The block's result, or null when it threw. */
    @Nullable
    public <T> T executeAndGet(@NonNull Callable<T> block) {
        try {
            return block.call();
        } catch (Exception e) {
            penalize(e);
            return null;
        }
    }

    private void penalize(Exception e) {
        PenaltyHandler handler = penaltyHandler;
        if (handler != null) handler.handle(e);
    }
}
