/*
 * Checks individual screens and views, each built directly in Robolectric rather than reached
 * through navigation. ActivityRating, built in setUp, serves both as the rating screen under test
 * and as the context for inflating layouts and creating views. The tone test captures PCM data
 * through ShadowAudioTrack and counts zero crossings to check the frequency. The other tests check
 * layout attributes, drawing, marker modes, the button's scroll behaviour and the layout of the
 * RTL preferences.
 */
package taxi.shiraz.passenger;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.AudioTrack;
import android.os.SystemClock;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

import java.util.ArrayList;
import java.util.List;

import ir.randoapp.passenger.R;

import taxi.shiraz.passenger.activity.ActivityRating;
import taxi.shiraz.passenger.activity.ActivitySavedLocations;
import taxi.shiraz.passenger.activity.ActivityTest;
import taxi.shiraz.passenger.customView.DynamicMarker;
import taxi.shiraz.passenger.customView.preferences.RTLMultiSelectListPreference;
import taxi.shiraz.passenger.customView.preferences.RTLSwitchPreference;
import taxi.shiraz.shared_module.customview.LoadingButton;
import taxi.shiraz.shared_module.customview.VerticalLine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The tone screen, the rating screen, the custom views and preferences. */
@RunWith(RobolectricTestRunner.class)
public class ScreensAndViewsTest {

    Activity activity;

    @Before
    public void setUp() throws Exception {
        StandIn.host();
        // The host is reset first, so the activity starts without statics left from an earlier
        // test.
        activity = Robolectric.buildActivity(ActivityRating.class).setup().get();
    }

