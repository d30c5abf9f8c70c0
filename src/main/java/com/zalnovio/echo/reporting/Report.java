package com.zalnovio.echo.reporting;

import com.zalnovio.echo.Selector;

import org.json.JSONObject;

/**
 * A class representing a single telemetry report, sent along the telemetry pipe to the server.
 */
public class Report implements IReport
{
    private final String type;
    private final int priority;
    private final long timestamp;
    private final Selector<JSONObject> selector;
    private JSONObject jsonObject;

    /**
     * Creates a report with the JSON body
     * @param type the type of the report
     * @param jsonObject the JSON body to send along
     */
    public Report(final String type, final JSONObject jsonObject)
    {
        // Priority defaults to 0 and the timestamp to the creation time in epoch milliseconds.
        this(type, jsonObject, 0, System.currentTimeMillis());
    }

    public Report(final String type, final JSONObject jsonObject, int priority, long timestamp)
    {
        this.type = type;
        this.selector = null;
        this.timestamp = timestamp;
        this.jsonObject = jsonObject;
        this.priority = priority;
    }
    /**
     * Creates a report with a selector
     * @param type the type of the report
     * @param selector a selector which will provide the JSON body
     */
    public Report(final String type, final Selector<JSONObject> selector)
    {
        this(type, selector, 0, System.currentTimeMillis());
    }

    /**
     * The selector is not called here but on the first toJson call.
     */
    public Report(final String type, final Selector<JSONObject> selector, int priority, long timestamp)
    {
        this.type = type;
        this.timestamp = timestamp;
        this.selector = selector;
        this.jsonObject = null;
        this.priority = priority;
    }

    @Override
	public String getType()
    {
        return type;
    }

    @Override
    public int getPriority() {
        return priority;
    }

    @Override
	public JSONObject toJson()
    {
        // The body is computed once and cached. A selector that returns null is called again on
        // the next toJson, and with neither body nor selector this returns null.
        if (jsonObject == null && selector != null)
        {
            jsonObject = selector.Select();
        }
        return jsonObject;
    }

    @Override
    public long getTimestamp()
    {
        return timestamp;
    }
}
