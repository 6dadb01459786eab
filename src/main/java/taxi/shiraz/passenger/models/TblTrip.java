/*
 * Turns the server's trip-history JSON into an array of TblTrip records, working out a Persian
 * calendar date string and a car description for each trip. The nested adapter shows that array in
 * a RecyclerView, with the formatted price, a payment-type icon and a rate button for trips not
 * yet voted on. The rate button builds a TripInfo from the trip and the device's current location
 * and opens RatingDialog. parseJson only creates the records in memory and never saves them.
 */
package taxi.shiraz.passenger.models;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.orm.SugarRecord;
import com.google.android.gms.maps.model.LatLng;
import com.mohamadamin.persianmaterialdatetimepicker.utils.PersianCalendar;

import ir.randoapp.passenger.R;

import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import preferences.TripInfo;

import taxi.shiraz.passenger.G;
import taxi.shiraz.passenger.dialogs.RatingDialog;
import taxi.shiraz.passenger.map.CurrentLocationProvider;
import taxi.shiraz.shared_module.customview.LoadingButton;

public class TblTrip extends SugarRecord {
    String originAddress, destinationAddress, timeInPersian, carSpec,carModel,carColor;
    String sid, serviceCode;
    long startTime;
    int price, priceWithDiscount;
    boolean isCreditPayment, isVoted;

    public TblTrip() {
    }

    public TblTrip(String originAddress, String destinationAddress, long startTime, String timeInPersian, String carSpec,int price,int priceWithDiscount, boolean isCreditPayment, boolean isVoted,String sid,String serviceCode,String carModel,String carColor) {
        this.originAddress = originAddress;
        this.destinationAddress = destinationAddress;
        this.startTime = startTime;
        this.timeInPersian = timeInPersian;
        this.carSpec = carSpec;
        this.price = price;
        this.priceWithDiscount = priceWithDiscount;
        this.isCreditPayment = isCreditPayment;
        this.isVoted = isVoted;
        this.sid = sid;
        this.serviceCode = serviceCode;
        this.carModel = carModel;
        this.carColor = carColor;
    }

    /**
     * If "data" or "services" is missing, optJSONObject and optJSONArray return null, and reading
     * it throws NullPointerException.
     */
    public static TblTrip[] parseJson(JSONObject jsonObject) {
        JSONArray services = jsonObject.optJSONObject("data").optJSONArray("services");
        TblTrip[] trips = new TblTrip[services.length()];
        for (int i = 0; i < services.length(); i++) {
            // The opt getters never throw on a missing key: absent strings become "", numbers 0
            // and booleans false, so an incomplete service still yields a trip.
            JSONObject service = services.optJSONObject(i);
            String originAddress = service.optString("originAddress");
            String destinationAddress = service.optString("destinationAddress");
            long startTime = service.optLong("startTime");
            boolean isVoted = service.optBoolean("voted");
            String sid = service.optString("sid");
            String serviceCode = service.optString("serviceCode");
            String carModel = service.optString("carModel");
            String carColor = service.optString("carColor");
            // startTime comes in seconds and PersianCalendar takes milliseconds, so for example
            // 1,500,000,000 becomes 1,500,000,000,000.
            PersianCalendar persianCal = new PersianCalendar(startTime * 1000);
            // The Persian month is zero-based, hence the +1; the result looks like yyyy/mm/dd -
            // hh:mm, with Western digits until the next line converts them.
            String timeInPersian = String.format(Locale.getDefault(), "%04d/%02d/%02d - %02d:%02d", persianCal.getPersianYear(), persianCal.getPersianMonth() + 1, persianCal.getPersianDay(), persianCal.get(Calendar.HOUR_OF_DAY), persianCal.get(Calendar.MINUTE));
            timeInPersian = G.toPersianDigits(timeInPersian);
            // carSpec joins model and colour with one space, so a missing colour leaves a trailing
            // space.
            String carSpec = service.optString("carModel") + " " + service.optString("carColor");
            int price = service.optInt("price");
            int priceWithDiscount = service.optInt("priceWithDiscount");
            // Only paymentType 1 counts as credit; any other value, or a missing one, shows the
            // cash icon.
            boolean isCreditPayment = service.optInt("paymentType") == 1;
            trips[i] = new TblTrip(originAddress, destinationAddress, startTime, timeInPersian, carSpec,price,priceWithDiscount, isCreditPayment, isVoted,sid,serviceCode,carModel,carColor);
        }
        return trips;
    }

