package com.zalnovio.echo.reporting;

/** Wraps action packaging information, and current state of packaging */
public class ReportWrapper
{
    /**
     * States are stored as their names in the state column, so renaming a constant leaves existing
     * rows unmatched. Rows go Fresh on add, InProgress when popped, and Error when marked.
     */
    public static enum ActionState
    {
        Fresh,
        InProgress,
        Error;
    }

    /** The action being stored */
    public final IReport report;

    /** amount of retries, only relevant for actions marked as ERROR */
    public int retries;

    /** the delivery state of the action */
    public ActionState state;

    public ReportWrapper(final IReport action, int retries, ActionState state)
    {
        this.report = action;
        this.retries = retries;
        this.state = state;
    }

    @Override
    public String toString()
    {
        return String.format("[%s retries: %s state: %s]", report, retries, state);
    }
}
