/*
 * Lets the user set a delay in milliseconds by dragging a dial image, mapping the dial angle
 * linearly between 4.5 and 272.5 degrees onto 100 to 800 ms. Two modes, click-and-hold
 * (Pref.DELAY) and multiclick (Pref.DOUBLECLICK_DELAY), each keep their own stored value.
 * Switching mode animates the dial to that mode's stored value on a worker thread. A second
 * background thread blinks an indicator at the current delay. The UI thread and both threads share
 * imageRotation, isRotating and turns, and lifecycle callbacks pause or end the blink thread
 * through two flags.
 */
package se.torreto.headsetcontrol.settings;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import se.torreto.headsetcontrol.R;
import se.torreto.headsetcontrol.enums.Pref;

/**
 * Extends SettingsBase, which supplies listView, adapter, prefManager, context, the fonts,
 * addFooter, fixTitle, rotateImage and getRotation used below.
 */
public class DelaySettings extends SettingsBase {
	
	// Used variables
	private ImageView blinker;
	/**
	 * Shows the whole-millisecond value of the dial, updated live while dragging and when the mode
	 * changes.
	 */
	private TextView currentMs;
	private TextView explanation;
	/**
	 * Acts as a two-position switch: setMode only ever sets its progress to 0 (multiclick) or 100
	 * (click-and-hold).
	 */
	private SeekBar toggleBar;
    /**
     * Set by the dial's own touch listener on a press and read by the list view's listener and by
     * the animation thread, which stops as soon as it is true.
     */
    private boolean isRotating = false;
    /**
     * Current dial angle in degrees; the drag handler clamps it to ROTATION_LIMITS, and the blink
     * thread converts it to the delay it waits.
     */
    private float imageRotation = 0;
    /**
     * Finger angle at the previous touch event, so each move adds only the change since then.
     */
    private float touchRotation = 0;
    private ImageView rotator = null;
    /**
     * With these limits, 450 ms maps to ((450-100)/700)*268+4.5 = 138.5 degrees, and 138.5 degrees
     * maps back to 450 ms.
     */
    private final float[] ROTATION_LIMITS = {4.5f, 272.5f}; // Image rotation limits
    private final float[] MS_LIMITS = {100, 800};     // Use these to convert degrees to milliseconds and the other way around
    private Object rotateLock = new Object();       // Used to lock the rotating thread from multiple instances
    private int turns = 0;                                   // Counts the turns started; only the latest one moves the dial
    private boolean blinkerOn = false;                       // Used to make the blinker blink
    private boolean runThread = true;                        // Used to stop the thread when app state is not running
    private boolean killThread = false;                      // Used to stop the thread when app closes
    /**
     * Starts in multiclick mode, matching the multiclick explanation text set further down.
     */
    private Pref delayMode = Pref.DOUBLECLICK_DELAY;
    private View header = null;

	
    /**
     * The header and footer are added before setListAdapter, which older Android versions require
     * for list headers.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        header = getLayoutInflater().inflate(R.layout.header_delay, null);
        TextView listText = (TextView) header.findViewById(R.id.listtext);
        listText.setTypeface(fontHeader);
        listText.setPaintFlags(Paint.SUBPIXEL_TEXT_FLAG | Paint.DITHER_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
        listText.setText(listText.getText().toString().toUpperCase());
        // Passing false makes the header non-selectable, so taps on the dial do not act as list
        // item clicks.
        listView.addHeaderView(header, null, false);
        addFooter();

        setListAdapter(adapter);
        fixTitle();

        // Rotating image stuff
        rotator = (ImageView) header.findViewById(R.id.rotator);
        rotator.setScaleType(ImageView.ScaleType.MATRIX);

        // Read into a float so the angle mapping below divides in floating point rather than
        // integer arithmetic.
        final float ms = prefManager.getPrefInt(delayMode);

        TextView currentMsMs = (TextView) header.findViewById(R.id.currentmsms);
        currentMsMs.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/dsdigi.ttf"));
        currentMsMs.setPaintFlags(Paint.SUBPIXEL_TEXT_FLAG | Paint.DITHER_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
        currentMsMs.setText("MS");
        currentMs = (TextView) header.findViewById(R.id.currentms);
        currentMs.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/dsdigi.ttf"));
        currentMs.setPaintFlags(Paint.SUBPIXEL_TEXT_FLAG | Paint.DITHER_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
        currentMs.setText(""+(int)ms);

        // Set the image's rotation once it has been laid out for the first time
        rotator.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressWarnings("deprecation")
			@Override
            public void onGlobalLayout() {

                // Set position of the image
                imageRotation = (((ms - MS_LIMITS[0])/(MS_LIMITS[1] - MS_LIMITS[0])) * (ROTATION_LIMITS[1] - ROTATION_LIMITS[0])) + ROTATION_LIMITS[0];
                rotateImage(rotator, imageRotation);

                // Removing the listener makes this run only once, so later layout passes do not
                // reset a dial the user has moved.
                rotator.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });

        // Set isRotating true if we touched the image
        rotator.setOnTouchListener( new View.OnTouchListener(){
            // Returns false so the press is not consumed here and the list view's listener also
            // sees it, records the starting angle and handles the drag.
            public boolean onTouch(View v, MotionEvent e) {
                switch(e.getAction()){
                    case MotionEvent.ACTION_DOWN:
                        isRotating = true;
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        isRotating = false;
                        break;
                }
                return false;
            }
        });

        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent e) {
                switch(e.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Only a press that started on the dial sets the reference angle; presses
                        // elsewhere leave the list to scroll.
                        if(isRotating) touchRotation = getRotation(e, rotator, header);
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        // Any lift or cancel saves the dial's current value for the active mode,
                        // even if the dial was not dragged.
                        prefManager.setPrefInt(delayMode, getMsFromDegrees(imageRotation));
                        isRotating = false;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if(isRotating) {

                            float newTouchRotation = getRotation(e, rotator, header);
                            // Moves negative angles into 0 to 360, so -30 becomes 330.
                            if(newTouchRotation < 0) newTouchRotation = 360 + newTouchRotation;

                            // Wraps the change to the short way round: moving from 350 to 10 gives
                            // -340, which becomes +20.
                            float addRotation = newTouchRotation - touchRotation;
                            if(addRotation > 180) addRotation -= 360;
                            else if(addRotation < -180) addRotation += 360;

                            imageRotation += addRotation;
                            touchRotation = newTouchRotation;

                            // Keep the image's position within one full turn
                            imageRotation = imageRotation % 360;

                            // Clamps to the dial's range; dragging past 272.5 holds the dial at
                            // 272.5, which is 800 ms.
                            if(imageRotation < ROTATION_LIMITS[0]) imageRotation = ROTATION_LIMITS[0];
                            else if(imageRotation > ROTATION_LIMITS[1]) imageRotation = ROTATION_LIMITS[1];

                            rotateImage(rotator, imageRotation);
                            currentMs.setText(""+getMsFromDegrees(imageRotation));
                        }
                        break;
                }

                // If we're rotating the image, drop the event here
                return isRotating;
            }
        });

        TextView toggleLeft = (TextView) header.findViewById(R.id.toggle_left);
        toggleLeft.setTypeface(fontDefault);
        // The left label selects multiclick and the right label selects click-and-hold.
        toggleLeft.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setMode(false);
			}
		});
        
        TextView toggleRight = (TextView) header.findViewById(R.id.toggle_right);
        toggleRight.setTypeface(fontDefault);
        toggleRight.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setMode(true);
			}
		});
        
        toggleBar = (SeekBar) header.findViewById(R.id.delay_toggle);
        toggleBar.setOnTouchListener(new View.OnTouchListener() {
			
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:
						// Posted so it runs after the SeekBar has handled the lift, because this
						// listener runs before the bar's own touch handling updates its progress.
						new Handler().post(new Runnable() {
							public void run() {
								// Snaps the bar to the nearer end; progress 51 or more selects
								// click-and-hold, and 50 or less selects multiclick.
								setMode(toggleBar.getProgress() > 50);
							}
						});
						break;
				}
				return false;
			}
		});
        
        explanation = (TextView) header.findViewById(R.id.toggle_explanation);
        explanation.setTypeface(fontDefault);
        explanation.setText(R.string.expl_multiclick);
        
        blinker = (ImageView) header.findViewById(R.id.blinker);

        {
            // Blink thread: loops until killThread is set, alternating the indicator between on
            // and off with timings based on the dial.
            new Thread(
                new Runnable() {
                    public void run() {

                        while(!killThread) {
                            // While paused, it only wakes once a second to check the flags and
                            // never touches the indicator.
                            if(!runThread) {
                                try { Thread.sleep(1000); continue; } catch(InterruptedException e) {}
                            }
                            try {

                                // Blinks the blinker according to the delay time
                                switch (delayMode) {
                                    // Click-and-hold keeps the light on for the delay and off for
                                    // 300 ms; multiclick flashes it on for 150 ms and keeps it off
                                    // for the delay.
                                    case DELAY:
                                        if(blinkerOn) Thread.sleep(getMsFromDegrees(imageRotation));
                                        else Thread.sleep(300);
                                        break;
                                    case DOUBLECLICK_DELAY:
                                        if(blinkerOn) Thread.sleep(150);
                                        else Thread.sleep(getMsFromDegrees(imageRotation));
                                        break;
                                }
                            } catch(InterruptedException e) {}

                            // The state flips on this thread, but the image can only be changed on
                            // the UI thread.
                            blinkerOn = !blinkerOn;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    blinker.setImageResource(blinkerOn ? R.drawable.blink_on : R.drawable.blink_off);
                                }
                            });
                        }
                    }
                }
            ).start();
        }
    }
    
    /**
     * Sets the mode of the settings window to either clickhold or multiclick
     * All UI changes are made here
     * @param clickhold if clickhold should be set or not
     */
    private void setMode(boolean clickhold) {

        // Sets the bar even when the change came from the bar itself, so a drag released mid-way
        // snaps to an end.
        toggleBar.setProgress(clickhold ? 100 : 0);

        delayMode = clickhold ? Pref.DELAY : Pref.DOUBLECLICK_DELAY;

        explanation.setText(clickhold ? R.string.expl_clickandhold : R.string.expl_multiclick);

        // Show the stored delay of the selected mode
        float ms = prefManager.getPrefInt(delayMode);
        // The stored preference is read again on each switch, so the dial shows what was last
        // saved for that mode.
        currentMs.setText(""+(int)ms);

        // Rotate to correct position
        rotateToDegrees((((ms - MS_LIMITS[0])/(MS_LIMITS[1] - MS_LIMITS[0])) * (ROTATION_LIMITS[1] - ROTATION_LIMITS[0])) + ROTATION_LIMITS[0]);
    }

