/*
 * Holds a driver's full name, car number, mobile, car model and colour, and avatar URL. It is
 * built by fromJson from a server response whose "data" object carries those keys, or rebuilt from
 * a Parcel through CREATOR. fromJson tolerates absent keys by leaving the matching field null and
 * sending one Crashlytics report for the whole response, so callers must expect null strings.
 * writeToParcel and the Parcel constructor must list the fields in the same order, including the
 * latitude and longitude that are set after construction.
 */
package preferences;

import android.os.Parcel;
import android.os.Parcelable;

import com.crashlytics.android.Crashlytics;

import org.json.JSONException;
import org.json.JSONObject;

import taxi.shiraz.shared_module.exceptions.UnExpectedApiResponse;

public class DriverInfo implements Parcelable {

    private String fullName;
    private String carNumber;
    private String mobile;
    private String carModel;
    private String carColor;
    private String avatarUrl;
    /**
     * Neither the public constructor nor fromJson sets these; only setLatitude/setLongitude or a
     * Parcel fills them, and they stay null until then.
     */
    private Double latitude;
    private Double longitude;

    public DriverInfo(String fullName, String carNumber, String mobile, String carModel, String carColor, String avatarUrl) {
        this.fullName = fullName;
        this.carNumber = carNumber;
        this.mobile = mobile;
        this.carModel = carModel;
        this.carColor = carColor;
        this.avatarUrl = avatarUrl;

    }

    /**
     * Returns null only when "data" is absent or not an object. A missing or mistyped key leaves
     * just that field null, and the object is still returned. For example, data lacking
     * "avatarUrl" yields a DriverInfo with avatarUrl null and one logged UnExpectedApiResponse.
     */
    public static DriverInfo fromJson(JSONObject jsonObject) {

        JSONObject jsonDriver;
        DriverInfo driverInfo;
        String fullName = null;
        String carNumber = null;
        String mobile = null;
        String carModel = null;
        String carColor = null;
        String avatarUrl = null;
        // Any failed read below sets this, so several missing keys still produce a single
        // Crashlytics report once all reads are done.
        boolean missingField = false;
        try {
            jsonDriver = jsonObject.getJSONObject("data");
        } catch (JSONException e) {
            e.printStackTrace();
            UnExpectedApiResponse exception = new UnExpectedApiResponse();
            exception.setExtraInfo("can retrieve driver information. response: " + jsonObject);
            Crashlytics.logException(exception);
            return null;
        }
        // Each key is read in its own try block, so one bad key does not skip the keys after it.
        try {
            fullName = jsonDriver.getString("fullname");
        } catch (JSONException e) {
            e.printStackTrace();
            missingField = true;
        }
        try {
            carNumber = jsonDriver.getString("carNumber");
        } catch (JSONException e) {
            e.printStackTrace();
            missingField = true;
        }
        try {
            mobile = jsonDriver.getString("mobile");
        } catch (JSONException e) {
            e.printStackTrace();
            missingField = true;
        }
        try {
            carModel = jsonDriver.getString("carModel");
        } catch (JSONException e) {
            e.printStackTrace();
            missingField = true;
        }

        try {
            carColor = jsonDriver.getString("carColor");
        } catch (JSONException e) {
            e.printStackTrace();
            missingField = true;
        }

        try {
            avatarUrl = jsonDriver.getString("avatarUrl");
        } catch (JSONException e) {
            e.printStackTrace();
            missingField = true;
        }

        if (missingField) {
            UnExpectedApiResponse exception = new UnExpectedApiResponse();
            exception.setExtraInfo("missing field in driver information. response: " + jsonObject);
            Crashlytics.logException(exception);
        }
        driverInfo = new DriverInfo(fullName, carNumber, mobile, carModel, carColor, avatarUrl);
        return driverInfo;
    }

    public String getFullName() {
        return fullName;
    }

    public String getCarNumber() {
        return carNumber;
    }

    public String getMobile() {
        return mobile;
    }

    /**
     * Java string concatenation turns a null part into the text "null", so carModel "Sedan" with
     * carColor null gives "Sedan null".
     */
    public String getCarDescription() {
        return carModel + " " + carColor;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }


    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.fullName);
        dest.writeString(this.carNumber);
        dest.writeString(this.mobile);
        dest.writeString(this.carModel);
        dest.writeString(this.carColor);
        dest.writeString(this.avatarUrl);
        // writeValue tags each value with its type, which lets these boxed Doubles travel as null;
        // the Parcel constructor reads them back with readValue in this same position.
        dest.writeValue(this.latitude);
        dest.writeValue(this.longitude);
    }


    /**
     * Reads the fields in exactly the order writeToParcel wrote them; reordering either side
     * shifts every later field.
     */
    protected DriverInfo(Parcel in) {
        this.fullName = in.readString();
        this.carNumber = in.readString();
        this.mobile = in.readString();
        this.carModel = in.readString();
        this.carColor = in.readString();
        this.avatarUrl = in.readString();
        this.latitude = (Double) in.readValue(Double.class.getClassLoader());
        this.longitude = (Double) in.readValue(Double.class.getClassLoader());
    }

    /**
     * Android uses this to rebuild instances and arrays from a Parcel; both overrides delegate to
     * the helper methods below.
     */
    public static final Creator<DriverInfo> CREATOR = new Creator<DriverInfo>() {
        @Override
        public DriverInfo createFromParcel(Parcel parcel) {
            return readFromParcel(parcel);
        }

        @Override
        public DriverInfo[] newArray(int i) {
            return createArray(i);
        }

        public DriverInfo readFromParcel(Parcel in) {
            return new DriverInfo(in);
        }

        public DriverInfo[] createArray(int size) {
            return new DriverInfo[size];
        }
    };
}
