package belbelor.mobile.app.support;

import java.util.Date;

public class DateUtils {
    // How far date is past exp (the token's claim, Unix seconds), in milliseconds: above 0 once expired
    public static long getDateDiff(String exp, Date date) {
        // An exp of "100" against a date of 160000 ms gives 60000. Non-digits throw
        // NumberFormatException.
        return date.getTime() - Long.parseLong(exp) * 1000L;
    }
}
