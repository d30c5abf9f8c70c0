/*
 * Supplies an Android Context to callers through one getter.
 */
package com.zalnovio.echo;

import android.content.Context;

public interface IContextProvider {

    Context getContext();
    
}