    @Test
    public void touchHeightPicksTheFrequencyAndTapPlaysTheTone() {
        ActivityTest screen = Robolectric.buildActivity(ActivityTest.class).setup().get();
        List<byte[]> played = new ArrayList<>();
        List<AudioTrack> tracks = new ArrayList<>();
        // Each write is recorded with its track, and clone keeps the bytes as they were at that
        // write.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            played.add(data.clone());
            tracks.add(track);
        });
        View content = screen.findViewById(android.R.id.content);
        StandIn.waitFor("the laid out screen", () -> content.getHeight() > 0);
        content.offsetTopAndBottom(100);   // the content below a bar: the touch's y is inside the view
        long now = SystemClock.uptimeMillis();
        // halfway down picks the middle of the 25 semitones, 440 Hz
        content.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, content.getHeight() / 2f, 0));
        content.performClick();
        StandIn.waitFor("the tone", () -> !played.isEmpty());

        byte[] pcm = played.get(0);
        assertEquals(8000, pcm.length);   // 4000 samples of 16 bits: 500 ms at 8000 Hz
        int crossings = 0;
        short previous = 0;
        // Samples are 16-bit little-endian. The low byte is masked to 0–255, and the shifted high
        // byte carries the sign. A crossing is counted whenever two neighbouring samples differ in
        // sign.
        for (int i = 0; i < pcm.length; i += 2) {
            short sample = (short) ((pcm[i] & 0xff) | (pcm[i + 1] << 8));
            if (i > 0 && (previous < 0) != (sample < 0)) crossings++;
            previous = sample;
        }
        // A tolerance of 4 crossings allows for where the wave starts and ends inside the buffer.
        assertEquals(440, crossings, 4);   // two crossings a cycle, 220 cycles in half a second
        assertEquals(0, (short) ((pcm[0] & 0xff) | (pcm[1] << 8)));   // the ramp starts silent

        // a tap at the very top plays the lowest tone, and the last tone's track is released
        content.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 1, 0));
        content.performClick();
        StandIn.waitFor("the second tone", () -> played.size() == 2);
        // The second tap must leave the first tone's track released, so its state reads
        // STATE_UNINITIALIZED.
        assertEquals(AudioTrack.STATE_UNINITIALIZED, tracks.get(0).getState());
    }

    @Test
    public void ratingScreenShowsTheRatingLayout() {
        assertNotNull(activity.findViewById(R.id.rating_bar));
        assertNotNull(activity.findViewById(R.id.btnRate));
    }

    @Test
    public void loadingButtonFromItsAttrsDropsClicksWhileLoading() {
        View dialog = LayoutInflater.from(activity).inflate(R.layout.dialog_save_location, null);
        LoadingButton button = (LoadingButton) dialog.findViewById(R.id.btnSave);
        assertTrue(StandIn.texts(button).contains("ذخیره"));
        int[] clicks = {0};
        button.setOnClickListener(v -> clicks[0]++);
        // While loading, the label is hidden and clicks are dropped. Only the click made after
        // loading ends counts, which gives 1.
        button.setIsLoading(true);
        assertFalse(StandIn.texts(button).contains("ذخیره"));
        button.performClick();
        button.setIsLoading(false);
        button.performClick();
        assertEquals(1, clicks[0]);
    }

    @Test
    public void dashedLineDrawsWholeDashPeriodsCentred() {
        VerticalLine line = new VerticalLine(activity);
        line.setColor(0xff000000);
        line.setIsDashed(true);
        line.setDashLength(3);
        line.setDashGapLength(2);
        line.layout(0, 0, 10, 52);
        List<float[]> lines = new ArrayList<>();
        // The canvas subclass records the start and end y of each line instead of drawing it.
        line.draw(new Canvas(Bitmap.createBitmap(10, 52, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawLine(float x0, float y0, float x1, float y1, Paint paint) {
                lines.add(new float[]{y0, y1});
            }
        });
        // A dash of 3 and a gap of 2 make a period of 5, so a height of 52 holds 10 whole periods
        // (50 px) and leaves 2 px over. The first dash starts at 1, and the last ends at 1 + 9 × 5
        // + 3 = 49.
        assertEquals(10, lines.size());
        assertEquals(1f, lines.get(0)[0], 0.001f);   // the 2 px left over is split above and below
        assertEquals(49f, lines.get(9)[1], 0.001f);
    }

    @Test
    public void plateTakesSizeColourAndSideSizeFromItsAttrs() {
        View info = LayoutInflater.from(activity).inflate(R.layout.fragment_driver_info, null);
        TextView main = (TextView) info.findViewById(R.id.tv_plate_number_main);
        TextView side = (TextView) info.findViewById(R.id.tv_plate_number_side);
        // 20 sp is converted to pixels with the display metrics. The side text must be 4 px
        // smaller than the main text, and black.
        float size = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20, activity.getResources().getDisplayMetrics());
        assertEquals(size, main.getTextSize(), 0.5f);
        assertEquals(size - 4, side.getTextSize(), 0.5f);
        assertEquals(0xff000000, side.getCurrentTextColor());
    }

    @Test
    public void markerModesShowTheirPinsAndParts() {
        // An empty attribute set leaves the marker at its defaults.
        DynamicMarker marker = new DynamicMarker(activity, Robolectric.buildAttributeSet().build());
        View pinTop = marker.findViewById(R.id.frame_pin_top);
        marker.showPickup();
        // Pin drawables are identified by the resource they were created from.
        assertEquals(R.drawable.pin_pickup_top, shadowOf(pinTop.getBackground()).getCreatedFromResId());
        assertEquals(View.INVISIBLE, marker.findViewById(R.id.img_white_dot).getVisibility());
        marker.showDestination();
        assertEquals(R.drawable.pin_destination_top, shadowOf(pinTop.getBackground()).getCreatedFromResId());
        assertEquals(View.VISIBLE, marker.findViewById(R.id.img_white_dot).getVisibility());
        marker.showLoading();
        assertEquals(View.VISIBLE, marker.findViewById(R.id.progressWheel).getVisibility());
        marker.showError();
        assertEquals(R.drawable.pin_error, shadowOf(pinTop.getBackground()).getCreatedFromResId());
        marker.showPickup();   // the error pin goes with it
        assertEquals(R.drawable.pin_pickup_top, shadowOf(pinTop.getBackground()).getCreatedFromResId());
        assertNull(marker.findViewById(R.id.embedded_marker).getBackground());
        marker.hide();
        assertEquals(View.INVISIBLE, marker.findViewById(R.id.embedded_marker).getVisibility());
    }

    @Test
    public void fabHidesOnScrollDownAndShowsOnScrollUp() throws Exception {
        StandIn.server();
        StandIn.verifiedPassenger();
        ActivitySavedLocations places = Robolectric.buildActivity(ActivitySavedLocations.class).setup().get();
        FloatingActionButton fab = (FloatingActionButton) places.findViewById(R.id.fab_add_location);
        CoordinatorLayout coordinator = (CoordinatorLayout) fab.getParent();
        CoordinatorLayout.Behavior behavior = ((CoordinatorLayout.LayoutParams) fab.getLayoutParams()).getBehavior();
        View list = places.findViewById(R.id.rv_locations);
        // The behaviour takes part only in vertical nested scrolls.
        assertTrue(behavior.onStartNestedScroll(coordinator, fab, list, list, View.SCROLL_AXIS_VERTICAL));
        assertFalse(behavior.onStartNestedScroll(coordinator, fab, list, list, View.SCROLL_AXIS_HORIZONTAL));

        // the scrolls come through the coordinator, as the scrolling list sends them
        coordinator.onStartNestedScroll(list, list, View.SCROLL_AXIS_VERTICAL);
        // A positive dy, as when scrolling down, hides the button, and a negative dy shows it
        // again. waitFor lets the hide and show finish.
        coordinator.onNestedScroll(list, 0, 10, 0, 0);
        StandIn.waitFor("the button hidden", () -> fab.getVisibility() != View.VISIBLE);
        coordinator.onStartNestedScroll(list, list, View.SCROLL_AXIS_VERTICAL);
        coordinator.onNestedScroll(list, 0, -10, 0, 0);
        StandIn.waitFor("the button shown", () -> fab.getVisibility() == View.VISIBLE);
    }

    @Test
    public void rtlPreferencesMoveTheirSecondFrameRight() {
        ViewGroup parent = new FrameLayout(activity);
        RTLSwitchPreference toggle = new RTLSwitchPreference(activity, Robolectric.buildAttributeSet().build());
        RTLMultiSelectListPreference choices = new RTLMultiSelectListPreference(activity, Robolectric.buildAttributeSet().build());
        // Both preferences build their row the same way: a LinearLayout whose second child, at
        // index 1, is the frame that must have right gravity.
        for (View view : new View[]{toggle.getView(null, parent), choices.getView(null, parent)}) {
            RelativeLayout frame = (RelativeLayout) ((LinearLayout) view).getChildAt(1);
            assertEquals(Gravity.RIGHT, frame.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
        }
    }
}
