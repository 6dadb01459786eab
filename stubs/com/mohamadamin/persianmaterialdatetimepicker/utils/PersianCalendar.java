/*
 * Stand-in for PersianCalendar of persianmaterialdatetimepicker (not served): a GregorianCalendar
 * that also reads and sets its date in the Jalali (Solar Hijri) calendar, with the arithmetic
 * conversion of the 33-year cycle. Months are 0-based, as in Calendar.
 */
package com.mohamadamin.persianmaterialdatetimepicker.utils;

import java.util.GregorianCalendar;

public class PersianCalendar extends GregorianCalendar {
    private static final String[] MONTH_NAMES = {"فروردین", "اردیبهشت", "خرداد", "تیر", "مرداد", "شهریور",
            "مهر", "آبان", "آذر", "دی", "بهمن", "اسفند"};
    /** Indexed by Calendar.DAY_OF_WEEK - 1, from Sunday. */
    private static final String[] WEEK_DAY_NAMES = {"یکشنبه", "دوشنبه", "سه شنبه", "چهارشنبه", "پنجشنبه", "جمعه", "شنبه"};
    private static final int[] GREGORIAN_DAYS_BEFORE_MONTH = {0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334};

    public PersianCalendar() {
        super();
    }

    public PersianCalendar(long millis) {
        super();
        setTimeInMillis(millis);
    }

    /** {year, month 1..12, day} in the Jalali calendar for a Gregorian date (month 1..12). */
    static int[] toJalali(int gy, int gm, int gd) {
        int gy2 = gm > 2 ? gy + 1 : gy;
        long days = 355666 + 365L * gy + (gy2 + 3) / 4 - (gy2 + 99) / 100 + (gy2 + 399) / 400 + gd
                + GREGORIAN_DAYS_BEFORE_MONTH[gm - 1];
        long jy = -1595 + 33 * (days / 12053);
        days %= 12053;
        jy += 4 * (days / 1461);
        days %= 1461;
        if (days > 365) {
            jy += (days - 1) / 365;
            days = (days - 1) % 365;
        }
        int jm, jd;
        if (days < 186) {
            jm = 1 + (int) (days / 31);
            jd = 1 + (int) (days % 31);
        } else {
            jm = 7 + (int) ((days - 186) / 30);
            jd = 1 + (int) ((days - 186) % 30);
        }
        return new int[]{(int) jy, jm, jd};
    }

    /** {year, month 1..12, day} in the Gregorian calendar for a Jalali date (month 1..12). */
    static int[] toGregorian(int jy, int jm, int jd) {
        jy += 1595;
        long days = -355668 + 365L * jy + (jy / 33) * 8 + ((jy % 33) + 3) / 4 + jd
                + (jm < 7 ? (jm - 1) * 31 : (jm - 7) * 30 + 186);
        long gy = 400 * (days / 146097);
        days %= 146097;
        if (days > 36524) {
            days--;
            gy += 100 * (days / 36524);
            days %= 36524;
            if (days >= 365) days++;
        }
        gy += 4 * (days / 1461);
        days %= 1461;
        if (days > 365) {
            gy += (days - 1) / 365;
            days = (days - 1) % 365;
        }
        int gd = (int) days + 1;
        boolean leap = (gy % 4 == 0 && gy % 100 != 0) || gy % 400 == 0;
        int[] monthDays = {31, leap ? 29 : 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
        int gm = 0;
        while (gm < 12 && gd > monthDays[gm]) {
            gd -= monthDays[gm];
            gm++;
        }
        return new int[]{(int) gy, gm + 1, gd};
    }

    private int[] jalali() {
        return toJalali(get(YEAR), get(MONTH) + 1, get(DAY_OF_MONTH));
    }

    public int getPersianYear() {
        return jalali()[0];
    }

    /** 0-based: 0 is Farvardin. */
    public int getPersianMonth() {
        return jalali()[1] - 1;
    }

    public int getPersianDay() {
        return jalali()[2];
    }

    public String getPersianMonthName() {
        return MONTH_NAMES[getPersianMonth()];
    }

    public String getPersianWeekDayName() {
        return WEEK_DAY_NAMES[get(DAY_OF_WEEK) - 1];
    }

    /** "yyyy/MM/dd", e.g. "1396/01/01". */
    public String getPersianShortDate() {
        int[] j = jalali();
        return String.format(java.util.Locale.US, "%04d/%02d/%02d", j[0], j[1], j[2]);
    }

    /** Sets the date, keeping the time of day; month is 0-based. */
    public void setPersianDate(int year, int month, int day) {
        int[] g = toGregorian(year, month + 1, day);
        set(g[0], g[1] - 1, g[2]);
    }

    /** Reads "yyyy/MM/dd" (a 1-based month); a text of another form throws. */
    public void parse(String date) {
        String[] parts = date.trim().split("/");
        if (parts.length != 3) {
            throw new IllegalArgumentException("not a yyyy/MM/dd date: " + date);
        }
        setPersianDate(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]) - 1, Integer.parseInt(parts[2]));
    }
}
