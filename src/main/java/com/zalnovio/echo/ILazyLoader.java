package com.zalnovio.echo;

public interface ILazyLoader {
    void init();
    void registerReadyCallback(Callback<Boolean> readyCallback); // passes true if load succeeded, false if it didn't
    ReadyState getReadyState();

    /**
     * State reported by getReadyState; Loading ends in either Ready or Error.
     */
    public enum ReadyState {
        Loading,
        Ready,
        Error
    }
}
