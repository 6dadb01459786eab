/*
 * Holds one trip: its sid, apkUrl, origin and destination addresses and coordinates, price,
 * discounted price, balance, paid, credit and discount flags, and the assigned DriverInfo.
 * fromJson reads the "data" object of a server response key by key, substitutes defaults for
 * absent keys and reports them to Crashlytics once. It then hands everything to the full
 * constructor, which splits each "lat,lng" string into two Doubles. The driver is never read from
 * this JSON; it is attached afterwards with setDriver. The whole object, driver included, crosses
 * a Parcel through writeToParcel and CREATOR, whose field order must stay aligned.
 */
package preferences;

import android.os.Parcel;
import android.os.Parcelable;

import com.crashlytics.android.Crashlytics;

import org.json.JSONException;
import org.json.JSONObject;

import taxi.shiraz.shared_module.exceptions.UnExpectedApiResponse;

public class TripInfo implements Parcelable {

    private String sid;
    private boolean isPaid;
    String apkUrl;
    private String originAddress;
    private String destinationAddress;
    /**
     * Boxed types let these hold null, which is what fromJson passes on when the matching key is
     * missing.
     */
    private Integer price;
    private Integer priceWithDiscount;
    private Integer balance;
    private Boolean hasCredit;
    private Boolean hasDiscount;
    private DriverInfo driver;
    /**
     * Only the full constructor or a Parcel fills these; the sid-only constructor leaves all four
     * null.
     */
    private Double originLatitude;
    private Double originLongitude;
    private Double destinationLatitude;
    private Double destinationLongitude;

    /**
     * Takes each coordinate pair as one string and stores its parts separately, so the getters
     * expose four independent Doubles.
     */
    public TripInfo(String sid, String apkUrl, String originAddress, String destinationAddress, String originCoordinate, String destinationCoordinate, Integer price, Integer priceWithDiscount,
                    Integer balance, boolean isPaid, Boolean hasCredit, Boolean hasDiscount) {
        this.sid = sid;
        this.apkUrl = apkUrl;
        this.originAddress = originAddress;
        this.destinationAddress = destinationAddress;
        this.price = price;
        this.priceWithDiscount = priceWithDiscount;
        this.balance = balance;
        this.isPaid = isPaid;
        this.hasCredit = hasCredit;
        this.hasDiscount = hasDiscount;

        // Each coordinate string must be "latitude,longitude": "1.5,2.25" splits into "1.5" and
        // "2.25", giving latitude 1.5 and longitude 2.25. Only the first two parts are used, and a
        // value without a comma or with a non-numeric part makes this constructor throw.
        String[] originCoordinates = originCoordinate.split(",");
        this.originLatitude = Double.valueOf(originCoordinates[0]);
        this.originLongitude = Double.valueOf(originCoordinates[1]);

        String[] destinationCoordinates = destinationCoordinate.split(",");
        this.destinationLatitude = Double.valueOf(destinationCoordinates[0]);
        this.destinationLongitude = Double.valueOf(destinationCoordinates[1]);
    }

    /**
     * Creates a trip that knows only its sid; every other field stays null or false until a setter
     * changes it.
     */
    public TripInfo(String sid) {
        this.sid = sid;
    }

    /**
     * Returns null only when "data" is missing or not an object. When isSidNeeded is false, "sid"
     * and "isPaid" are not read at all, so sid stays "" and isPaid false, and their absence is not
     * reported. Missing string keys default to "", and missing numeric or flag keys default to
     * null.
     */
    public static TripInfo fromJson(JSONObject jsonObject, boolean isSidNeeded) {
        JSONObject jsonTrip;
        String sid = "";
        String apkUrl = "";
        String originAddress = "";
        String destinationAddress = "";
        Integer price = null;
        Integer priceWithDiscount = null;
        Integer balance = null;
        Boolean hasCredit = null;
        // Starts as false rather than null because the constructor takes a primitive boolean, and
        // unboxing null there would throw.
        Boolean isPaid = false;
        Boolean hasDiscount = null;

        String originCoordinate = "";
        String destinationCoordinate = "";

        // Every read below shares this flag; a single report with the whole response attached is
        // sent after all keys have been tried.
        boolean missingField = false;
        try {
            jsonTrip = jsonObject.getJSONObject("data");
        } catch (JSONException e) {
            UnExpectedApiResponse exception = new UnExpectedApiResponse();
            exception.setExtraInfo("can't retrieve trip information. response: " + jsonObject);
            Crashlytics.logException(exception);
            return null;
        }

        if (isSidNeeded) {
            try {
                sid = jsonTrip.getString("sid");
            } catch (JSONException e) {
                missingField = true;
            }
            try {
                isPaid = jsonTrip.getBoolean("isPaid");
            } catch (JSONException e) {
                missingField = true;
            }
        }

        try {
            apkUrl = jsonTrip.getString("apkUrl");
        } catch (JSONException e) {
            missingField = true;
        }

        try {
            originAddress = jsonTrip.getString("originAddress");
        } catch (JSONException e) {
            missingField = true;
        }

        try {
            destinationAddress = jsonTrip.getString("destinationAddress");
        } catch (JSONException e) {
            e.printStackTrace();
            missingField = true;
        }

        try {
            // getInt throws JSONException for an absent key or a value it cannot turn into an int,
            // and either case leaves price null.
            price = jsonTrip.getInt("price");
        } catch (JSONException e) {
            e.printStackTrace();
            missingField = true;
        }

        try {
            priceWithDiscount = jsonTrip.getInt("priceWithDiscount");
        } catch (JSONException e) {
            e.printStackTrace();
            missingField = true;
        }

        try {
            balance = jsonTrip.getInt("balance");
        } catch (JSONException e) {
            e.printStackTrace();
            missingField = true;
        }

        try {
            hasCredit = jsonTrip.getBoolean("hasCredit");
        } catch (JSONException e) {
            e.printStackTrace();
            missingField = true;
        }

        try {
            hasDiscount = jsonTrip.getBoolean("hasDiscount");
        } catch (JSONException e) {
            e.printStackTrace();
            missingField = true;
        }
        try {
            originCoordinate = jsonTrip.getString("originCoordinate");
        } catch (JSONException e) {
            e.printStackTrace();
            missingField = true;
        }

        try {
            destinationCoordinate = jsonTrip.getString("destinationCoordinate");
        } catch (JSONException e) {
            e.printStackTrace();
            missingField = true;
        }


        if (missingField) {
            UnExpectedApiResponse exception = new UnExpectedApiResponse();
            exception.setExtraInfo("missing field in trip information. response: " + jsonObject);
            Crashlytics.logException(exception);
        }

        return new TripInfo(sid, apkUrl, originAddress, destinationAddress, originCoordinate, destinationCoordinate, price, priceWithDiscount, balance, isPaid, hasCredit, hasDiscount);
    }

