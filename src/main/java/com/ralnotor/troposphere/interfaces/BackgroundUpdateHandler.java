package com.ralnotor.troposphere.interfaces;

import com.ralnotor.troposphere.utils.bson.BSONParser;

import org.jsonmap.JSONObject;

/**
 * Told about a background content update: its start, each record written and its end. end returns
 * false to fail the update.
 */
public interface BackgroundUpdateHandler {
    void start(JSONObject version);

    void handleRecord(BSONParser.BSON record);

    boolean end(boolean success);
}
