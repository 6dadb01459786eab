/*
 * Holds one account transaction read from the server and preformats its date for display. The
 * constructor turns a Unix-seconds timestamp into a Persian-calendar string with weekday, day,
 * month name, year and 24-hour time, converted to Persian digits by G.toPersianDigits.
 * parseTransactions builds the array the adapter shows.
 */
package taxi.shiraz.passenger.activity;

import com.mohamadamin.persianmaterialdatetimepicker.utils.PersianCalendar;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import taxi.shiraz.passenger.G;

class Transaction {

    String title;
    long   date;
    int    amount;
    String dateText;

    public Transaction (String title, long date, int amount) {
        this.title = title;
        this.date = date;
        this.amount = amount;
        // date is in seconds; multiplying by 1000 gives the milliseconds the calendar expects.
        PersianCalendar pDate = new PersianCalendar (date * 1000);
        // Hours and minutes are padded by %02d, so 9 and 5 print as 09:05.
        dateText = G.toPersianDigits (String.format (Locale.getDefault ( ), "%s %d %s %d، %02d:%02d", pDate.getPersianWeekDayName ( ),
                pDate.getPersianDay ( ), pDate.getPersianMonthName ( ), pDate.getPersianYear ( ), pDate.get (Calendar.HOUR_OF_DAY), pDate.get (Calendar.MINUTE)));
    }

    /**
     * Never returns null. A missing "data" or "transactions" key gives an empty array. A bad
     * element stops the loop, and the rows read before it are returned.
     */
    public static Transaction[] parseTransactions (JSONObject json) {
        Transaction[] transactions = new Transaction[0];
        try {
            JSONArray data = json.getJSONObject ("data").getJSONArray ("transactions");
            transactions = new Transaction[data.length ( )];
            for (int i = 0; i < data.length ( ); i++) {
                JSONObject jsonTransaction = data.getJSONObject (i);
                String     title           = jsonTransaction.getString ("title");
                long       date            = jsonTransaction.getLong ("date");
                int        amount          = jsonTransaction.getInt ("amount");
                Transaction transaction = new Transaction (title, date, amount);
                transactions[i] = transaction;
            }
        }
        catch (JSONException e) {
            // Rows are filled in index order, so the first null slot marks where parsing stopped;
            // a bad third element of five leaves two filled slots and a copy of length 2.
            int read = 0;
            while (read < transactions.length && transactions[read] != null) read++;
            transactions = Arrays.copyOf (transactions, read);
        }
        return transactions;
    }
}
