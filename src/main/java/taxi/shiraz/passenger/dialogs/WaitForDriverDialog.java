/*
 * Fills the screen while a requested ride waits for a driver, showing origin, destination and
 * price, a three-minute circular countdown, a square crop of the home map snapshot and a cancel
 * button. A Handler made in onCreate runs progressTicker once a second from onCreateView until the
 * time is used up or onDestroyView removes it. Cancelling calls the server in the background. On
 * success it marks the local service Cancelled, closes the dialog and finishes the host activity.
 */
package taxi.shiraz.passenger.dialogs;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.TextView;

import ir.randoapp.passenger.R;

import taxi.shiraz.passenger.CrashReporter;
import taxi.shiraz.passenger.G;
import taxi.shiraz.passenger.activity.ActivityHome;
import taxi.shiraz.passenger.analytics.Analytics;
import taxi.shiraz.passenger.api.PassengerApi;
import taxi.shiraz.passenger.models.TblPassenger;
import taxi.shiraz.passenger.models.TblServices;
import taxi.shiraz.passenger.util.ErrorDialogHelper;
import taxi.shiraz.shared_module.BackgroundTask;
import taxi.shiraz.shared_module.api.Response;
import taxi.shiraz.shared_module.customview.CircularImageView;
import taxi.shiraz.shared_module.customview.CircularProgressBar;
import taxi.shiraz.shared_module.customview.LoadingButton;

public class WaitForDriverDialog extends DialogFragment {
    LoadingButton cancelButton;
    /**
     * Like the other ride values, set only by newInstance and not stored in the fragment
     * arguments.
     */
    private String serviceId;
    String origin;
    int price;
    int distance;
    String destination;
    TextView priceText;
    TextView originText;
    TextView destinationText;
    CircularProgressBar timerView;

    /**
     * Tick period. Each progress animation lasts 100 ms less than a tick, so it ends before the
     * next one starts.
     */
    final int tickMillis = 1000;
    Handler handler;
    Runnable progressTicker;

    long elapsedMillis;
    long totalMillis;

    CircularImageView mapImage;

    /**
     * Cleared once the map image has been drawn, so later layout passes skip the crop.
     */
    boolean needsMapImage = true;

