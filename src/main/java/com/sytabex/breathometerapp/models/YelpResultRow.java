/*
 * Wraps one business object as a list row item for the adapter, exposing it unchanged through a
 * getter and setter.
 */
package com.sytabex.breathometerapp.models;

public class YelpResultRow {
    private YelpResult.YelpResultObject result;

    public YelpResult.YelpResultObject getResult() {
        return result;
    }

    public void setResult(YelpResult.YelpResultObject result) {
        this.result = result;
    }

    public YelpResultRow(YelpResult.YelpResultObject result) {
        this.result = result;
    }
}
