/*
 * Keeps a registry of BGWorker pools by UUID, plus a child-to-parent map, both guarded by the
 * threadPools lock. The constructor creates the three built-in pools, and getDedicateThreadPool
 * adds pools linked to a parent. submit checks and caps the priority, resolves the target pool and
 * hands the task to its BGWorker, which reads the parent map back through getParentPoolId to find
 * root pools.
 */
package com.zalnovio.echo.threading;

import com.zalnovio.echo.IDisposable;
import com.zalnovio.echo.Logger;

import java.security.InvalidParameterException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Future;

public class BGWorkerManager implements IDisposable, IBGWorkerManager {

    private final Map<UUID, BGWorker> threadPools = new HashMap<UUID, BGWorker>();
    private final Map<UUID, UUID> parents = new HashMap<UUID, UUID>();
    private volatile boolean isDisposed;

    @Override
    public void dispose() {
        // Set before the pools are shut down, so getDedicateThreadPool returns null from then on;
        // it is volatile because it is read without the lock.
        isDisposed = true;
        synchronized (threadPools) {
            for (BGWorker worker : threadPools.values()) {
                worker.dispose();
            }
            threadPools.clear();
        }
    }

    public BGWorkerManager() {
        Logger.d("Threading: BGWorkerManager starting"); //$NON-NLS-1$
        allocateThreadPoolForUUID("common pool", 3, IBGWorkerManager.COMMON_UID); //$NON-NLS-1$
        allocateThreadPoolForUUID("ux pool", 2, IBGWorkerManager.UX_UID); //$NON-NLS-1$
        allocateThreadPoolForUUID("network pool", 3, IBGWorkerManager.NETWORK_UID); //$NON-NLS-1$
    }

    private void allocateThreadPoolForUUID(String name, int maximumPoolSize, UUID uuid) {
        Logger.d("Threading: BGWorkerManager allocating thread pool %s (%s) with %s threads", name, uuid, maximumPoolSize); //$NON-NLS-1$
        BGWorker worker = new BGWorker(name, maximumPoolSize, uuid);
        synchronized (threadPools) {
            threadPools.put(uuid, worker);
        }
    }

    @Override
    public UUID getDedicateThreadPool(UUID parentPoolUUID, String name, int maximumPoolSize) {
        if (isDisposed)
            return null;

        UUID uid = UUID.randomUUID();
        synchronized (threadPools) {
            // The parent id is stored as given, without checking that it names a registered pool.
            parents.put(uid, parentPoolUUID);
        }
        allocateThreadPoolForUUID(name, maximumPoolSize, uid);
        return uid;
    }

    @Override
    public UUID getParentPoolId(UUID childId) {
        synchronized (threadPools) {
            return parents.get(childId);
        }
    }

    @Override
    public void disposeThreadPool(UUID uid) {
        // Only COMMON_UID and UX_UID are refused. An unknown uid has no pool, so only its parent
        // link, if any, is dropped.
        if (IBGWorkerManager.COMMON_UID.equals(uid) || IBGWorkerManager.UX_UID.equals(uid)) {
            throw new InvalidParameterException("Threading: Not allowed to dispose the built-in thread pools"); //$NON-NLS-1$
        }
        synchronized (threadPools) {
            BGWorker worker = threadPools.get(uid);
            parents.remove(uid);
            if (worker != null) {
                worker.dispose();
                threadPools.remove(uid);
            }
        }
    }

    /**
     * Caller must hold the threadPools lock. When uuid has no pool, the first child found whose
     * parent is uuid is used instead, with HashMap order deciding among several. Otherwise uuid
     * comes back unchanged.
     */
    UUID getPoolId(UUID uuid) {
        if (!threadPools.containsKey(uuid)) {
            for (Map.Entry<UUID, UUID> entry : parents.entrySet()) {
                if (uuid.equals(entry.getValue()))
                    return entry.getKey();
            }
        }
        return uuid;
    }

    @Override
    public Future<?> submit(UUID uid, String name, double priority, Runnable runnable) {
        // Rejects negative priorities other than PRIORITY_LOW: -1 and 0 pass, while -0.5 throws.
        if (priority != PRIORITY_LOW && !Double.isNaN(priority) && !(priority >= 0)) { // (priority < 0)
            throw new InvalidParameterException("Priority must be either PRIORITY_LOW or greater than zero"); //$NON-NLS-1$
        }

        // Caps the priority, so 250000 becomes 100000; PRIORITY_LOW (-1) is left for BGWorker to
        // convert.
        if (priority > 100000.0)
            priority = 100000.0;

        BGWorker worker;
        UUID poolId;
        synchronized (threadPools) {
            poolId = getPoolId(uid);
            worker = threadPools.get(poolId);
        }
        if (worker == null) {
            String exceptionMessage = "Threading: thread pool ID " + poolId.toString() + " not found"; //$NON-NLS-1$ //$NON-NLS-2$
            Logger.e(exceptionMessage);
            throw new InvalidParameterException(exceptionMessage);
        }

        return worker.submit(name, priority, runnable);
    }

}
