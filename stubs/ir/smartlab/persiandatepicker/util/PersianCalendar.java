/*
 * Stand-in for the calendar of the smartlab Persian date picker (not served): the same Jalali
 * calendar as the material date-time picker's.
 */
package ir.smartlab.persiandatepicker.util;

public class PersianCalendar extends com.mohamadamin.persianmaterialdatetimepicker.utils.PersianCalendar {
    public PersianCalendar() {
        super();
    }

    public PersianCalendar(long millis) {
        super(millis);
    }
}
