package com.zalnovio.echo.scheduling;

/**
 * Chooses which INetworkScheduler method NetworkRepeater uses.
 */
public enum NetworkRepeater$Burst {
    Bursting,
    NonBursting
}
