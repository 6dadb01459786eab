/*
 * Full-screen place search that first lists saved favorites and recents, then replaces them with
 * geocoder results as the user types, and hands the chosen point to OnLocationPickedListener. Each
 * edit restarts a 500 ms timer. When it fires, searchRunnable appends the current city and
 * province to the query, geocodes it on a background task through geocodeAddress, turns each
 * Address into an untitled TblSavedLocations and gives the list to PredictionAdapter. The adapter
 * keeps the saved list apart from the shown list so that clearing the query brings the saved
 * entries back, and a row click reports its coordinates and closes the dialog.
 */
package taxi.shiraz.passenger.dialogs;

import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.model.LatLng;
import com.pnikosis.materialishprogress.ProgressWheel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import ir.randoapp.passenger.R;

import taxi.shiraz.passenger.CrashReporter;
import taxi.shiraz.passenger.activity.ActivitySavedLocations;
import taxi.shiraz.passenger.map.CurrentLocationProvider;
import taxi.shiraz.passenger.models.TblSavedLocations;
import taxi.shiraz.passenger.util.LocationHelper;
import taxi.shiraz.shared_module.BackgroundTask;

public class LocationSearchDialog extends DialogFragment {

    public interface OnLocationPickedListener {
        public void onLocationPicked(LatLng latLng);
    }

    RecyclerView resultsView;
    ProgressWheel progressWheel;
    EditText searchEdit;
    PredictionAdapter adapter;
    Handler handler;
    Runnable searchRunnable;
    GoogleApiClient apiClient;
    /**
     * Set only by newInstance, like showFavorites and apiClient; none of the three is put in the
     * fragment arguments.
     */
    OnLocationPickedListener listener;
    /**
     * When false, the link to the saved-locations screen is hidden instead of wired.
     */
    boolean showFavorites;

    /**
     * A dialog the system recreates has no listener, and its rows then only close it.
     */
    public static LocationSearchDialog newInstance(GoogleApiClient apiClient, OnLocationPickedListener listener, boolean showFavorites) {
        LocationSearchDialog dialog = new LocationSearchDialog();
        dialog.listener = listener;
        dialog.showFavorites = showFavorites;
        dialog.apiClient = apiClient;
        return dialog;
    }