    /**
     * Tries to rotate the rotator to the given angle
     * @param angle rotation goal
     */
    private void rotateToDegrees(final float angle) {
        // Each call takes a new turn number under the lock; starting a newer animation makes any
        // older one stop at its next step.
        final int turn;
        synchronized (rotateLock) {
            turn = ++turns;
        }
        new Thread(
            new Runnable() {
                public void run() {
                    // For example, from 250 to 20 degrees the difference is -230, which wraps to
                    // +130.
                    float addAngle = (angle-imageRotation)%360;
                    if(addAngle > 180) addAngle -= 360;
                    else if(addAngle < -180) addAngle += 360;

                    // This forces the direction to follow the sign of angle minus imageRotation,
                    // so in the example +130 becomes -230 and the dial turns back through its
                    // range instead of crossing the gap between the limits.
                    if(angle > imageRotation && addAngle < 0) addAngle += 360;
                    else if(angle < imageRotation && addAngle > 0) addAngle -= 360;

                    // Moves at most 5 degrees per step, with the last step taking whatever
                    // remains.
                    final float step = 5f;
                    while(true) {
                        synchronized (rotateLock) {
                            // The animation stops as soon as the user grabs the dial or a later turn
                            // starts, leaving the remaining angle unapplied.
                            if (isRotating || turn != turns) break;
                            float a;
                            if (addAngle > 0) {
                                if (addAngle > step) {
                                    addAngle -= step;
                                    a = step;
                                } else {
                                    a = addAngle;
                                    addAngle = 0;
                                }
                            } else {
                                if (addAngle < -step) {
                                    addAngle += step;
                                    a = -step;
                                } else {
                                    a = addAngle;
                                    addAngle = 0;
                                }
                            }
                            imageRotation += a;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    rotateImage(rotator, imageRotation);
                                }
                            });
                            // After the last step it pauses briefly and then ends.
                            if (addAngle == 0) {
                                try {
                                    Thread.sleep(15);
                                } catch (InterruptedException e) {
                                }
                                break;
                            }
                        }
                        // Sleeps outside the lock so newer turns and other threads can take the
                        // lock between steps.
                        try {
                            Thread.sleep(5);
                        } catch (InterruptedException e) {
                        }
                    }
                }
            }
        ).start();
    }

    /**
     * Converts degrees to ms
     * @param degrees to convert
     * @return converted value
     */
    private int getMsFromDegrees(float degrees) {
        // This is the inverse of the degree mapping, rounded to whole milliseconds so that a
        // stored delay maps back to itself.
        return Math.round((((degrees - ROTATION_LIMITS[0])/(ROTATION_LIMITS[1] - ROTATION_LIMITS[0])) * (MS_LIMITS[1] - MS_LIMITS[0])) + MS_LIMITS[0]);
    }

    /**
     * Resumes blinking when the screen returns to the foreground.
     */
    @Override
    public void onResume() {
        super.onResume();
        runThread = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses blinking without ending the thread, which then only wakes once a second.
        runThread = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Ends the blink loop the next time it checks the flag, after its current sleep.
        killThread = true;
    }

}