    public static WaitForDriverDialog newInstance(String serviceId, String origin, String destination, int distance, int price) {
        WaitForDriverDialog dialog = new WaitForDriverDialog();
        // Made non-cancelable here and again in onResume, so back presses and outside touches do
        // not close it.
        dialog.setCancelable(false);
        dialog.serviceId = serviceId;
        dialog.origin = origin;
        dialog.destination = destination;
        dialog.distance = distance;
        dialog.price = price;
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new Handler();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        View view = inflater.inflate(R.layout.dialog_wait_to_assign_driver, container, false);

        cancelButton = (LoadingButton) view.findViewById(R.id.btn_cancel);
        originText = (TextView) view.findViewById(R.id.txtOrigin);
        originText.setText(this.origin);
        destinationText = (TextView) view.findViewById(R.id.txtDestination);
        destinationText.setText(this.destination);
        timerView = (CircularProgressBar)view.findViewById(R.id.progressTimer);
        timerView.setProgress(0);
        // Turns the bar through a full circle every 5 s around the view's centre, forever,
        // alongside the progress it shows.
        RotateAnimation animation = new RotateAnimation(0, 360,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(5000);
        animation.setInterpolator(new LinearInterpolator());
        animation.setRepeatCount(Animation.INFINITE);

        timerView.startAnimation(animation);

        mapImage = (CircularImageView) view.findViewById(R.id.imgMap);

        priceText = (TextView) view.findViewById(R.id.txtPrice);
        priceText.setText(G.formatNumber(String.valueOf(price)) + " تومان");

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelButton.setIsLoading(true);
                cancelRide();
            }
        });

        // 180000 ms is three minutes. Because counting starts at one tick, the first run already
        // shows 2000 ms, and 100*2000/180000 is 1 in integer division.
        totalMillis = 180000L;
        elapsedMillis = tickMillis;

        progressTicker = new Runnable() {
            @Override
            public void run() {
                // Each run adds a tick and re-posts itself until elapsed reaches 180000. The run
                // after that pins the bar at 100 and posts nothing more, so the ticker stops on
                // its own.
                if (elapsedMillis < totalMillis) {
                    elapsedMillis += tickMillis;

                    timerView.setProgressWithAnimation(100*elapsedMillis/totalMillis, tickMillis - 100);
                    handler.postDelayed(this, tickMillis);
                }
                else {
                    elapsedMillis = totalMillis;
                    timerView.setProgressWithAnimation(100, tickMillis - 100);
                }
            }
        };

        // handler is created in onCreate, which runs before onCreateView, so it exists here.
        handler.post(progressTicker);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The width is zero before layout, so the crop waits for a layout pass with a real width.
        // The square is then scaled to that width in both directions.
        mapImage.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (!needsMapImage) return;

                int size = mapImage.getWidth();
                Bitmap mapBitmap = ActivityHome.mapSnapshot;
                if (size > 0) {
                    needsMapImage = false;
                    // crop a square around the middle of the snapshot
                    if (mapBitmap.getWidth() > mapBitmap.getHeight()/2) {
                        // Example 1080x1920 snapshot: half height 960 < 1080, so the square is
                        // 960x960 at x=(1080-960)/2=60, y=(1920-960)/2=480.
                        mapBitmap = Bitmap.createBitmap(mapBitmap,
                                (mapBitmap.getWidth() - (mapBitmap.getHeight()/2))/2, (mapBitmap.getHeight() - mapBitmap.getHeight()/2)/2, mapBitmap.getHeight()/2,
                                mapBitmap.getHeight()/2);
                    } else {
                        // For a tall snapshot whose width is at most half its height, a
                        // width-sized square is taken from the middle: a 400x1000 snapshot gives a
                        // 400x400 square at y=500-200=300.
                        mapBitmap = Bitmap.createBitmap(mapBitmap, 0, (mapBitmap.getHeight()/2 - mapBitmap.getWidth()/2), mapBitmap.getWidth(),
                                mapBitmap.getWidth());
                    }
                    Bitmap bitmap = Bitmap.createScaledBitmap(mapBitmap, size,
                            size, false);
                    mapImage.setImageBitmap(bitmap);
                }
            }
        });
    }

    @Override
    public void onDestroyView() {
        // Removing the pending tick keeps the countdown from updating views that are gone.
        handler.removeCallbacks(progressTicker);
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        if (getDialog() != null) {
            WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            getDialog().getWindow().setAttributes(params);
            getDialog().setCancelable(false);
        }
        super.onResume();
    }

    void cancelRide() {
        new BackgroundTask<Void, Void, Response>() {
            @Override
            protected void onPreExecute2() {
                super.onPreExecute2();
            }

            @Override
            protected Response doInBackground2(Void... params) {
                return PassengerApi.cancelService(TblPassenger.current(), serviceId);
            }

            @Override
            protected void onPostExecute2(Response response) {
                super.onPostExecute2(response);
                cancelButton.setIsLoading(false);
                // The outcome is logged for both success and failure.
                Analytics.logCancelBeforeAssigning(response.isOk());
                if (response.isOk()) {
                    // The local record may be absent; the dialog still closes and the activity
                    // still finishes.
                    TblServices service = TblServices.findByServerId(serviceId);
                    if (service != null) {
                        service.setStatus(TblServices.Status.Cancelled);
                        service.save();
                    }
                    WaitForDriverDialog.this.dismiss();
                    getActivity().finish();
                } else {
                    // On failure the dialog stays open with the button usable again, so the user
                    // can retry.
                    ErrorDialogHelper.showFailureDialog(getActivity(), response);
                }
            }
        }.setPostErrorHandler(CrashReporter.getInstance()).execute();
    }


}
