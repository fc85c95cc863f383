package cz.zware.galrirex.utility;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Datumove pomucky kalendarovych tagu. Mesic je 1 az 12.
 */
public class DateFunction {

    /**
     * @return true, pokud takovy den existuje
     */
    public static boolean isDate(int month, int day, int year) {
        if (month < 1 || month > 12 || day < 1) {
            return false;
        }
        // GregorianCalendar months are 0-based, hence month - 1. The actual maximum follows leap
        // years: (2, 29, 2024) is true and (2, 29, 2023) is false.
        return day <= new GregorianCalendar(year, month - 1, 1).getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    /**
     * @return datum jako rok-mesic-den bez doplnovani nul, napr. 2024-5-3
     */
    public static String toDate(int month, int day, int year) {
        // Unpadded, so the result differs from yyyy-MM-dd for single-digit months and days. Links
        // must be compared in this form.
        return year + "-" + month + "-" + day;
    }
}
