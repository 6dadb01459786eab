/*
 * Turns the version-check Response into a SuggestedVersion holding version code, APK URL, checksum
 * and an update status. Any missing level of the data.android.suggestedVersion path yields a
 * default object whose status is UnAvailable.
 */
package taxi.shiraz.passenger.api;

import org.json.JSONException;
import org.json.JSONObject;

import taxi.shiraz.shared_module.api.Response;

public class SuggestedVersionParser {

    public static SuggestedVersion parse(Response response) {
        SuggestedVersion result;
        try {
            result = new SuggestedVersion(

                    response.getJson().getJSONObject("data")
                            .getJSONObject("android")
                    .getJSONObject("suggestedVersion")
            );
        } catch (JSONException e) {
            // A missing or mistyped object along the path lands here, and the caller still
            // receives a usable object rather than null.
            e.printStackTrace();
            result = new SuggestedVersion();
        }

        return result;
    }

    public static class SuggestedVersion {
        /**
         * Left at UnAvailable by the no-arg constructor, while versionCode stays 0 and the strings
         * stay null.
         */
        UpdateStatus updateStatus;
        private int versionCode;
        private String versionName;
        private String apkUrl;
        private String checksum;

        public enum UpdateStatus {
            Optional, Forced, UnAvailable
        }

        public SuggestedVersion() {
            updateStatus = UpdateStatus.UnAvailable;
        }

        public SuggestedVersion(JSONObject suggestedVersion) {
            // The opt getters never throw: a missing versionCode reads as 0 and missing strings
            // read as "".
            versionCode = suggestedVersion.optInt("versionCode");
            versionName = suggestedVersion.optString("versionName");
            apkUrl = suggestedVersion.optString("apkUrl");
            checksum = suggestedVersion.optString("checksum");

            // Maps the numeric status: 1 becomes Optional, 2 becomes Forced, and anything else,
            // including a missing field read as 0, becomes UnAvailable.
            int updateStatusCode = suggestedVersion.optInt("updateStatus");
            updateStatus =  (updateStatusCode == 1) ? UpdateStatus.Optional :
                    (updateStatusCode == 2) ? UpdateStatus.Forced: UpdateStatus.UnAvailable;

        }

        public UpdateStatus getUpdateStatus() {
            return updateStatus;
        }

        public String getApkUrl() {
            return apkUrl;
        }

        public int getVersionCode() {
            return versionCode;
        }

        public String getChecksum() {
            return checksum;
        }

    }
}
