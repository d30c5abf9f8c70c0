/*
 * Runs submitted Runnables on a fixed-size thread pool whose queue is a PriorityBlockingQueue, so
 * waiting tasks are taken lowest priority value first. submit wraps each Runnable in a
 * PrioritizedRunner and then in a ComparableFutureTask, which the queue orders through
 * compareFutureTasks. At SDK levels up to FROYO, an explicit comparator reaches the wrapped object
 * by reflection instead. The static currentRunner ThreadLocal, shared by every BGWorker, records
 * which task a pool thread is running, so that a priority-0 submit from inside a task of the same
 * root pool runs inline.
 */
package com.zalnovio.echo.threading;

import android.os.Build;

import com.zalnovio.echo.IDisposable;
import com.zalnovio.echo.Logger;
import com.zalnovio.echo.ServiceLocator;
import com.zalnovio.echo.logging.LogHelper;

import java.lang.reflect.Field;
import java.util.Comparator;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class BGWorker implements IDisposable {

    /**
     * Holds a value only while a PrioritizedRunner is running on this thread; shortCircuit reads
     * it to detect nested submits.
     */
    static ThreadLocal<PrioritizedRunner> currentRunner = new ThreadLocal<PrioritizedRunner>();
    private final ThreadPoolExecutor threadPoolExecutor;
    private final UUID workerId;
    private final String name;

    /**
     * The same object compares as 0 and a null rhs puts lhs first (-1); otherwise the objects
     * reached by getCallableFromFutureTask are compared. Any exception on the way is logged as a
     * warning and the pair compares as 0.
     */
    static int compareFroyoFutureTasks(Runnable lhs, Runnable rhs) {
        int result = 0;
        if (lhs != rhs) {
            try {
                result = rhs == null ? -1
                        : compareFutureTasks(getCallableFromFutureTask(lhs), getCallableFromFutureTask(rhs));
            } catch (Exception e) {
                Logger.w("Froyo future task comparison error, thread pool priorities will be ignored. " + e); //$NON-NLS-1$
            }
        }
        return result;
    }

    /**
     * Returns 0 unless both are non-null, distinct, of exactly the same class and Comparable.
     * Runners created in submit share one anonymous class, so they compare by priority: 1.0
     * against 5.0 gives -1, and the queue takes the 1.0 task first.
     */
    static int compareFutureTasks(Object lhs, Object rhs) {
        return lhs != rhs && lhs != null && rhs != null && lhs.getClass().equals(rhs.getClass())
                && lhs instanceof Comparable ? ((Comparable) lhs).compareTo(rhs) : 0;
    }

    /**
     * Follows three private fields by reflection (FutureTask's sync, its callable, then that
     * callable's task) and returns the last. A missing or inaccessible field prints a stack trace
     * and yields null, which compareFutureTasks treats as equal to anything.
     */
    private static Object getCallableFromFutureTask(Runnable task) {
        // The queued tasks are ComparableFutureTasks; the field is declared by FutureTask itself.
        Class<?> clazz = FutureTask.class;
        try {
            Field syncField = clazz.getDeclaredField("sync"); //$NON-NLS-1$
            syncField.setAccessible(true);
            Object sync = syncField.get(task);
            syncField = sync.getClass().getDeclaredField("callable"); //$NON-NLS-1$
            syncField.setAccessible(true);
            Object callable = syncField.get(sync);
            syncField = callable.getClass().getDeclaredField("task"); //$NON-NLS-1$
            syncField.setAccessible(true);
            return syncField.get(callable);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void dispose() {
        // shutdownNow interrupts running tasks and drops queued ones; later execute calls throw
        // RejectedExecutionException under the default handler.
        threadPoolExecutor.shutdownNow();
    }

    /**
     * Pairs a name for logging with a priority for ordering; submit fills in future and workerId
     * before queuing, and shortCircuit reads both from the running task.
     */
    static abstract class PrioritizedRunner implements Comparable<PrioritizedRunner>, Runnable {

        private final String name;
        private final double priority;
        Future<?> future;
        UUID workerId;

        protected PrioritizedRunner(String name, double priority) {
            this.name = name;
            this.priority = priority;
        }

        @Override
        public int compareTo(PrioritizedRunner another) {
            // Fractional priorities keep their order: 2.7 vs 2.2 gives 1.
            return Double.compare(this.getPriority(), another.getPriority());
        }

        /**
         * @return the name
         */
        public String getName() {
            return name;
        }

        /**
         * @return the priority
         */
        public double getPriority() {
            return priority;
        }

    }

    public BGWorker(String name, int maximumPoolSize, UUID uid) {
        this.workerId = uid;
        this.name = name;
        Comparator<Runnable> comparator = new Comparator<Runnable>() {
            @Override
            public int compare(Runnable lhs, Runnable rhs) {
                return compareFroyoFutureTasks(lhs, rhs);
            }
        };
        // Capacity 40 is only the initial size, since the queue grows without bound. Because core
        // and maximum size are equal, tasks wait in the queue only once maximumPoolSize threads
        // exist, and ordering applies only to those waiting tasks.
        BlockingQueue<Runnable> queue = new PriorityBlockingQueue<Runnable>(40, Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO ? comparator
                : null);
        threadPoolExecutor = new PrioritizedThreadPoolExecutor(maximumPoolSize, maximumPoolSize, 10,
                TimeUnit.SECONDS, queue);
    }

    /**
     * Walks parent links up to a pool that has no parent and returns that root id. For a dedicated
     * pool D created under COMMON_UID, findParent(D) is COMMON_UID.
     */
    UUID findParent(UUID childUuid) {
        IBGWorkerManager workerManager = ServiceLocator.getService(IBGWorkerManager.class);
        UUID parent = workerManager.getParentPoolId(childUuid);
        while (parent != null) {
            childUuid = parent;
            parent = workerManager.getParentPoolId(childUuid);
        }
        return childUuid;
    }

    boolean matchesWorker(UUID childId) {
        return findParent(this.workerId).equals(findParent(childId));
    }

    /**
     * Runs runnable inline on the calling thread when that thread is inside a task whose worker
     * has the same root pool. It then returns that enclosing task's Future rather than a new one.
     * It returns null, so that submit queues normally, when the thread is not inside a task or the
     * roots differ.
     */
    Future<?> shortCircuit(String name, final Runnable runnable) {
        PrioritizedRunner parentRunner = currentRunner.get();
        if (parentRunner != null && matchesWorker(parentRunner.workerId)) {
            int hashCode = System.identityHashCode(runnable);
            LogHelper.d(6,
                    "Threading: BGWorker START running item in sequence \"%s\" (%s)", parentRunner.getName(), hashCode); //$NON-NLS-1$
            runnable.run();
            LogHelper.d(6,
                    "Threading: BGWorker DONE  running item in sequence \"%s\" (%s)", parentRunner.getName(), hashCode); //$NON-NLS-1$
            return parentRunner.future;
        }
        return null;
    }

    /**
     * PRIORITY_LOW becomes the current time in milliseconds, far above the 100000 cap that
     * BGWorkerManager applies. Such tasks therefore wait behind every other queued priority and
     * run among themselves oldest first.
     */
    public Future<?> submit(String name, double priority, final Runnable runnable) {
        Future<?> returnFuture;
        if (priority == 0 && (returnFuture = shortCircuit(name, runnable)) != null)
            return returnFuture;

        PrioritizedRunner prioritizedRunner = new PrioritizedRunner(name,
                priority == IBGWorkerManager.PRIORITY_LOW ? System.currentTimeMillis() : priority) {
            @Override
            public void run() {
                currentRunner.set(this);
                try {
                    int hashCode = System.identityHashCode(runnable);
                    LogHelper.d(6, "Threading: BGWorker START running item \"%s\" (%s)", //$NON-NLS-1$
                            this.getName(), hashCode);

                    runnable.run();

                    LogHelper.d(6, "Threading: BGWorker DONE  running item \"%s\" (%s)", //$NON-NLS-1$
                            this.getName(), hashCode);
                } finally {
                    // Removed in finally, even when runnable throws, so the reused pool thread
                    // carries no stale runner into its next task.
                    currentRunner.remove();
                }
            }
        };

        prioritizedRunner.workerId = workerId;
        // The future is set before the task is handed to the pool, so a nested submit from the
        // running task always finds it (see shortCircuit).
        RunnableFuture<Object> future = ((PrioritizedThreadPoolExecutor) threadPoolExecutor).newTaskFor(prioritizedRunner, null);
        prioritizedRunner.future = future;
        threadPoolExecutor.execute(future);
        return prioritizedRunner.future;
    }

    class PrioritizedThreadPoolExecutor extends ThreadPoolExecutor {

        public PrioritizedThreadPoolExecutor(int corePoolSize, int maximumPoolSize,
                long keepAliveTime, TimeUnit unit, BlockingQueue workQueue) {
            super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);
        }

        public PrioritizedThreadPoolExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit, BlockingQueue workQueue,
                ThreadFactory threadFactory) {
            super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, threadFactory);
        }

        public PrioritizedThreadPoolExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit, BlockingQueue workQueue,
                RejectedExecutionHandler handler) {
            super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, handler);
        }

        public PrioritizedThreadPoolExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit, BlockingQueue workQueue,
                ThreadFactory threadFactory, RejectedExecutionHandler handler) {
            super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, threadFactory, handler);
        }

        @Override
        protected <T> RunnableFuture<T> newTaskFor(Runnable runnable, T value) {
            return new ComparableFutureTask<T>(runnable, value);
        }

        @Override
        protected <T> RunnableFuture<T> newTaskFor(Callable<T> callable) {
            return new ComparableFutureTask<T>(callable);
        }

        public class ComparableFutureTask<V> extends FutureTask<V> implements Comparable<ComparableFutureTask<V>> {

            /**
             * The Runnable or Callable passed in; compareTo compares these directly, without the
             * reflection used at FROYO-level SDKs.
             */
            private Object task;

            public ComparableFutureTask(Callable<V> callable) {
                super(callable);
                this.task = callable;
            }

            public ComparableFutureTask(Runnable runnable, V result) {
                super(runnable, result);
                this.task = runnable;
            }

            @Override
            public int compareTo(ComparableFutureTask<V> another) {
                return compareFutureTasks(this.task, another.task);
            }

        }
    }
}
