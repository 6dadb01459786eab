package taxi.shiraz.passenger.activity;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

import ir.randoapp.passenger.R;

import taxi.shiraz.passenger.Frequencies;

public class ActivityTest extends BaseActivity {

    private final long durationMs = 500;
    private final int  sampleRate = 8000;
    /**
     * 500 ms at 8000 Hz gives 8000 * 500 / 1000 = 4000 samples. The long arithmetic keeps the
     * product from overflowing before the division.
     */
    private final int  sampleCount   = (int) ( sampleRate * durationMs / 1000); // Number of samples of audio we need to make.
    private final double samples[]   = new double[sampleCount];
    private       double frequency   = 440; // Hz
    /**
     * Two bytes per 16-bit sample, so 4000 samples need 8000 bytes.
     */
    private final byte   buffer[]    = new byte[2 *  sampleCount];

    Handler handler = new Handler ();
    /** The last tone's track, released when the next tone starts or the screen is destroyed. */
    private AudioTrack audioTrack;

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate (savedInstanceState);
        setContentView (R.layout.activity_test);

        findViewById (android.R.id.content).setOnTouchListener (new View.OnTouchListener ( ) {
            @Override
            public boolean onTouch (View v, MotionEvent event) {
                if (event.getAction () == MotionEvent.ACTION_DOWN) {
                    float x  = event.getX ( );
                    float y  = event.getY ( );
                    float x0 = x - v.getLeft ( );
                    // y0 is the touch height as a fraction of the view (the event's y is already
                    // inside the view). A fraction from 0 to 1 maps to the first through last
                    // entry of Frequencies.values.
                    float y0 = y / v.getHeight ( );

                    // The vertical touch position picks the tone frequency
                    frequency = Frequencies.values[(int) (y0 * (Frequencies.values.length - 1))];
                }

                // Returning false lets the view go on to fire its click listener, so the frequency
                // is already set when onClick builds the tone.
                return false;
            }
        });

        findViewById (android.R.id.content).setOnClickListener (new View.OnClickListener ( ) {
            @Override
            public void onClick (View v) {
                // The tone is built off the main thread. Playback is posted to the handler created
                // with the activity, so it runs on the main thread.
                final Thread thread = new Thread (new Runnable ( ) {
                    public void run () {
                        generateTone ();
                        handler.post (new Runnable ( ) {

                            public void run ( ) {
                                playTone ();
                            }
                        });
                    }
                });

                thread.start ( );
            }
        });
    }

    @Override
    protected void onDestroy () {
        super.onDestroy ( );
        if (audioTrack != null) audioTrack.release ( );
    }

    synchronized void generateTone ( ) {
// Fill out the array
        for (int i = 0; i < sampleCount; ++i) {
            // sampleRate / frequency is samples per cycle: at 440 Hz, 8000 / 440 is about 18.2
            // samples.
            samples[i] = Math.sin (2 * Math.PI * i / (sampleRate / frequency));
        }

        // Convert to 16 bit pcm sound array
        // assumes the sample buffer is normalised.
        int idx = 0;
// in 200 sample we rise
        for (int i = 0; i < 200; ++i) {
            // Linear ramp over 200 samples (25 ms at 8000 Hz), e.g. sample 100 plays at half
            // amplitude.
            short val = (short) (samples[i] * Short.MAX_VALUE * i / 200);
// in 16 bit wav PCM, first byte is the low order byte
            buffer[idx++] = (byte) (val & 0x00ff);
            // Masking before the unsigned shift keeps the sign bits of negative samples out of the
            // high byte.
            buffer[idx++] = (byte) ((val & 0xff00) >>> 8);
        }

        // The three loops together fill exactly sampleCount samples, which needs sampleCount of at
        // least 400.
        for (int i = 200; i < sampleCount - 200; ++i) {
            short val = (short) (samples[i] * Short.MAX_VALUE);
// in 16 bit wav PCM, first byte is the low order byte
            buffer[idx++] = (byte) (val & 0x00ff);
            buffer[idx++] = (byte) ((val & 0xff00) >>> 8);

        }

        for (int i = sampleCount - 200; i < sampleCount; ++i) {
            // The fade-out factor runs from 200/200 down to 1/200, mirroring the rise.
            short val = (short) (samples[i] * Short.MAX_VALUE * (sampleCount - i) / 200);
// in 16 bit wav PCM, first byte is the low order byte
            buffer[idx++] = (byte) (val & 0x00ff);
            buffer[idx++] = (byte) ((val & 0xff00) >>> 8);
        }

    }

    synchronized void playTone ( ) {
        if (audioTrack != null) audioTrack.release ( );
        // MODE_STATIC needs the whole buffer written before play(), and the track size must match
        // buffer.length.
        audioTrack = new AudioTrack (AudioManager.STREAM_MUSIC,
                sampleRate,
                AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                buffer.length,
                AudioTrack.MODE_STATIC);
        audioTrack.write (buffer, 0, buffer.length);
        audioTrack.play ( );
    }
}
