/*
 * Blocks on futures and turns their failures into unchecked exceptions, mostly vAPI errors.
 * waitForFuture and checkCompletedFuture both call get(), restore the interrupt flag when
 * interrupted, and route ExecutionException through convertExecutionException, which repeats
 * ErrorUtil's placement and resource mapping. waitForFutures waits on a collection in iteration
 * order and stops at the first failure. immediateFuture wraps an existing value as a future that
 * is already complete.
 */
package com.vmware.vdcs.util;

import com.google.common.util.concurrent.UncheckedExecutionException;
import com.vmware.vapi.std.errors.InternalServerError;
import com.vmware.vapi.std.errors.NotAllowedInCurrentState;
import com.vmware.vapi.std.errors.UnableToAllocateResource;
import com.vmware.vcde.util.vapi.VapiErrorBuilder;
import com.vmware.vcloud.activity.logging.Logger;
import com.vmware.vcloud.activity.logging.helper.LoggerHelper;
import com.vmware.vdcs.storagefabric.api.StorageFabricPlacementException;
import com.vmware.vdcs.vm.MessageKeys;
import com.vmware.vim.binding.vim.fault.InsufficientResourcesFault;
import com.vmware.vim.binding.vim.fault.InvalidState;

import java.util.Collection;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class FutureUtils {
    private static final Logger logger = LoggerHelper.getLogger(FutureUtils.class.getName());

    public static <T> T waitForFuture(Future<T> future, String errorMessage,
            Object... args) {
        try {
            // Blocks with no time limit until the future completes.
            return future.get();
        } catch (InterruptedException e) {
            logger.error(e, errorMessage, args);
            // Re-setting the interrupt flag lets code further up the stack see the interruption,
            // even though it is thrown as an InternalServerError.
            Thread.currentThread().interrupt();
            throw new InternalServerError();
        } catch (ExecutionException e) {
            logger.error(e.getCause(), errorMessage, args);
            throw convertExecutionException(e);
        }
    }

    public static <T> T checkCompletedFuture(Future<T> future, String errorMessage,
            Object... args) {
        // Unlike waitForFuture, this rejects a future that has not finished, so the get() below
        // returns without waiting.
        if (future == null) {
            throw new NullPointerException("future");
        } else if (!future.isDone()) {
            throw new AssertionError("Expected completed future, but received future which is still in progress");
        }

        try {
            return future.get();
        } catch (InterruptedException e) {
            logger.error(e, errorMessage, args);
            Thread.currentThread().interrupt();
            throw new InternalServerError();
        } catch (ExecutionException e) {
            logger.error(e.getCause(), errorMessage, args);
            throw convertExecutionException(e);
        }
    }

    public static RuntimeException convertExecutionException(ExecutionException e) {
        Throwable cause = e.getCause();
        // Only the direct cause is examined, whereas ErrorUtil unwraps nested ExecutionExceptions
        // first.
        if (cause instanceof com.vmware.vapi.std.errors.Error) {
            return (com.vmware.vapi.std.errors.Error) cause;
        }
        if (cause instanceof StorageFabricPlacementException) {
            logger.error(cause, "Placement exception observed in storage fabric");
            if (cause.getCause() instanceof InvalidState) {
                return VapiErrorBuilder.build(NotAllowedInCurrentState.class,
                        MessageKeys.invalid_state, new Object[]{
                                ((StorageFabricPlacementException) cause).getMessages()
                        });
            } else {
                return VapiErrorBuilder.build(UnableToAllocateResource.class,
                        ((StorageFabricPlacementException) cause).getMessages());
            }
        }
        if (cause instanceof InsufficientResourcesFault) {
            logger.error("InsufficientResourceFault is thrown. Convert to UnableToAllocateResource error");
            return VapiErrorBuilder.build(UnableToAllocateResource.class,
                    MessageKeys.vc_insufficient_resource,
                    new Object[]{cause.getLocalizedMessage()});
        }
        // Unchecked causes are rethrown unchanged. Checked causes, Errors and a null cause are
        // wrapped in Guava's UncheckedExecutionException.
        if (cause instanceof RuntimeException) {
            return (RuntimeException) cause;
        }
        return new UncheckedExecutionException(cause);
    }

    public static void waitForFutures(
            Collection<? extends Future<?>> entityFutures,
            String errorMessage, Object... args) {
        for (Future<?> future : entityFutures) {
            try {
                // The returned value is discarded. The first failure ends the loop, and later
                // futures are neither waited on nor cancelled.
                waitForFuture(future, errorMessage, args);
            } catch (RuntimeException e) {
                // waitForFuture has already logged the original cause. This line logs the cause of
                // the converted exception before rethrowing it.
                logger.error(e.getCause(), errorMessage, args);
                throw e;
            }
        }
    }

    public static void waitForFutures(
            Collection<? extends Future<?>> entityFutures) {
        waitForFutures(entityFutures, "Error waiting for futures");
    }

    /**
     * The returned future always reports done and can never be cancelled. Both get overloads
     * return the value at once and ignore any timeout.
     */
    public static <T> Future<T> immediateFuture(final T value) {
        return new Future<T>() {

            @Override
            public boolean cancel(boolean mayInterruptIfRunning) {
                return false;
            }

            @Override
            public boolean isCancelled() {
                return false;
            }

            @Override
            public boolean isDone() {
                return true;
            }

            @Override
            public T get() throws InterruptedException, ExecutionException {
                return value;
            }

            @Override
            public T get(long timeout, TimeUnit unit)
                    throws InterruptedException, ExecutionException,
                    TimeoutException {
                return value;
            }
        };
    }
}
