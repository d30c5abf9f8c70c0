package com.zalnovio.echo;

/**
 * A cache that supports extending the ttl for specific entries 
 * when a get operation is executed
 */
public interface ExtendableCache {
	
	/**
	 * Set the ttl to use when calling <code>get</code>
	 */
    public void setExtendTTL(int ttl);

    /**
     * Returns the ttl that get applies to an entry, as set above.
     */
    public int getExtendTTL();

}
