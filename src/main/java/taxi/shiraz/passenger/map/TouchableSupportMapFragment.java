package taxi.shiraz.passenger.map;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.SupportMapFragment;

/**
 * Wraps the map's view in a TouchInterceptLayout so touches are seen before the map handles them.
 */
public class TouchableSupportMapFragment extends SupportMapFragment {
    public View fragmentView;
    public TouchInterceptLayout container;


    /**
     * The wrapper casts its context to both touch listeners. Whatever getActivity() returns must implement
     * them, or view creation throws ClassCastException.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle bundle) {

        //inflate layout with super class
        fragmentView = super.onCreateView(inflater, parent, bundle);

        //create our handmade layout
        container = new TouchInterceptLayout(getActivity());

        //add layout inflated with super class to my custom layout
        container.addView(fragmentView);

        //return my custom layout : we lose nothing, it's a normal FrameLayout
        return container;
    }


    // returns the map's own view rather than the wrapping layout
    @Override
    public View getView() {
        return fragmentView;
    }
}
