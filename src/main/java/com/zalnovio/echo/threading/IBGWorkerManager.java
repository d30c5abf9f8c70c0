package com.zalnovio.echo.threading;

import java.util.UUID;
import java.util.concurrent.Future;

/**
 * Pools run submitted work by priority, with lower values first and PRIORITY_LOW after all numeric
 * priorities. Dedicated pools are linked to a parent id, and a pool's root ancestor decides which
 * tasks run inline.
 */
public interface IBGWorkerManager {

    /**
     * Priority low. This should result in putting the priority either the lowest value or extremely low
     */
    public static final double PRIORITY_LOW = -1;
    /**
     * Pre-configured common thread-pool ID
     */
    public static final UUID COMMON_UID = UUID.randomUUID();
    /**
     * Pre-configured thread-pool ID targeted for user-experience processing in the background
     */
    public static final UUID UX_UID = UUID.randomUUID();
    /**
     * Pre-configured thread-pool ID targeted for network-bound operations
     */
    public static final UUID NETWORK_UID = UUID.randomUUID();

    /**
     * Allocates a new thread pool for dedicated use. Thread pools are traceable to a parent using uuids and the getParentPoolId() function.
     * 
     * @param parentPoolUUID
     *            The parent ID, one of the built-in COMMON_UID / UX_UID / NETWORK_UID or one that was allocated previously
     * @param description
     *            Name / description of the pool
     * @param maximumPoolSizeConfig
     *            Max pool size
     * @return The UUID of the new pool
     */
    UUID getDedicateThreadPool(UUID parentPoolUUID, String description, int maximumPoolSizeConfig);

    /**
     * Returns the parent pool ID for a specific pool ID
     * 
     * @param childId
     *            The ID of the child pool
     * @return Parent pool ID
     */
    UUID getParentPoolId(UUID childId);

    /**
     * Disposes of a dedicated thread pool
     * 
     * @param existingUid
     *            UID of the pool to dispose of
     */
    void disposeThreadPool(UUID existingUid);

    /**
     * Submit the runnable for execution on the given priority
     * 
     * @param uuid
     *            Pool UUID
     * @param name
     *            Parent action name for traceability
     * @param priority
     *            Action priority
     * @param runnable
     *            The thread to be run
     */
    Future<?> submit(UUID uuid, String name, double priority, Runnable runnable);
}
