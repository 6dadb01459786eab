/*
 * Feeds incomplete JSON to the transaction parser and to the support chat adapter. It expects
 * neither to throw, and each keeps only the entries it could read.
 */
package taxi.shiraz.passenger.activity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/** A malformed answer from the server leaves the transactions list and the support chat working. */
@RunWith(RobolectricTestRunner.class)
public class MalformedAnswersTest {

    @Test
    public void aBadTransactionKeepsTheRowsReadBeforeIt() throws Exception {
        // The second row has only a title, with no date or amount. The result holds the first row
        // alone, with its signed amount of -9000.
        Transaction[] rows = Transaction.parseTransactions(new JSONObject("{\"data\":{\"transactions\":["
                + "{\"title\":\"سفر\",\"date\":1700000000,\"amount\":-9000},{\"title\":\"شارژ\"}]}}"));
        assertEquals(1, rows.length);
        assertEquals(-9000, rows[0].amount);
    }

    @Test
    public void aMalformedHistoryStillTakesTheSentMessage() throws Exception {
        // get() returns the activity without running its lifecycle, so only the inner classes are
        // exercised here.
        ActivitySupport support = Robolectric.buildActivity(ActivitySupport.class).get();
        ActivitySupport.MessageAdapter adapter = support.new MessageAdapter(new JSONObject("{\"data\":{\"messages\":[{\"text\":\"سلام\"}]}}"));
        adapter.messages.add(support.new Message("سلام", System.currentTimeMillis(), false));
        // The history entry lacks fields, and the count is 1 after one add, so the malformed entry
        // was left out rather than listed.
        assertEquals(1, adapter.getItemCount());
    }
}
