package com.zalnovio.echo;

/**
 * Objects implementing this interface will not be auto-destructed by <code>ServiceLocator</code>, nor should deregister themselves with it
 * in case they are ever destroyed.
 */
public interface IPreload {
}
