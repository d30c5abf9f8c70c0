/*
 * Environment mode that UApp copies into Constants.MODE at startup.
 */
package com.zalnovio.ubrowser;

import com.zalnovio.echo.Constants;

public class EnvConstants {

    public static final Constants.Mode ENV = Constants.Mode.PRODUCTION;
}
