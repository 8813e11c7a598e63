/*
 * Plain data holders: a result carries a list of businesses, each with phone, name, review count,
 * rating and a location record of address parts and coordinates.
 */
package com.sytabex.breathometerapp.models;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class YelpResult {
    public List<YelpResultObject> businesses;

    /**
     * Non-static inner class, so each instance is tied to an enclosing YelpResult instance.
     */
    public class YelpResultObject {
        public String phone;
        public String display_phone;
        public String name;
        public Integer review_count;
        public Float rating;
        public location location;
    }

    public class location {
        public ArrayList<String> display_address;
        public ArrayList<String> address;
        public String city;
        public String state_code;
        public String postal_code;
        public HashMap<String, Double> coordinate;
        public float geo_accuracy;
    }

}
