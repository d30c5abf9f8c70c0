package com.zalnovio.echo.reporting;

/**
 * Optional hook run after every successful send; may be null in SendManager.
 */
interface SendManager$OnSendSuccessfulHandler {
    /**
     * @return Return false if you want the error queue to be checked after a successful send
     */
    boolean onSendSuccessful();
}
