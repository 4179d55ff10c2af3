/*
 * Computes age in whole years from a birth date, given either as a Date or as a "MM/dd/yyyy"
 * string. The result is measured against the current system date in the default time zone.
 */
package com.eltenix.core.utils.facebook;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class AgeCalculator {

    public AgeCalculator() {
    }

    /**
     * Age calculation from date
     */
    public int getAge(Date d) {
        Calendar dob = Calendar.getInstance();
        Calendar today = Calendar.getInstance();
        dob.setTime(d);

        int thisYear = today.get(Calendar.YEAR);
        int birthYear = dob.get(Calendar.YEAR);
        int age = thisYear - birthYear;

        int thisMonth = today.get(Calendar.MONTH);
        int birthMonth = dob.get(Calendar.MONTH);

        // Takes off one year when this year's birthday has not come yet. For example, born
        // 10/05/2000 with today 03/05/2020 gives 20 - 1 = 19, while a birthday falling on today
        // counts in full.
        if (thisMonth < birthMonth || (thisMonth == birthMonth
                && today.get(Calendar.DAY_OF_MONTH) < dob.get(Calendar.DAY_OF_MONTH))) {
            age = age - 1;
        }

        return age;
    }

    /**
     * Age calculation from RAW date string (MM/dd/yyyy)
     */
    public int getAgeFromString(String dateString) {
        SimpleDateFormat dateStringFormat = new SimpleDateFormat(
                "MM/dd/yyyy", Locale.US);
        Date d = null;

        try {
            // Strips backslashes, so escaped input such as 01\/02\/1990 parses as 01/02/1990.
            dateString = dateString.replace("\\", "");
            d = dateStringFormat.parse(dateString);

            return this.getAge(d);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Reached for null or unparseable input, since both throw inside the try.
        return 0;
    }
}
