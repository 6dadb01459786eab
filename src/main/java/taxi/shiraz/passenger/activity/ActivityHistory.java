/*
 * Shows the current passenger's recent trips in a vertical list, fetched from the server each time
 * the screen starts and again on every pull-to-refresh. onStart and the refresh listener both call
 * loadHistory, which shows the refresh spinner and requests the trips off the main thread. On
 * reply it parses the JSON into the trips array, sets a fresh adapter and shows or hides the empty
 * placeholder. Each load replaces the previous array and adapter wholesale instead of merging into
 * them.
 */
package taxi.shiraz.passenger.activity;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;

import ir.randoapp.passenger.R;

import taxi.shiraz.passenger.CrashReporter;
import taxi.shiraz.passenger.G;
import taxi.shiraz.passenger.api.PassengerApi;
import taxi.shiraz.passenger.models.TblPassenger;
import taxi.shiraz.passenger.models.TblTrip;
import taxi.shiraz.shared_module.BackgroundTask;
import taxi.shiraz.shared_module.api.Response;

public class ActivityHistory extends BaseActivity
{

	/**
	 * Latest parsed trip array, replaced on every load; it may be null, which the empty-view check
	 * treats like an empty list.
	 */
	TblTrip[] trips;
	RecyclerView tripList;
	TblTrip.AdapterTblTrip adapter;
	SwipeRefreshLayout refreshLayout;
	View emptyView;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_history);

		// setup trips list
		tripList = (RecyclerView) findViewById(R.id.rv_services);
		LinearLayoutManager layoutManager = new LinearLayoutManager(this);
		tripList.setLayoutManager(layoutManager);

		emptyView = findViewById(R.id.layout_empty);

		// init swipe refresh layout
		refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeToRefreshLayout);
		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
		{
			@Override
			public void onRefresh()
			{
				loadHistory();
			}
		});

		// back button

		View backButton = findViewById(R.id.btn_back);
		backButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				onBackPressed();
			}
		});

	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// Reloading in onStart instead of onCreate means that coming back to this screen from
		// another activity also refreshes the list.
		loadHistory();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case android.R.id.home:
				onBackPressed();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	public void loadHistory()
	{
		// Turned on here for the first load and for manual refreshes alike, so the spinner also
		// shows during the initial fetch.
		refreshLayout.setRefreshing(true);
		new BackgroundTask<Void, Void, Response>()
		{
			@Override
			protected Response doInBackground2(Void... voids)
			{
				return PassengerApi.getRecentServices(TblPassenger.current());
			}

			@Override
			protected void onPostExecute2(Response response)
			{
				super.onPostExecute2(response);
				try
				{
					// Stopped before parsing so the spinner clears even when parsing or binding
					// throws and lands in the catch.
					refreshLayout.setRefreshing(false);
					trips = TblTrip.parseJson(response.getJson());
					adapter = new TblTrip.AdapterTblTrip(ActivityHistory.this, trips);
					tripList.setAdapter(adapter);

					// A null or zero-length array shows the placeholder; the adapter has already
					// been set with that array either way.
					if (trips != null && trips.length > 0)
						emptyView.setVisibility(View.INVISIBLE);
					else
						emptyView.setVisibility(View.VISIBLE);

				}
				catch (Exception ex)
				{
					// On failure the previously set adapter, if any, stays on screen and only a
					// debug log records the message.
					G.logDebug(ex.getMessage());
				}
			}
		}.setPostErrorHandler(CrashReporter.getInstance()).execute();
	}

}
