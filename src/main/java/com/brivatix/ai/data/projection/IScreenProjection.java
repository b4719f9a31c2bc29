package com.brivatix.ai.data.projection;

import androidx.annotation.WorkerThread;

/**
 * This interface defines an API for screen projection, allowing clients to
 * start a projection, stop it, check the current state, configure projection
 * parameters, and set a listener for changes to the projected screen content.
 * Implementations of this interface should handle the underlying mechanics of
 * creating and managing screen projections, providing a high-level abstraction
 * for clients to work with.
 */
public interface IScreenProjection {
    /**
     * Called with no arguments; implementations may leave it empty.
     */
    void configure();

    /**
     * Start the screen projection.
     * 
     * @throws Throwable
     *             if an error occurs while starting the projection.
     */
    @WorkerThread
    void start() throws Throwable;

    /**
     * Stop the screen projection.
     */
    @WorkerThread
    void stop();

    /**
     * Returns true if the screen projection is currently active.
     * 
     * @return true if the projection is active, false otherwise.
     */
    boolean isActive();

    /**
     * Set a listener to be notified when new screen content is projected.
     * 
     * @param screenCapture
     *            the listener to set.
     */
    void setNewScreenListener(MediaProjectionApi.IScreenCapture screenCapture);
}
