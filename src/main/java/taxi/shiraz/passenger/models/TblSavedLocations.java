/*
 * Stores named map locations (title, address, coordinates) as Sugar ORM rows, each flagged as a
 * favorite, a recent place, or neither, and shows them in a RecyclerView list. Favorites come in
 * from a server JSON reply, while recents are added by saveIfNotExists only when no stored row
 * lies within a given radius, measured by the great-circle distance method. The nested adapter
 * keeps a live list of these records and a host activity. Tapping a card either moves the home map
 * or returns the coordinates to the calling screen. Its overflow menu deletes the row, after a
 * confirm dialog, or installs a launcher shortcut.
 */
package taxi.shiraz.passenger.models;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.CardView;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.orm.SugarRecord;
import com.google.android.gms.maps.model.LatLng;

import ir.randoapp.passenger.R;

import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import taxi.shiraz.passenger.G;
import taxi.shiraz.passenger.activity.ActivityAuthentication;
import taxi.shiraz.passenger.activity.ActivityHome;
import taxi.shiraz.passenger.activity.BaseActivity;

public class TblSavedLocations extends SugarRecord {
    /**
     * The two flags are separate columns, so one row can be a favorite, a recent place, both, or
     * neither.
     */
    boolean isFavorite, isRecent;
    String title, address;
    double lat, lng;

    public TblSavedLocations() {
    }

    /**
     * Both flags start false, so callers mark the row with the chaining setters before save, as
     * the JSON import and saveIfNotExists do.
     */
    public TblSavedLocations(String title, String address, double lat, double lng) {
        this.title = title;
        this.address = address;
        this.lat = lat;
        this.lng = lng;
        this.isFavorite = false;
        this.isRecent = false;
    }

    /**
     * Rows are appended as new records and nothing is removed first, so importing the same reply
     * twice stores each favorite twice; the passenger argument is not read.
     */
    public static void saveAllLocationsViaJsonArray(JSONObject jsonObject, TblPassenger passenger) {
        try {
            JSONArray locations = jsonObject.getJSONArray("data");
            for (int i = 0; i < locations.length(); i++) {
                JSONObject entry = locations.getJSONObject(i);
                // The coordinate string is expected as "lat,lng", so "29.61,52.53" yields lat
                // 29.61 and lng 52.53; a missing comma or a non-numeric part throws and ends the
                // import.
                String [] latLng = entry.getString("coordinate").split(",");
                new TblSavedLocations(entry.getString("title"),entry.getString("geo_address"),Double.parseDouble(latLng[0]),Double.parseDouble(latLng[1])).setFavorite(true).save();
            }
        } catch (Exception e) {
            // An exception stops the loop at the bad entry, but entries before it have already
            // been saved and stay in the table.
            e.printStackTrace();
            G.logDebug("Invalid json array:");
            G.logDebug(jsonObject.toString());
        }
    }

    public static List<TblSavedLocations> getFavorites() {
        // Sugar ORM maps the field isFavorite to the column is_favorite and stores true as 1,
        // which is why the raw where clause tests for 1.
        return find(TblSavedLocations.class, "is_favorite = 1", null);
    }

    public static List<TblSavedLocations> getRecents() {
        return find(TblSavedLocations.class, "is_recent = 1", null);
    }

    public double getLat() {
        return lat;
    }

    /**
     * Each setter returns this so that calls can be chained straight into save(), as in the JSON
     * import.
     */
    public TblSavedLocations setLat(double lat) {
        this.lat = lat;
        return this;
    }

    public double getLng() {
        return lng;
    }

    public TblSavedLocations setLng(double lng) {
        this.lng = lng;
        return this;
    }

    public boolean isFavorite() {
        return isFavorite;
    }

    public TblSavedLocations setFavorite(boolean favorite) {
        isFavorite = favorite;
        return this;
    }

    public boolean isRecent() {
        return isRecent;
    }

