/*
 * Names a map point and stores it as a favorite, first on the server and then locally, and tells
 * OnLocationSavedListener about the new entry. newInstance puts the point and the suggested
 * address into the fragment arguments, and onCreateView restores them and prefills the address
 * field. The save button sends the edited title and address in a background task. Only a success
 * response saves the row locally and closes the dialog.
 */
package taxi.shiraz.passenger.dialogs;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.google.android.gms.maps.model.LatLng;

import ir.randoapp.passenger.R;

import taxi.shiraz.passenger.CrashReporter;
import taxi.shiraz.passenger.api.PassengerApi;
import taxi.shiraz.passenger.models.TblPassenger;
import taxi.shiraz.passenger.models.TblSavedLocations;
import taxi.shiraz.shared_module.BackgroundTask;
import taxi.shiraz.shared_module.api.Response;
import taxi.shiraz.shared_module.customview.LoadingButton;

public class SaveLocationDialog extends DialogFragment {
    public interface OnLocationSavedListener {
        public void onSaved(TblSavedLocations location);
    }

    View rootView;
    /**
     * Not kept in the arguments, so a recreated dialog has no listener and saves without notifying
     * anyone.
     */
    OnLocationSavedListener listener;
    EditText titleEdit;
    EditText addressEdit;
    LoadingButton saveButton;

    LatLng location;
    String address;

    /**
     * location and address are also kept in the fragment arguments, for a dialog the system
     * recreates. location must be non-null, because the save click reads its latitude and
     * longitude.
     */
    public static SaveLocationDialog newInstance(LatLng location,
                                                 String address,
                                                 OnLocationSavedListener listener) {
        SaveLocationDialog dlg = new SaveLocationDialog();
        dlg.address = address;
        dlg.location = location;
        dlg.listener = listener;
        Bundle args = new Bundle();
        args.putParcelable("location", location);
        args.putString("address", address);
        dlg.setArguments(args);
        return dlg;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.dialog_save_location, container);
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // Both values are read back from the arguments, so a recreated dialog still has the point
        // and the address set in newInstance.
        location = getArguments().getParcelable("location");
        address = getArguments().getString("address");

        saveButton = (LoadingButton)rootView.findViewById(R.id.btnSave);
        titleEdit = (EditText) rootView.findViewById(R.id.edtTitle);
        addressEdit = (EditText) rootView.findViewById(R.id.edtAddress);

        // A null address leaves the field empty for the user to fill.
        if (address != null) {
            addressEdit.setText(address);
        }

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button stays in its loading state until the response arrives; both outcomes
                // clear it in onPostExecute2.
                saveButton.setIsLoading(true);

                String title = titleEdit.getText().toString();
                String address = addressEdit.getText().toString();

                // Title and address are taken as typed, empty ones included, and the entry is
                // marked as a favorite before it is sent.
                final TblSavedLocations savedLocation =
                        new TblSavedLocations(title, address, location.latitude, location.longitude).setFavorite(true);

                new BackgroundTask<Void, Void, Response>() {
                    @Override
                    protected Response doInBackground2(Void... params) {
                        return PassengerApi.addFavoriteAddress(TblPassenger.current(), savedLocation);
                    }

                    @Override
                    protected void onPostExecute2(Response response) {
                        super.onPostExecute2(response);
                        saveButton.setIsLoading(false);

                        if (response.isOk()) {
                            // The row is written locally only after the server accepts it, and the
                            // listener receives that same saved object.
                            savedLocation.save();
                            if (listener != null) {
                                listener.onSaved(savedLocation);
                            }
                            dismiss();
                        } else {
                            // On failure the dialog stays open with the user's text, so pressing
                            // save again retries; the alert only has to close itself.
                            final SweetAlertDialog dialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.ERROR_TYPE);
                            dialog.setTitleText("عملیات ناموفق")
                                    .setContentText("در حین انجام عملیات خطایی رخ داد. لطفا مجددا تلاش کنید.")
                            .setConfirmText("باشه")
                            .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sweetAlertDialog) {
                                    dialog.dismiss();
                                }
                            });
                            dialog.show();
                        }

                    }
                }.setPostErrorHandler(CrashReporter.getInstance()).execute();

            }
        });

        // Closing here drops the entry without any server call.
        rootView.findViewById(R.id.imgClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        return rootView;
    }


}
