package com.zalnovio.echo.reporting;

/**
 * An interface for the Reporting module, which is responsible for telemetry data collection.
 */
public interface IReportManager
{
    /**
     * Adds a new report to the DB store for later reporting.
     * @param report the report to store
     */
    void addReport(final IReport report);
}