    public static class AdapterTblTrip extends RecyclerView.Adapter<AdapterTblTrip.TripViewHolder> {

        /**
         * The array may be null, which getItemCount reports as an empty list.
         */
        TblTrip[] trips;
        Activity activity;

        public AdapterTblTrip(Activity activity, TblTrip[] trips) {
            this.trips = trips;
            this.activity = activity;
        }

        @Override
        public TripViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_trip, viewGroup, false);
            return new TripViewHolder(v);
        }

        @Override
        public void onBindViewHolder(TripViewHolder holder, int position) {
            final TblTrip trip = trips[position];
            holder.txtOrigin.setText(trip.originAddress);
            holder.txtDestination.setText(trip.destinationAddress);
            holder.txtCarSpec.setText(trip.carSpec);
            holder.txtDate.setText(trip.timeInPersian);
            // The price is the undiscounted one, formatted with digit grouping and a fixed
            // currency suffix.
            holder.txtPrice.setText(G.formatNumber(String.valueOf(trip.price)) + " تومان ");
            Drawable icon = trip.isCreditPayment ? ContextCompat.getDrawable(activity, R.drawable.ic_credit_card_black_24dp) : ContextCompat.getDrawable(activity, R.drawable.ic_cash_payment);
            holder.txtPrice.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
            // Visibility is set in both branches because holders are recycled, and a hidden button
            // from a voted trip would otherwise stay hidden.
            if (trip.isVoted) {
                holder.btnRateTrip.setVisibility(View.GONE);
            }else {
                holder.btnRateTrip.setVisibility(View.VISIBLE);
                holder.btnRateTrip.setClickable(true);
                holder.btnRateTrip.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The current location fills both coordinate arguments of TripInfo, since
                        // the stored trip keeps addresses but no coordinates; this assumes a
                        // location fix is already available.
                        LatLng latLng = CurrentLocationProvider.getInstance().getCurrentLocation();
                        TripInfo tripInfo = new TripInfo(trip.sid, "", trip.originAddress, trip.destinationAddress, latLng.latitude + "," + latLng.longitude, latLng.latitude + "," + latLng.longitude, trip.price, trip.priceWithDiscount, 0, true, true, true);
                        RatingDialog dialogRate = RatingDialog.newInstance(activity, tripInfo);
                        dialogRate.show(activity.getFragmentManager(), "DialogRate");
                    }
                });
            }

        }

        @Override
        public int getItemCount() {
            // A null array counts as zero rows, so the adapter can be attached before the history
            // has loaded.
            return trips == null ? 0 : trips.length;
        }

        @Override
        public void onAttachedToRecyclerView(RecyclerView recyclerView) {
            super.onAttachedToRecyclerView(recyclerView);
        }

        public static class TripViewHolder extends RecyclerView.ViewHolder {
            TextView txtOrigin, txtDestination, txtCarSpec, txtDate, txtPrice;
            LoadingButton btnRateTrip;

            TripViewHolder(View itemView) {
                super(itemView);
                txtOrigin = (TextView) itemView.findViewById(R.id.txt_origin);
                txtDestination = (TextView) itemView.findViewById(R.id.txt_destination);
                txtCarSpec = (TextView) itemView.findViewById(R.id.txt_car_spec);
                txtDate = (TextView) itemView.findViewById(R.id.txt_date_time);
                txtPrice = (TextView) itemView.findViewById(R.id.txt_price);
                btnRateTrip = (LoadingButton) itemView.findViewById(R.id.btnRateTrip);
            }
        }
    }
}
