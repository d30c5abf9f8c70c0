package com.zalnovio.echo.scheduling;

/**
 * ConnectionScheduler and ErrorRescheduler both schedule at the General level.
 */
public enum IScheduler$Level {
	Critical, General, No_Schedule
}
