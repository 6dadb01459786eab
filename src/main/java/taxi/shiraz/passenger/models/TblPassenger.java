/*
 * Stores the signed-in passenger as a SugarRecord row and caches it in a static field, so
 * current() queries the database only until a single row is found. logOutAll ends the session in
 * order: the MQTT connection, then the passenger, saved-location and service tables, then Hawk
 * storage, then the cached passenger. Static helpers convert gender between the enum, an int code
 * and Persian words. Setters return this for chaining and change only the object; rows are written
 * when save() is called.
 */
package taxi.shiraz.passenger.models;

import android.content.Context;

import com.orhanobut.hawk.Hawk;
import com.orm.SugarRecord;
import com.crashlytics.android.Crashlytics;

import java.util.List;

import taxi.shiraz.passenger.G;
import taxi.shiraz.passenger.analytics.Analytics;
import taxi.shiraz.passenger.util.Md5Util;

public class TblPassenger extends SugarRecord {
	/**
	 * Process-wide cache filled by current() and reset by logOutAll; while it holds an object,
	 * rows saved later are not reread.
	 */
	private static TblPassenger activePassenger;
	private static TblPassenger dummy;
	private String email;
	private String username;
	private String password;
	private String serverId;
	private String phoneNumber;
	private String token;
	private String fullName;
	private String avatarUrl;
	String referralCode;
	int balance;
	String birthDate;
	GenderType gender;
	
	public enum GenderType {
		MALE, FEMALE, OTHER
	}

	public TblPassenger() {
	}

	public TblPassenger(String fullName, String referralCode, int balance, String serverId, String phoneNumber, String token) {
		this.fullName = fullName;
		this.referralCode = referralCode;
		this.balance = balance;
		this.serverId = serverId;
		this.phoneNumber = phoneNumber;
		this.token = token;
	}
	/**
	 * 1 maps to MALE, 2 to FEMALE and every other value to OTHER, so gender2int(int2gender(5))
	 * returns 0, not 5.
	 */
	public static GenderType int2gender (int gender){
		switch (gender){
        case 1:
            return GenderType.MALE;
        case 2:
            return GenderType.FEMALE;
        default:
            return GenderType.OTHER;
         }
	}
    public static int gender2int (GenderType e){
        // Null and OTHER both map to 0.
        return e == GenderType.MALE ? 1 : e == GenderType.FEMALE ? 2 : 0 ; 
    }
    public static String gender2string(GenderType e){
        return e == GenderType.MALE ? "مرد" : e == GenderType.FEMALE ?"زن" : "" ;
    }
    public static GenderType string2gender(String e){
        // e must not be null, since equals is called on it; any other word becomes OTHER.
        return e.equals("مرد") ? GenderType.MALE : e.equals("زن") ? GenderType.FEMALE : GenderType.OTHER;
    }

	public static TblPassenger current() {
		if (activePassenger == null) {
			// An empty where clause selects every row.
			List<TblPassenger> list = find(TblPassenger.class, "");
			// Zero rows return null; more than one row deletes all of them and also returns null.
			if (list.size() == 1) {
				activePassenger = list.get(0);
				if (activePassenger.hasToken()) {
					Crashlytics.setUserIdentifier("PASSENGER_ID: " + activePassenger.getServerId());
					Crashlytics.setUserName("NAME: " + activePassenger.fullName);
				}
			} else if (list.size() > 1) {
				deleteAll(TblPassenger.class);
			}
		}
		return activePassenger;
	}

	public static int deletePassengerRelatedRecords(){
		// The sum of rows removed from the three tables, which logOutAll writes to the debug log.
		return SugarRecord.deleteAll(TblPassenger.class)
				+ SugarRecord.deleteAll(TblSavedLocations.class)
				+ SugarRecord.deleteAll(TblServices.class);
	}

	public static void logOutAll(){
		// Failures of G.mqttConnection.disconnect() are ignored, so the records are deleted regardless.
		try {
			G.mqttConnection.disconnect();
		} catch (Exception ex){
			// ignore
		}
		// Set to null even when disconnect failed.
		G.mqttConnection = null;

		int recordsDeleted = deletePassengerRelatedRecords();
		Hawk.deleteAll();
		// Without this reset current() would keep returning the deleted passenger.
		activePassenger = null;
		G.logDebug("database cleared. deleted records:" + recordsDeleted);
		Analytics.logLogOut();
		Crashlytics.log("user logged out");
	}
	
	@Override
	public String toString() {
		String passengerReadableString = "serverId:" + serverId + " ; fullName: " + fullName + " ; phoneNumber: " + phoneNumber + " ; token: " + token;
		return passengerReadableString;
	}

	public boolean hasToken() {
		return token != null && token.length() > 0;
	}

	public List<TblSavedLocations> getSavedLocations() {
		// Reads every saved location whose is_favorite column is 1; the query does not use this
		// passenger's fields.
		return SugarRecord.find(TblSavedLocations.class, "is_favorite=1");
	}

	public String getAvatarUrl() {
		return avatarUrl;
	}

	public TblPassenger setAvatarUrl(String avatarUrl) {
		this.avatarUrl = avatarUrl;
		return this;
	}

	public String getFullName() {
		return fullName;
	}

	public TblPassenger setFullName(String fullName) {
		this.fullName = fullName;
		return this;
	}

	public String getEmail() {
		return email;
	}

	public TblPassenger setEmail(String email) {
		this.email = email;
		return this;
	}

	public String getMobile() {
		return phoneNumber;
	}

	public TblPassenger setMobile(String mobile) {
		this.phoneNumber = mobile;
		return this;
	}

	public GenderType getGender() {
		return gender;
	}

	public TblPassenger setGender(GenderType gender) {
		this.gender = gender;
		return this;
	}

	public String getBirthDate() {
		return birthDate;
	}

	public TblPassenger setBirthDate(String birthDate) {
		this.birthDate = birthDate;
		return this;
	}

	public String getServerId() {
		return serverId;
	}

	public TblPassenger setServerId(String serverId) {
		this.serverId = serverId;
		return this;
	}

	public String getReferralCode() {
		return referralCode;
	}

	public TblPassenger setReferralCode(String referralCode) {
		this.referralCode = referralCode;
		return this;
	}

	public int getBalance() {
		return balance;
	}

	public TblPassenger setBalance(int balance) {
		this.balance = balance;
		return this;
	}

	public String getToken() {
		return token;
	}

	public TblPassenger setToken(String token) {
		this.token = token;
		return this;
	}

	public String getAvatarPath(Context context) {
		// The file sits in avatar/ under the app files dir and is named by the MD5 of the URL, so
		// a changed URL gives a new path; the result is null when there is no URL.
		return avatarUrl == null ? null : context.getFilesDir() + "/avatar/" + Md5Util.md5(avatarUrl);
	}

	public String getMqttClientID() {
		// Plain concatenation, so serverId "42" gives "passenger42" and a null serverId gives
		// "passengernull".
		return "passenger" + serverId;
	}
}
