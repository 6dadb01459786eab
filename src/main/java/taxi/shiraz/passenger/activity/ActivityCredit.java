/*
 * Shows the credit screen. Its back button acts like the system back key, and a CreditFragment is
 * placed once in its container with the amount taken from the launching intent.
 */
package taxi.shiraz.passenger.activity;

import android.os.Bundle;
import android.view.View;

import ir.randoapp.passenger.R;

import taxi.shiraz.passenger.fragment.CreditFragment;

/**
 * Hosts CreditFragment. The "requiredAmount" extra is the least amount to charge, 0 when not passed.
 */
public class ActivityCredit extends BaseActivity {

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate (savedInstanceState);
        setContentView (R.layout.activity_credit);

        findViewById (R.id.btn_back).setOnClickListener (new View.OnClickListener ( ) {
            @Override
            public void onClick (View v) {
                onBackPressed ( );
            }
        });

        // Runs only on a first creation, because after a restore the fragment manager brings back
        // the existing fragment and adding another would stack a second one.
        if (savedInstanceState == null) {
            int requiredAmount = getIntent ( ).getIntExtra ("requiredAmount", 0);
            getSupportFragmentManager ( ).beginTransaction ( )
                    .add (R.id.container_credit, CreditFragment.newInstance (requiredAmount))
                    .commit ( );
        }
    }
}