    public TblSavedLocations setRecent(boolean recent) {
        isRecent = recent;
        return this;
    }

    public String getTitle() {
        return title;
    }

    public TblSavedLocations setTitle(String title) {
        this.title = title;
        return this;
    }

    public String getAddress() {
        return address;
    }

    public TblSavedLocations setAddress(String address) {
        this.address = address;
        return this;
    }

    // Saves this location as recent unless a stored location lies closer than the given distance (meters)
    public void saveIfNotExists(double distance){
        // The scan covers every stored row, favorites included, so a point near any saved favorite
        // is never added as a recent place.
        Iterator entry = SugarRecord.findAll(TblSavedLocations.class);
        while (entry.hasNext()){
            TblSavedLocations location = (TblSavedLocations) entry.next();
            // The test is strictly less than, so a row exactly at the threshold distance does not
            // block the save; with an empty table the loop ends at once and the row is saved.
            if(distance(this.lat,this.lng,location.lat,location.lng)<distance)
                return ;
        }
        // The row is saved only after the whole scan finds nothing closer, and it is saved with
        // isRecent set to true.
        setRecent(true).save();
    }


    /**
     * Uses the haversine formula on a sphere; the arguments are degrees and the result is meters,
     * as saveIfNotExists expects.
     */
    public double distance(double lat1, double lng1, double lat2, double lng2) {

        final double R = 3958.75; // miles (or 6371.0 kilometers)

        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);

        double sindLat = Math.sin(dLat / 2);
        double sindLng = Math.sin(dLng / 2);