    public LocationSearchDialog() {
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        View view = inflater.inflate(R.layout.dialog_search_autocomplete, container, false);
        searchEdit = (EditText)view.findViewById(R.id.txtSearchForPredictions);

        view.findViewById(R.id.arrow_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        if(showFavorites) {
            view.findViewById(R.id.fav_items_tv).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Started from the host activity with request code 201, so the result goes to
                    // that activity's onActivityResult, not to this fragment, which is dismissed
                    // right after.
                    Intent intent = new Intent(getActivity(), ActivitySavedLocations.class);
                    getActivity().startActivityForResult(intent, 201);
                    dismiss();
                }
            });
        }else {
            view.findViewById(R.id.fav_items_tv).setVisibility(View.GONE);
        }
        progressWheel = (ProgressWheel)view.findViewById(R.id.progressWheel);
        // The wheel spins only while a geocoding task runs; searchRunnable starts it and
        // onPostExecute2 stops it.
        progressWheel.stopSpinning();

        resultsView = (RecyclerView)view.findViewById(R.id.address_histroy_rv);
        // Favorites come first, then recents; this combined list becomes the adapter's saved list,
        // which an empty query restores.
        List<TblSavedLocations> recents = TblSavedLocations.getFavorites();
        recents.addAll(TblSavedLocations.getRecents());
        // a dialog the system recreates, or a caller without a client, uses the app's shared one
        if (apiClient == null) apiClient = LocationHelper.getApiClient(getContext());
        adapter = new PredictionAdapter(recents, apiClient, this);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        resultsView.setLayoutManager(layoutManager);
        resultsView.setItemAnimator(new DefaultItemAnimator());
        resultsView.setAdapter(adapter);

        handler = new Handler();
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Removing the pending run before posting a new one debounces typing, so only an
                // edit followed by 500 ms without another edit starts a search. For example, three
                // letters typed 200 ms apart trigger one search, 500 ms after the last letter.
                handler.removeCallbacks(searchRunnable);
                handler.postDelayed(searchRunnable, 500);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Assigned after the watcher is added, which works because the watcher reads this field
        // each time the text changes, not when it is registered.
        searchRunnable = new Runnable() {
            @Override
            public void run() {
                final Activity activity = getActivity();
                // The timer may fire after the dialog has left its activity; the run is then
                // skipped.
                if (activity == null) {
                    return;
                }

                final CurrentLocationProvider locationProvider = CurrentLocationProvider.getInstance();

                final String query = searchEdit.getText().toString();

                // A blank or whitespace-only query shows the saved list again, with no search
                // results ahead of it.
                if (query.trim().length() == 0) {
                    adapter.updateItems(new ArrayList<TblSavedLocations>(), true);
                    return;
                }

                // For example, "Azadi" in city C of province P becomes "Azadi C P". onPostExecute2
                // rebuilds the same string to tell whether the results are still current.
                final String searchText = String.format("%s %s %s", query, locationProvider.getCityName(), locationProvider.getProvinceName());
                progressWheel.spin();

                new BackgroundTask<Void, Void, List<TblSavedLocations>>() {
                    @Override
                    protected List<TblSavedLocations> doInBackground2(Void... params) {
                        // geocodeAddress returns an empty list unless the client is connected, so
                        // this background thread waits here until the connection attempt ends.
                        if (apiClient != null && !apiClient.isConnected()) {
                            apiClient.blockingConnect();
                        }
                        CurrentLocationProvider locationProvider = CurrentLocationProvider.getInstance();
                        // geocodeAddress never returns null, so the loop below needs no check.
                        List<Address> addresses = geocodeAddress(activity, apiClient, searchText);

                        List<TblSavedLocations> locations = new ArrayList<TblSavedLocations>();


                        for (int i = 0; i < addresses.size(); i++) {
                            Address address = addresses.get(i);

                            List<String> lines = new ArrayList<String>();
                            // getMaxAddressLineIndex is the last valid index, hence the inclusive
                            // bound. Lines equal to the current city, province or country name are
                            // left out of the row text, whether in the local form, the English
                            // form, or the province name with its prefix or suffix.
                            for (int j = 0; j <= address.getMaxAddressLineIndex(); j++) {
                                String addressLine = address.getAddressLine(j);

                                //Filter out some extra values from geocoded component

                                if (addressLine.equals(locationProvider.getCityName()) || addressLine.equals(locationProvider.getProvinceName()) ||
                                        addressLine.equals(String.format("استان %s", locationProvider.getProvinceName())) ||
                                        addressLine.equals(locationProvider.getCountryName()) || addressLine.equals(locationProvider.getCityNameEn()) ||
                                        addressLine.equals(locationProvider.getProvinceNameEn()) ||
                                        addressLine.equals(locationProvider.getProvinceNameEn() + " Province") ||
                                        addressLine.equals(locationProvider.getCountryNameEn())) {

                                } else {
                                    lines.add(address.getAddressLine(j));
                                }
                            }

                            StringBuilder addressText = new StringBuilder();
                            if (lines.size() > 0) {
                                for (String line : lines) {
                                    addressText.append(line);
                                    addressText.append("، ");
                                }

                                // Cuts the trailing two-character separator: lines "A" and "B"
                                // build "A، B، " and end as "A، B". When every line was filtered
                                // out, the text stays empty.
                                addressText = new StringBuilder(addressText.substring(0, addressText.length() - 2));
                            }

                            // Search results get an empty title and carry only the joined address
                            // text and the coordinates.
                            TblSavedLocations location = new TblSavedLocations("", addressText.toString(),
                                    address.getLatitude(), address.getLongitude());
                            locations.add(location);

                        }
                        return locations;
                    }

                    @Override
                    protected void onPostExecute2(List<TblSavedLocations> locations) {
                        super.onPostExecute2(locations);
                        progressWheel.stopSpinning();
                        String currentQuery = searchEdit.getText().toString();
                        currentQuery = String.format("%s %s %s", currentQuery, locationProvider.getCityName(), locationProvider.getProvinceName());
                        // If the user typed again while this task ran, the rebuilt string differs
                        // and these results are dropped, leaving the list to the newer search. The
                        // wheel has already stopped either way.
                        if (!currentQuery.equals(searchText)) {
                            return;
                        }
                        // false shows only the results, which hides the saved entries until the
                        // query is cleared.
                        adapter.updateItems(locations, false);
                    }
                }.setPostErrorHandler(CrashReporter.getInstance()).execute();
            }
        };


        return view;
    }

    @Override
    public void onResume() {

        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        getDialog().getWindow().setAttributes(params);

        super.onResume();
    }

    /**
     * Asks the platform Geocoder, with a Persian locale, for up to ten matches to the text. An
     * unconnected client, an IOException or a null answer all yield an empty list, so callers
     * always get a non-null list.
     */
    public List<Address> geocodeAddress(Activity activity, GoogleApiClient apiClient, CharSequence constraint) {
        List<Address> addresses = null;

        // Geocoder is queried only when this check passes. The background task first calls
        // apiClient.blockingConnect() when it does not.
        if (apiClient.isConnected()) {
            try {
                addresses =
                        new Geocoder(activity, new Locale("fa"))
                                .getFromLocationName(String.valueOf(constraint), 10);
            } catch (IOException e) {
                e.printStackTrace();
            }

        }

        if (addresses == null) {
            addresses = new ArrayList<Address>();
        }
        return addresses;
    }

    /**
     * items holds the saved entries given at construction; filtered is what the rows show. Both
     * start as the same list, and updateItems always replaces filtered with a fresh copy, so
     * searches never alter items.
     */
    private static class PredictionAdapter extends RecyclerView.Adapter {
        List<TblSavedLocations> items;
        List<TblSavedLocations> filtered;
        GoogleApiClient apiClient;
        LocationSearchDialog host;

        /**
         * With appendOldItems true, the new entries come first and the saved entries follow, so an
         * empty list with true shows just the saved entries.
         */
        public void updateItems(List<TblSavedLocations> locations, boolean appendOldItems) {
            filtered = new LinkedList<TblSavedLocations>(locations);
            if (appendOldItems) {
                filtered.addAll(items);
            }
            notifyDataSetChanged();
        }

        public PredictionAdapter(List<TblSavedLocations> items, GoogleApiClient apiClient,
                                 LocationSearchDialog host) {
            this.items = items;
            this.filtered = items;
            this.apiClient = apiClient;
            this.host = host;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return inflateHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindHolder((LocationViewHolder) holder, position);
        }

        public LocationViewHolder inflateHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_location_serach, parent, false);
            LocationViewHolder viewHolder = new LocationViewHolder(v);

            return viewHolder;
        }

        public void bindHolder(LocationViewHolder holder, final int position) {
            // position indexes filtered, the same list whose size getItemCount reports.
            final TblSavedLocations item = filtered.get(position);

            // Recent is tested first, so an entry marked both recent and favorite shows the recent
            // icon; an entry that is neither gets the plain pin.
            if (item.isRecent()) {
                holder.iconView.setImageResource(R.drawable.ic_location_24dp);
            } else if (item.isFavorite()) {
                holder.iconView.setImageResource(R.drawable.ic_favorite_location_magento_24dp);
            } else {
                holder.iconView.setImageResource(R.drawable.ic_location_on_black_24dp);
            }

            holder.addressText.setText(item.getAddress());

            holder.rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    final LatLng latLng = new LatLng(item.getLat(), item.getLng());
                    // The dialog closes even when there is no listener to receive the point.
                    if (host.listener != null) host.listener.onLocationPicked(latLng);
                    host.dismiss();
                }
            });
        }


        @Override
        public int getItemCount() {
            // A null filtered list counts as zero rows.
            return filtered == null ? 0 : filtered.size();
        }

        public class LocationViewHolder extends RecyclerView.ViewHolder {

            public TextView addressText;
            ImageView iconView;
            public View rowView;

            public LocationViewHolder(View itemView) {
                super(itemView);
                addressText = (TextView) itemView.findViewById(R.id.txtAddress1);
                iconView = (ImageView)itemView.findViewById(R.id.imgIcon);
                rowView = itemView;

            }
        }
    }
}
