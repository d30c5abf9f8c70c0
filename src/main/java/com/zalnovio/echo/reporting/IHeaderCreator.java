/*
 * Builds the JSON object that ReportBucket.getReport fills with its reports array.
 */
package com.zalnovio.echo.reporting;

import org.json.JSONObject;

public interface IHeaderCreator {

    public JSONObject createBucket();
}
