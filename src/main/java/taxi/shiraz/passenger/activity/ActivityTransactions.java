/*
 * Shows the passenger's transaction list in a RecyclerView and reloads it from the server each
 * time the screen starts and on every swipe-to-refresh. loadTransactions runs the PassengerApi
 * call off the main thread through BackgroundTask, using the current passenger's token and server
 * id. In onPostExecute2 it parses the JSON into a Transaction array, builds a fresh
 * TransactionAdapter around it and shows or hides an empty-state view. A floating add button opens
 * the credit screen and finishes this one; it hides while a finger is down on the list and shows
 * again when it lifts.
 */
package taxi.shiraz.passenger.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;

import ir.randoapp.passenger.R;

import taxi.shiraz.passenger.CrashReporter;
import taxi.shiraz.passenger.G;
import taxi.shiraz.passenger.api.PassengerApi;
import taxi.shiraz.passenger.models.TblPassenger;
import taxi.shiraz.shared_module.BackgroundTask;
import taxi.shiraz.shared_module.api.Response;

public class ActivityTransactions extends BaseActivity {

    /**
     * Rows from the latest load; each load replaces the whole array rather than adding to it.
     */
    Transaction[] transactions;

    SwipeRefreshLayout refreshLayout;
    RecyclerView recyclerView;
    TransactionAdapter adapter;
    View emptyView;
    FloatingActionButton addButton;

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate (savedInstanceState);
        setContentView (R.layout.activity_transactions);

        recyclerView = (RecyclerView) findViewById (R.id.rv_transactions);
        LinearLayoutManager llm = new LinearLayoutManager (this);
        recyclerView.setLayoutManager (llm);

        emptyView = findViewById (R.id.layout_empty);

        refreshLayout = (SwipeRefreshLayout) findViewById (R.id.swipeToRefreshLayout);
        refreshLayout.setOnRefreshListener (new SwipeRefreshLayout.OnRefreshListener ( ) {
            @Override
            public void onRefresh () {
                loadTransactions ( );
            }
        });

        findViewById (R.id.btn_back).setOnClickListener (new View.OnClickListener ( ) {
            @Override
            public void onClick (View v) {
                onBackPressed ( );
            }
        });

        addButton = (FloatingActionButton) findViewById (R.id.fab_add_credit);
        addButton.setOnClickListener (new View.OnClickListener ( ) {
            @Override
            public void onClick (View v) {
                startActivity (new Intent (ActivityTransactions.this, ActivityCredit.class));
                // finish() takes this screen off the back stack, so going back from the credit
                // screen does not return here.
                finish ( );
            }
        });

        recyclerView.setOnTouchListener (new View.OnTouchListener ( ) {
            @Override
            public boolean onTouch (View v, MotionEvent event) {
                // Every action, the down event too, is passed on to the RecyclerView's own touch
                // handling.
                switch (event.getAction ( )) {
                    case MotionEvent.ACTION_DOWN:
                        // Hiding on down and showing on up keeps the button out of the way while
                        // the list is being dragged.
                        addButton.hide ( );
                        break;
                    case MotionEvent.ACTION_UP:
                        addButton.show ( );
                        break;

                }
                return false;

            }
        });
    }

    @Override
    protected void onStart () {
        super.onStart ( );
        // Loading in onStart rather than onCreate refreshes the list each time the screen comes
        // back into view, such as on return from another screen.
        loadTransactions ( );
    }

    @Override
    public boolean onOptionsItemSelected (MenuItem item) {
        switch (item.getItemId ( )) {
            case android.R.id.home:
                onBackPressed ( );
                return true;
            default:
                return super.onOptionsItemSelected (item);
        }
    }

    public void loadTransactions () {
        // The spinner is turned off only in onPostExecute2, so it stays visible until the request
        // returns.
        refreshLayout.setRefreshing (true);
        new BackgroundTask<Void, Void, Response> ( ) {

            @Override
            protected Response doInBackground2 (Void... params) {
                return PassengerApi.getTransactions (TblPassenger.current ( ).getToken ( ),
                                                     TblPassenger.current ( ).getServerId ( ));
            }

            @Override
            protected void onPostExecute2 (Response result) {
                super.onPostExecute2 (result);
                try {
                    // Stopped before anything that can throw, so a failure in the lines below does
                    // not leave the spinner running.
                    refreshLayout.setRefreshing (false);
                    transactions = Transaction.parseTransactions (result.getJson ( ));
                    // A new adapter is built on every load instead of updating the old one;
                    // parseTransactions returns an empty array rather than null, so an empty
                    // result gives an adapter with zero rows.
                    adapter = new TransactionAdapter (transactions, ActivityTransactions.this);
                    recyclerView.setAdapter (adapter);
                    // Example: an empty "transactions" array gives length 0, so the empty-state
                    // view is made visible.
                    if (transactions != null && transactions.length > 0) {
                        emptyView.setVisibility (View.INVISIBLE);
                    }
                    else {
                        emptyView.setVisibility (View.VISIBLE);
                    }
                }
                catch (Exception e) {
                    // A failure here is only logged, leaving the list and empty view as the
                    // earlier steps left them.
                    G.logDebug (e.getMessage ( ));
                }
            }
        }.setPostErrorHandler (CrashReporter.getInstance ( )).execute ( );
    }
}
