/*
 * Fans work out to one shared fixed pool of 255 threads and blocks the caller on a CountDownLatch
 * until every unit has counted down. The Factory variant returns built results by input position
 * and does not throw. The Executor and AsyncExecutor variants collect every Throwable, including
 * an interruption of the wait, and throw them together as an AggregatedException.
 */
package com.zalnovio.echo.threading;

import com.zalnovio.echo.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadUtils {
    /**
     * Shared by every executeAll call: at most 255 tasks run at once, and the rest wait in the
     * executor's queue.
     */
    final static ExecutorService executorService = Executors.newFixedThreadPool(255);

    public static interface Executor<T> {
        void Execute(T data);
    }

    public static interface AsyncExecutor<T> {
        void Execute(T data, Runnable callback);
    }

    public static interface Factory<Tin, Tout> {
        Tout build(Tin data);
    }

    public static class AggregatedException extends RuntimeException {
        final Collection<Throwable> exceptions;

        public AggregatedException(Collection<Throwable> exceptions) {
            this.exceptions = exceptions;
        }

        public Collection<Throwable> getExceptions() {
            return exceptions;
        }
    }

    /**
     * Reserves slot i for the i-th item before submitting it, so each task writes only its own
     * index and results keep input order. A failed build is logged and leaves null in its slot,
     * and an empty collection returns an empty list at once. If the wait is interrupted, the list
     * is returned as it stands, possibly with unfilled slots.
     */
    public static <Tout, Tin> List<Tout> executeAll(Collection<Tin> data, final Factory<Tin, Tout> factory) {
        final CountDownLatch latch = new CountDownLatch(data.size());
        final List<Tout> results = new ArrayList<Tout>(data.size());
        final List<Throwable> errors = new ArrayList<Throwable>(data.size());
        for (final Tin item : data) {
            final int position = results.size();
            results.add(null);
            errors.add(null);
            executorService.submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        results.set(position, factory.build(item));
                    } catch (Throwable t) {
                        Logger.e(t);
                        errors.set(position, t);
                    } finally {
                        latch.countDown();
                    }
                }
            });
        }
        try {
            // CountDownLatch makes each task's results.set visible here once await returns, so the
            // plain ArrayList needs no lock.
            latch.await();
        } catch (InterruptedException e) {
            Logger.e(e);
        }

        return results;
    }

    public static <T> void executeAll(T data, AsyncExecutor<T>... executors) {
        executeAll(data, Arrays.asList(executors));
    }

    /**
     * Each executor must call its callback, from any thread, or throw; otherwise await blocks with
     * no timeout. errors is synchronized because pool threads add to it concurrently.
     */
    public static <T> void executeAll(final T data, Collection<AsyncExecutor<T>> executors) {
        final CountDownLatch latch = new CountDownLatch(executors.size());
        final List<Throwable> errors = Collections.synchronizedList(new ArrayList<Throwable>(executors.size()));
        for (final AsyncExecutor<T> executor : executors) {
            executorService.submit(new Runnable() {
                @Override
                public void run() {
                    final Runnable callback = new Runnable() {
                        // Guarded by the synchronized run, so repeated callback calls count down
                        // only once.
                        private boolean run;

                        @Override
                        public synchronized void run() {
                            if (!run) {
                                run = true;
                                latch.countDown();
                            }
                        }
                    };
                    try {
                        executor.Execute(data, callback);
                    } catch (Throwable t) {
                        Logger.e(t);
                        errors.add(t);
                        // A throw counts as completion so the wait does not block on that
                        // executor; after a callback call it counts no further.
                        callback.run();
                    }
                }
            });
        }
        try {
            latch.await();
        } catch (InterruptedException e) {
            Logger.e(e);
            errors.add(e);
        }
        if (errors.size() > 0) {
            throw new AggregatedException(errors);
        }

    }

    /**
     * Each executor counts down exactly once in finally, whether it returns or throws, so the wait
     * ends when all have finished.
     */
    public static <T> void executeAll(final T data, Executor<T>... executors) {
        final CountDownLatch latch = new CountDownLatch(executors.length);
        final List<Throwable> errors = Collections.synchronizedList(new ArrayList<Throwable>(executors.length));
        for (final Executor<T> executor : executors) {
            executorService.submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        executor.Execute(data);
                    } catch (Throwable t) {
                        Logger.e(t);
                        errors.add(t);
                    } finally {
                        latch.countDown();
                    }
                }
            });
        }
        try {
            latch.await();
        } catch (InterruptedException e) {
            Logger.e(e);
            errors.add(e);
        }
        if (errors.size() > 0) {
            throw new AggregatedException(errors);
        }
    }

}
