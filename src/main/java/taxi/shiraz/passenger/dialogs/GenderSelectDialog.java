/*
 * Shows a two-option gender picker and reports the confirmed choice through
 * OnGenderSelectedListener. newInstance keeps the starting gender in the fragment arguments, and
 * onCreateView reads it back, wires the buttons and pre-checks the matching one. The confirm
 * button then passes the checked option to the listener and closes the dialog.
 */
package taxi.shiraz.passenger.dialogs;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RadioButton;

import ir.randoapp.passenger.R;

import taxi.shiraz.passenger.G;
import taxi.shiraz.passenger.models.TblPassenger;

public class GenderSelectDialog extends DialogFragment {
    public interface OnGenderSelectedListener {
        void onGenderSelected(TblPassenger.GenderType type);
    }

    RadioButton maleButton;
    RadioButton femaleButton;

    /**
     * Set only by newInstance and not kept in the arguments, so a recreated instance has it null
     * and confirm then reports nothing.
     */
    OnGenderSelectedListener listener;
    TblPassenger.GenderType gender;

    public GenderSelectDialog() {
    }

    public static GenderSelectDialog newInstance(TblPassenger.GenderType gender,
                                                 OnGenderSelectedListener listener) {
        GenderSelectDialog dialog = new GenderSelectDialog();
        dialog.gender = gender;
        dialog.listener = listener;
        // the gender comes back from the arguments when the system recreates the dialog
        Bundle args = new Bundle();
        args.putSerializable("gender", gender);
        dialog.setArguments(args);

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // The value from the arguments replaces the field, so a null gender leaves both buttons
        // unchecked below.
        gender = (TblPassenger.GenderType) getArguments().getSerializable("gender");

        View view = inflater.inflate(R.layout.dialog_select_gender, container, false);
        maleButton = (RadioButton)view.findViewById(R.id.radio_male);
        femaleButton = (RadioButton)view.findViewById(R.id.radio_female);

        // These two click listeners keep the buttons exclusive: checking one unchecks the other,
        // so at most one is checked when confirm is pressed.
        maleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (femaleButton.isChecked()) {
                    femaleButton.setChecked(false);
                }
            }
        });
        femaleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (maleButton.isChecked()) {
                    maleButton.setChecked(false);
                }
            }
        });

        view.findViewById(R.id.btnConfirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a listener (a dialog the system recreated) the choice is only logged.
                if(listener!=null)
                {
                    // If neither button is checked, no callback fires, but the dialog still closes
                    // below.
                    if (maleButton.isChecked()) {
                        listener.onGenderSelected(TblPassenger.GenderType.MALE);
                    } else if(femaleButton.isChecked())
                    {
                        listener.onGenderSelected(TblPassenger.GenderType.FEMALE);
                    }
                }
                else {
                    G.logDebug("ERROR: onGenderSelected is null");
                }
                // Dismiss runs in every branch, so confirm always closes the dialog.
                GenderSelectDialog.this.dismiss();

            }
        });

        // Pre-checks the button matching the starting gender; any other value, including null,
        // leaves both clear.
        if (this.gender == TblPassenger.GenderType.MALE) {
            maleButton.setChecked(true);
        }

        if (this.gender == TblPassenger.GenderType.FEMALE) {
            femaleButton.setChecked(true);
        }

        return view;
    }
}
