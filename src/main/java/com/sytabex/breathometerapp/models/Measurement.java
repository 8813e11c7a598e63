/*
 * Holds one breath reading as public, serializable fields and turns its measurement_at text into
 * dates. getDate parses the full timestamp, including a numeric zone offset, while
 * getDateWithOutHour reads only the leading year-month-day. getDateMonthAndDay builds a month/day
 * label from getDate's result. Both parsers log a parse failure and return null.
 */
package com.sytabex.breathometerapp.models;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class Measurement implements Serializable {

    public int id;

    public float fp_index;
    public String breath_detect_method;
    public String device_type;
    public String measurement_at;
    public float value;
    public String value_displayed;
    public String phone_os;
    public String phone_model;
    public String app_version;
    public String app_type;
    public String lat;
    public String lng;
    public boolean false_positive = false;


    public Date getDate() {
        SimpleDateFormat form = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        Date d1 = null;
        try {
            d1 = form.parse(this.measurement_at);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return d1;
    }

    public Date getDateWithOutHour() {
        SimpleDateFormat form = new SimpleDateFormat("yyyy-MM-dd");
        Date d1 = null;
        try {
            // SimpleDateFormat.parse(String) stops once the pattern is matched, so the time part
            // of a full timestamp is ignored and the result is midnight in the default zone.
            d1 = form.parse(this.measurement_at);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return d1;
    }

    public String getDateMonthAndDay() {
        Calendar cal = Calendar.getInstance();
        cal.setTime(getDate());
        // Calendar.MONTH is zero-based, so the +1 gives months 1 to 12; the fifth day of March
        // yields "3/5".
        String date = (cal.get(Calendar.MONTH) + 1) + "/" + cal.get(Calendar.DAY_OF_MONTH);
        return date;
    }
}