    public String getApkUrl() {
        return apkUrl;
    }

    public String getOriginAddress() {
        return originAddress;
    }

    public String getDestinationAddress() {
        return destinationAddress;
    }

    public Integer getPrice() {
        return price;
    }

    public void setPrice(Integer price) {
        this.price = price;
    }

    public Integer getPriceWithDiscount() {
        return priceWithDiscount;
    }

    public void setPriceWithDiscount(Integer priceWithDiscount) {
        this.priceWithDiscount = priceWithDiscount;
    }

    public Integer getBalance() {
        return balance;
    }

    public void setBalance(Integer balance) {
        this.balance = balance;
    }


    public Boolean getHasCredit() {
        return hasCredit;
    }

    /**
     * Null until setDriver is called or a Parcel that carries a driver is read.
     */
    public DriverInfo getDriver() {
        return driver;
    }

    public void setDriver(DriverInfo driver) {
        this.driver = driver;
    }

    public Boolean getHasDiscount() {
        return hasDiscount;
    }

    public boolean isPaid() {
        return isPaid;
    }

    public void setPaid(boolean paid) {
        isPaid = paid;
    }

    public String getSid() {
        return sid;
    }

    public void setSid(String sid) {
        this.sid = sid;
    }

    public Double getOriginLatitude() {
        return originLatitude;
    }

    public Double getOriginLongitude() {
        return originLongitude;
    }

    public Double getDestinationLatitude() {
        return destinationLatitude;
    }

    public Double getDestinationLongitude() {
        return destinationLongitude;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Boxed fields go through writeValue so that null survives, isPaid is packed into one byte,
     * and the driver is written last as a nested Parcelable, which may be null.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.sid);
        dest.writeString(this.apkUrl);
        dest.writeString(this.originAddress);
        dest.writeString(this.destinationAddress);
        dest.writeValue(this.price);
        dest.writeValue(this.priceWithDiscount);
        dest.writeValue(this.balance);
        dest.writeByte(this.isPaid ? (byte) 1 : (byte) 0);
        dest.writeValue(this.hasCredit);
        dest.writeValue(this.hasDiscount);
        dest.writeValue(this.originLatitude);
        dest.writeValue(this.originLongitude);
        dest.writeValue(this.destinationLatitude);
        dest.writeValue(this.destinationLongitude);
        dest.writeParcelable(this.driver, flags);

    }

    /**
     * Mirrors writeToParcel field for field; the driver is read with DriverInfo's class loader so
     * that its CREATOR can be found.
     */
    protected TripInfo(Parcel in) {
        this.sid = in.readString();
        this.apkUrl = in.readString();
        this.originAddress = in.readString();
        this.destinationAddress = in.readString();
        this.price = (Integer) in.readValue(Integer.class.getClassLoader());
        this.priceWithDiscount = (Integer) in.readValue(Integer.class.getClassLoader());
        this.balance = (Integer) in.readValue(Integer.class.getClassLoader());
        this.isPaid = in.readByte() != 0;
        this.hasCredit = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.hasDiscount = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.originLatitude = (Double) in.readValue(Double.class.getClassLoader());
        this.originLongitude = (Double) in.readValue(Double.class.getClassLoader());
        this.destinationLatitude = (Double) in.readValue(Double.class.getClassLoader());
        this.destinationLongitude = (Double) in.readValue(Double.class.getClassLoader());
        this.driver = in.readParcelable(DriverInfo.class.getClassLoader());
    }

    /**
     * Android's hook for rebuilding TripInfo objects and arrays from a Parcel; both overrides
     * delegate to the named helpers below.
     */
    public static final Parcelable.Creator<TripInfo> CREATOR = new Parcelable.Creator<TripInfo>() {
        @Override
        public TripInfo createFromParcel(Parcel parcel) {
            return readFromParcel(parcel);
        }

        @Override
        public TripInfo[] newArray(int i) {
            return createArray(i);
        }

        public TripInfo readFromParcel(Parcel in) {
            return new TripInfo(in);
        }

        public TripInfo[] createArray(int size) {
            return new TripInfo[size];
        }
    };
}
