/*
 * Keeps the user's profile, auth token and unit preference, and persists them to a private app
 * file. Height and weight are held internally as metric text. When measurements equals the
 * imperial marker, the setters convert feet/inches or pounds into centimetres or kilograms and the
 * getters convert them back for display. save joins the first and last names into name, serializes
 * the whole object, then passes it to ApiClient's userUpdate; load deserializes it and splits name
 * back into its parts. The unit marker must be set before height or weight, because the setters
 * read it at the time of the call.
 */
package com.sytabex.breathometerapp.models;

import android.content.Context;
import android.util.Log;

import sytabex.breathometerapp.api.ApiClient;
import sytabex.breathometerapp.api.ApiResponseBlock;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class UserObject implements Serializable {
    private int id;

    private String auth_token;

    private String firstName;
    private String lastName;
    private String email;
    private String gender;
    private String birthday_date;
    private String height;
    private String weight;
    /**
     * Unit preference marker; only an exact match with IMPERIAL_STRING selects imperial, and any
     * other value, including null, counts as metric.
     */
    private String measurements;
    private String name;

    private static final String LOG_TAG = "USER_CLASS";
    /**
     * Name of the private app file that both save and load use.
     */
    private static String fileName = "SaveUserObject";

    private static String IMPERIAL_STRING = "ft,in,lbs";
    private static String METRIC_STRING = "meters,kgs";

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getFirstName() {
        return this.firstName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getLastName() {
        return this.lastName;
    }

    public String getEmail() {
        return this.email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getGender() {
        return this.gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getAuth_token() {
        return this.auth_token;
    }

    public void setAuth_token(String auth_token) {
        this.auth_token = auth_token;
    }

    public String getMeasurements() {
        // Null or empty falls back to the metric marker, consistent with how isMetric treats those
        // cases.
        if (this.measurements == null || this.measurements.isEmpty()) {
            return METRIC_STRING;
        }
        return this.measurements;
    }

    public void setMeasurements(String measurements) {
        this.measurements = measurements;
    }

    public boolean isMetric() {
        return !(this.measurements != null && this.measurements.equals(IMPERIAL_STRING));
    }

    // Weight is stored in kg and converted to lbs for imperial users
    public String getWeight() {

        if (this.weight == null)
            return null;

        if ((this.measurements != null) && (this.measurements.equals(IMPERIAL_STRING))) {
            // Example: a stored "80" kg gives 176.368 lbs, which rint rounds to 176.0 and which is
            // returned as "176.0". Non-numeric text makes Float.valueOf throw
            // NumberFormatException.
            float lbsWeight = Float.valueOf(weight) * (float) 2.2046;
            return String.valueOf(Math.rint(lbsWeight));
        }

        return this.weight;
    }

    public void setWeight(String weight) {
        if (weight != null) {
            if ((this.measurements != null) && (this.measurements.equals(IMPERIAL_STRING))) {
               // Example: "176" lbs divided by 2.2046 gives about 79.83 kg; the unrounded float
               // text is what gets stored.
               float kgsWeight = Float.valueOf(weight) / (float) 2.2046;
                this.weight = String.valueOf(kgsWeight);
            } else {
                this.weight = weight;
            }
        } else {
            this.weight = weight;
        }
    }

    public String getHeight() {
        if (this.height == null)
            return null;

        if ((this.measurements != null) && (this.measurements.equals(IMPERIAL_STRING))) {
            int feet = this.getFeet();
            int inches = this.getInches();
            // getFeet and getInches derive both parts from the stored centimetres; 180 cm becomes
            // 5' 10''.
            return String.format("%d' %d''", feet, inches);
        }
        // A precision of zero rounds to a whole number, so "175.6" is shown as "176".
        return String.format("%.00f", Float.valueOf(this.height));
    }

    public String getHeightUnits() {
        if ((this.measurements != null) && (this.measurements.equals(IMPERIAL_STRING)))
            return "(ft, in)";
        return "(cm)";
    }

    public String getWeightUnits() {

        if ((this.measurements != null) && (this.measurements.equals(IMPERIAL_STRING))) {
            return "(lbs)";
        }

        return "(kg)";
    }

    public int getFeet() {
        // When height is null or not numeric, this falls back to 1 so callers still get a number.
        // Otherwise the centimetres are divided by 2.54 to get inches, then by 12, and the result
        // is floored.
        int feet = 1;

        if (this.height != null) {
            try {
                float convertedHeight = Float.valueOf(this.height);
                if ((String.valueOf(convertedHeight) != null) && (String.valueOf(convertedHeight).trim().length() != 0))
                    feet = (int) Math.floor((convertedHeight / (2.54) / 12));
            } catch (Exception e) {
                Log.e(LOG_TAG, "getFeet");
            }
        }
        return feet;
    }

    public int getInches() {
        int inches = 1;
        if (this.height != null) {
            try {
                float convertedHeightCM = Float.valueOf(this.height);
                if ((String.valueOf(convertedHeightCM) != null) && (String.valueOf(convertedHeightCM).trim().length() != 0)) {
                    // Subtracts the whole feet in centimetres (30.48 per foot) and floors the rest
                    // in inches; 180 cm gives 180 - 152.4 = 27.6, and 27.6 / 2.54 floors to 10.
                    float feetConvertedtoCM = (float) (this.getFeet() * 30.48);
                    inches = (int) Math.floor((convertedHeightCM - feetConvertedtoCM) / (2.54));
                }
            } catch (Exception e) {
                Log.e(LOG_TAG, "getInches");
            }
        }

        return inches;
    }

    public void setHeight(String height) {
        if (height != null) {
            if ((this.measurements != null) && (this.measurements.equals(IMPERIAL_STRING))) {
                // Imperial input has the form "F' I''", stored as centimetres
                String[] split = height.split(" ");
                String feet = split[0].substring(0, split[0].length() - 1);
                String inches = split[1].substring(0, split[1].length() - 2);

                float heightInFeet = 0;
                float heightInInches = 0;
                // Unparsable parts count as 0. A failure in the feet part also skips the inches
                // part, because both parses share one try block.
                try {
                    if ((feet != null) && (feet.trim().length() != 0))
                        heightInFeet = Float.valueOf(feet);
                    if ((inches != null) && (inches.trim().length() != 0))
                        heightInInches = Float.valueOf(inches);

                } catch (NumberFormatException e1) {

                }

                // Example: "5' 10''" gives 5 * 30.48 + 10 * 2.54, about 177.8 cm, stored as double
                // text.
                this.height = String.valueOf((heightInFeet * 30.48) + (heightInInches * 2.54));
            } else {
                this.height = height;
            }
        } else {
            this.height = height;
        }
    }

    public String getBirthday_date() {
        return this.birthday_date;
    }

    public void setBirthday_date(String birthday_date) {
        this.birthday_date = birthday_date;
    }

    /**
     * Returns null only when no birthday is set; otherwise the yyyy-MM-dd text is parsed to
     * midnight in the default zone and wrapped in a Calendar.
     */
    public Calendar getBirthdayDateCalender() {

        if (this.birthday_date == null)
            return null;

        SimpleDateFormat form = new SimpleDateFormat("yyyy-MM-dd");
        Date d1 = null;
        try {
            d1 = form.parse(birthday_date);
        } catch (ParseException e) {
            e.printStackTrace();
        }


        Calendar cal = Calendar.getInstance();
        cal.setTime(d1);

        return cal;
    }

    public boolean save(Context context) {
        boolean success = false;
        Log.d(LOG_TAG, "save");
        // name is rebuilt before writing so the stored object carries the joined form that load
        // splits again; a null part becomes the text "null".
        this.name = this.firstName + " " + this.lastName;
        try {
            FileOutputStream fos = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            ObjectOutputStream os = new ObjectOutputStream(fos);
            os.writeObject(this);
            os.close();
            // Reached only after the file write completes. The response block is empty, so success
            // reflects only the local write.
            ApiClient.sharedClient(context).userUpdate(this, new ApiResponseBlock() {
                @Override
                public void run() {
                }
            });
            success = true;
        } catch (FileNotFoundException ex) {
            Log.e(LOG_TAG, "FileNotFoundException");
            ex.printStackTrace();
        } catch (IOException ex) {
            Log.e(LOG_TAG, "IOException");
            ex.printStackTrace();
        }

        return success;
    }

    public static UserObject setFirstAndLastNameFromName(UserObject userObject) {
        // Splits on single spaces: the first token becomes firstName, and the rest, rejoined with
        // spaces, becomes lastName. "A B C" gives "A" and "B C", and a one-word name leaves
        // lastName empty.
        String[] arr = userObject.getName().split(" ");

        userObject.firstName = arr[0];

        if (arr.length > 1) {
            StringBuffer result = new StringBuffer();
            for (int i = 1; i < arr.length; i++) {
                result.append(arr[i]).append(" ");
            }

            userObject.lastName = result.toString().trim();
        } else {
            userObject.lastName = "";
        }

        return userObject;
    }

    public static UserObject load(Context context) {
        try {
            // Before the first save there is no file, so FileNotFoundException is caught and load
            // returns null; the other caught failures also give null.
            FileInputStream fis = context.openFileInput(fileName);
            ObjectInputStream is = new ObjectInputStream(fis);
            UserObject userObject = (UserObject) is.readObject();
            is.close();

            // The names are derived again from name, which overwrites the first and last names
            // read from the file.
            return UserObject.setFirstAndLastNameFromName(userObject);
        } catch (FileNotFoundException ex) {
            Log.e(LOG_TAG, "FileNotFoundException");
            ex.printStackTrace();
        } catch (IOException ex) {
            Log.e(LOG_TAG, "IOException");
            ex.printStackTrace();
        } catch (ClassNotFoundException ex) {
            Log.e(LOG_TAG, "ClassNotFoundException");
            ex.printStackTrace();
        }

        return null;
    }
}
