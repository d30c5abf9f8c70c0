package com.zalnovio.echo;

/**
 * A lightweight alternative to <code>Destroy()</code> for objects that don't have or need
 * an explicit "destroy" method.
 */
public interface IDisposable {

    /**
     * Releases what the object holds, in place of a destroy method.
     */
    void dispose();

}
