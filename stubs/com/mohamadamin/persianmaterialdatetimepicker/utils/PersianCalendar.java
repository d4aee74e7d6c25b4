/*
 * Stand-in for persianmaterialdatetimepicker's PersianCalendar (library not served): only the
 * members this app calls. A GregorianCalendar that also gives its date in the Persian (Jalali)
 * calendar, by the arithmetic 33-year-cycle conversion. The Persian month is zero-based
 * (0 = Farvardin), like Calendar.MONTH.
 */
package com.mohamadamin.persianmaterialdatetimepicker.utils;

import java.util.GregorianCalendar;

public class PersianCalendar extends GregorianCalendar {

    private static final int[] DAYS_BEFORE_MONTH = {0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334};

    public PersianCalendar() {
        super();
    }

    public int getPersianYear() {
        return toPersian()[0];
    }

    /** 0..11 */
    public int getPersianMonth() {
        return toPersian()[1];
    }

    /** 1..31 */
    public int getPersianDay() {
        return toPersian()[2];
    }

    /** {year, month 0..11, day 1..31} of this calendar's Gregorian date. */
    private int[] toPersian() {
        int gy = get(YEAR);
        int gm = get(MONTH) + 1;
        int gd = get(DAY_OF_MONTH);
        // days counted from a fixed origin, Gregorian leap days included (March-first years)
        int gy2 = gm > 2 ? gy + 1 : gy;
        long days = 355666L + 365L * gy + (gy2 + 3) / 4 - (gy2 + 99) / 100 + (gy2 + 399) / 400
                + gd + DAYS_BEFORE_MONTH[gm - 1];
        // 33-year cycles of 12053 days, then 4-year groups of 1461 days
        long jy = -1595 + 33 * (days / 12053);
        days %= 12053;
        jy += 4 * (days / 1461);
        days %= 1461;
        if (days > 365) {
            jy += (days - 1) / 365;
            days = (days - 1) % 365;
        }
        int jm;
        int jd;
        if (days < 186) {
            // first six months have 31 days
            jm = (int) (days / 31);
            jd = (int) (days % 31) + 1;
        } else {
            // the others 30 (Esfand 29 or 30)
            jm = 6 + (int) ((days - 186) / 30);
            jd = (int) ((days - 186) % 30) + 1;
        }
        return new int[]{(int) jy, jm, jd};
    }
}