        // a is the squared half-chord between the two points; the cosine factors shrink longitude
        // gaps toward the poles.
        double a = Math.pow(sindLat, 2) + Math.pow(sindLng, 2)
                * Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2));

        // atan2 of sqrt(a) and sqrt(1 - a) gives the central angle in radians and stays stable
        // when the points are almost identical.
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));

        // The miles radius times 1609.34 meters per mile gives about 6,370,975 m, so a latitude
        // change of 0.001 degrees (1.745e-5 rad) comes out near 111 m.
        return R*c*1609.34; // in meters
    }

    /**
     * The adapter shares its list with the caller, and deleteItem mutates it in place, so the
     * caller sees removals too; the sorted flag is not used.
     */
    public static class AdapterTblSavedLocation extends RecyclerView.Adapter<AdapterTblSavedLocation.SavedLocationViewHolder> {

        List<TblSavedLocations> locations;
        BaseActivity parentActivity;

        public AdapterTblSavedLocation(BaseActivity activity, List<TblSavedLocations> locations, boolean sorted) {
            this.locations = locations;
            this.parentActivity = activity;
        }

        @Override
        public SavedLocationViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_saved_location, viewGroup, false);
            SavedLocationViewHolder viewHolder = new SavedLocationViewHolder(v);
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(SavedLocationViewHolder holder, int position) {
            holder.bind(locations.get(position), this);
        }

        @Override
        public int getItemCount() {
            return locations.size();
        }

        /**
         * The position is fixed when the dialog opens, and nothing happens until the user
         * confirms.
         */
        public void deleteItem(final int position) {
            final SweetAlertDialog dialog = new SweetAlertDialog(parentActivity, SweetAlertDialog.WARNING_TYPE);
            dialog.setTitleText("حذف مکان")
                    .setContentText("آیا از حذف مکان انتخاب شده اطمینان دارید؟")
                    .setConfirmText("بله")
                    .setCancelText("خیر")
                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            // The database row is deleted before the list entry is dropped, since
                            // the record is looked up through the list by position.
                            locations.get(position).delete();
                            locations.remove(position);
                            // notifyItemRemoved, not a full refresh, lets the RecyclerView animate
                            // only the removed card and shift the rows below it.
                            notifyItemRemoved(position);
                            dialog.dismiss();
                        }
                    });
            dialog.show();
        }

        @Override
        public void onAttachedToRecyclerView(RecyclerView recyclerView) {
            super.onAttachedToRecyclerView(recyclerView);
        }

        public static class SavedLocationViewHolder extends RecyclerView.ViewHolder {
            CardView cv;
            TextView txtName, txtAddress;
            ImageView imgShowOverflowMenu;

            SavedLocationViewHolder(View itemView) {
                super(itemView);
                cv = (CardView) itemView.findViewById(R.id.cardview_service);
                txtName = (TextView) itemView.findViewById(R.id.txt_listItem_name);
                txtAddress = (TextView) itemView.findViewById(R.id.txt_listItem_address);
                imgShowOverflowMenu = (ImageView) itemView.findViewById(R.id.img_show_overflow_menu);
            }

            /**
             * Listeners are set again on each bind because holders are recycled, and old listeners
             * would point at another row's data.
             */
            private void bind(TblSavedLocations location, final AdapterTblSavedLocation adapter) {
                txtName.setText(location.getTitle());
                txtAddress.setText(location.getAddress());
                imgShowOverflowMenu.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showPopup(imgShowOverflowMenu, adapter);
                    }
                });
                // The coordinates are captured at bind time, so a card click uses the location
                // shown on that card even if the list changes later.
                final LatLng latLng = new LatLng(location.getLat(), location.getLng());
                cv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Home's own list moves its map there and hides the list.
                        if (adapter.parentActivity instanceof ActivityHome) {
                            ((ActivityHome) adapter.parentActivity).mapController.moveCamera(latLng, true);
                            ((ActivityHome) adapter.parentActivity).toggleShowLocations(view);
                            return;
                        }
                        // Any other host gets the coordinates back under the extra "latlng" with
                        // result code RESULT_CANCELED and is closed.
                        adapter.parentActivity.setResult(Activity.RESULT_CANCELED, new Intent().putExtra("latlng", latLng));
                        adapter.parentActivity.finish();
                    }
                });
            }

            /**
             * The menu reads the row position at click time through getAdapterPosition, so it
             * follows the item if earlier rows were removed.
             */
            private void showPopup(View view, final AdapterTblSavedLocation adapter) {
                PopupMenu popupMenu = new PopupMenu(adapter.parentActivity, view);
                MenuInflater inflater = popupMenu.getMenuInflater();
                inflater.inflate(R.menu.menu_item_saved_location, popupMenu.getMenu());
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.menu_option_delete:
                                adapter.deleteItem(getAdapterPosition());
                                return true;
                            case R.id.menu_option_create_shortcut:
                                TblSavedLocations locations = adapter.locations.get(getAdapterPosition());
                                // The shortcut opens ActivityAuthentication with ACTION_MAIN and a
                                // geo URI built from the row, such as geo:29.61,52.53.
                                Intent shortcutIntent = new Intent(adapter.parentActivity, ActivityAuthentication.class)
                                        .setData(Uri.parse("geo:" + locations.getLat() + "," + locations.getLng()));
                                shortcutIntent.setAction(Intent.ACTION_MAIN);
                                // The INSTALL_SHORTCUT broadcast asks the launcher to add the
                                // icon; the label is a fixed prefix followed by the location
                                // title.
                                Intent addIntent = new Intent()
                                        .setAction("com.android.launcher.action.INSTALL_SHORTCUT")
                                        .putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent)
                                        .putExtra(Intent.EXTRA_SHORTCUT_NAME, "بریم "+locations.title)
                                        .putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(adapter.parentActivity, R.drawable.ic_trip_shortcut));
                                adapter.parentActivity.getApplicationContext().sendBroadcast(addIntent);
                                G.instance.sharedModule.showSnackbar(cv, "میانبر ایجاد شد");
                                return true;
                            default:
                        }
                        return false;
                    }
                });
                popupMenu.show();
            }
        }
    }
}
