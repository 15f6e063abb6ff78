/*
 * Runs a settings screen whose list header holds a rotary knob with three marker angles, one per
 * UI mode. A press on the knob image raises a flag. The list's touch listener then turns the knob
 * by the change in touch angle and, on release, picks the nearest marker. A release or a tap on
 * one of the three wheel buttons calls rotateToOption. Its background thread animates the knob in
 * small steps and, if no later drag or tap intervened, calls setUi on the UI thread, which stores
 * the mode and rebuilds the list for it.
 */
package se.torreto.headsetcontrol.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ImageView;

import se.torreto.headsetcontrol.R;
import se.torreto.headsetcontrol.enums.ListItemType;
import se.torreto.headsetcontrol.enums.Pref;

public class MainSettings extends SettingsBase {

    /**
     * Set by the knob's own touch listener and read by the list's listener and by the animation
     * thread; volatile so the background thread sees a new drag.
     */
    private volatile boolean isRotating = false;
    /**
     * Knob angle in degrees as last drawn. It is never wrapped, so after several turns it can sit
     * a multiple of 360 away from a marker, which is why distances below are taken modulo 360.
     */
    private float imageRotation = 0;
    /**
     * Touch angle at the previous event, so each move adds only the change since then.
     */
    private float touchRotation = 0;
    private ImageView rotator = null;

    /**
     * Marker angles in degrees, indexed by UI mode (0 off, 1 easy, 2 advanced), matching the wheel
     * buttons and the cases in setUi.
     */
    private final float[] rotationPoints = {100, -2, -82};

    private final Object rotateLock = new Object();
    // Counts the wheel turns started; only the latest one moves the knob.
    private int turns = 0;
    /**
     * -1 means no mode has been shown yet; setUi treats that as the first build.
     */
    private int currentUiMode = -1;

    private View header = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        header = getLayoutInflater().inflate(R.layout.header, null);

        // Set up the UI
        listView.addHeaderView(header, null, false);
        addFooter();
        setListAdapter(adapter);
        fixTitle();

        rotator = header.findViewById(R.id.rotator);
        rotator.setScaleType(ImageView.ScaleType.MATRIX);

        // Set up the touch-related functions with the image
        rotator.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent e) {
                switch (e.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        isRotating = true;
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        isRotating = false;
                        break;
                    }
                }
                // Returning false leaves the event unconsumed; the list's listener does the
                // turning, using only the flag set here.
                return false;
            }
        });

        // Set up the variables for the rotation
        listView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent e) {
                switch (e.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        // Only a press that started on the knob records a starting angle; presses
                        // elsewhere leave the list alone.
                        if (isRotating)
                            touchRotation = getRotation(e, rotator, header);
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        if (isRotating) {
                            int bestOption = 0;
                            float bestDegrees = 360;

                            // Find the closest marker on the knob
                            for (int i = 0; i < rotationPoints.length; i++) {
                                float diff;

                                // Angular distance to each marker, folded into 0..180. Example:
                                // imageRotation 370 and marker -2 give 372, which becomes 12 after
                                // % 360; marker 100 gives 270, which becomes -90 and then 90; so
                                // marker 1 wins with 12.
                                if (rotationPoints[i] > imageRotation)
                                    diff = rotationPoints[i] - imageRotation;
                                else
                                    diff = imageRotation - rotationPoints[i];

                                if (diff < 0)
                                    diff *= -1;

                                diff %= 360;

                                if (diff > 180)
                                    diff -= 360;

                                if (diff < 0)
                                    diff *= -1;

                                // Strict less-than keeps the earlier marker on a tie.
                                if (diff < bestDegrees) {
                                    bestDegrees = diff;
                                    bestOption = i;
                                }
                            }

                            // Rotate to the closest marker. The drag ends first, as the animation
                            // stops while one is on.
                            isRotating = false;
                            rotateToOption(bestOption);
                        }
                        break;
                    }
                    case MotionEvent.ACTION_MOVE: {
                        if (isRotating) {
                            float newTouchRotation = getRotation(e, rotator, header);
                            // Adds only the angle change since the last event, so the knob turns
                            // with the finger instead of jumping to the touch angle.
                            imageRotation = imageRotation + (newTouchRotation - touchRotation);
                            touchRotation = newTouchRotation;
                            rotateImage(rotator, imageRotation);
                        }
                        break;
                    }
                }
                // Returning true while dragging consumes the event, so the list's own touch
                // handling does not also act on it.
                return isRotating;
            }
        });

        // Set up the onclick actions for all wheelbuttons
        header.findViewById(R.id.wheelbuttonOff).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The numbers passed here are both UI modes and indices into rotationPoints.
                rotateToOption(0);
            }
        });
        header.findViewById(R.id.wheelbuttonEasy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rotateToOption(1);
            }
        });
        header.findViewById(R.id.wheelbuttonAdvanced).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rotateToOption(2);
            }
        });

        // Default
        setUi(prefManager.getPrefInt(Pref.UI_MODE));

        // If check for conflicts option is enabled
        if (prefManager.getPrefBoolean(Pref.CHECK_CONFLICTS))
            checkForConflicts(false);
    }

    /**
     * Helper method to rotate the knob to a preset position
     *
     * @param option The preset option to rotate to
     */
    private void rotateToOption(int option) {
        final float targetRotation = rotationPoints[option];
        final int turn;
        synchronized (rotateLock) {
            // Each call takes a new ticket under the lock; an older animation sees turns moved on
            // and stops.
            turn = ++turns;
        }
        Thread rotation = new Thread(new Runnable() {
            public void run() {
                // Shortest signed path to the target. Example: from 100 to -82, (-182) % 360 is
                // -182, which is below -180, so 178 is used and the knob turns forward to 278,
                // which draws the same as -82.
                float rotationRemainder = (targetRotation - imageRotation) % 360;
                if (rotationRemainder > 180)
                    rotationRemainder -= 360;
                else if (rotationRemainder < -180)
                    rotationRemainder += 360;

                while (true) {
                    synchronized (rotateLock) {
                        // A new drag on the knob or a later tap ends this animation, and its mode
                        // is not applied.
                        if (!isRotating && turn == turns) {
                            float thisRotation = 0;
                            // Each pass moves at most 5 degrees and then sleeps 5 ms outside the
                            // lock; a remainder of 12 moves 5, then 5, then 2.
                            if (rotationRemainder > 0) {
                                if (rotationRemainder > 5) {
                                    rotationRemainder = rotationRemainder - 5;
                                    thisRotation = 5;
                                } else {
                                    thisRotation = rotationRemainder;
                                    rotationRemainder = 0;
                                }
                            } else if (rotationRemainder < -5) {
                                rotationRemainder = rotationRemainder + 5;
                                thisRotation = -5;
                            } else {
                                thisRotation = rotationRemainder;
                                rotationRemainder = 0;
                            }

                            imageRotation += thisRotation;
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    rotateImage(rotator, imageRotation);
                                }
                            });
                            // After the final step it waits 15 ms and then applies the mode on the
                            // UI thread, since setUi changes the adapter and views.
                            if (rotationRemainder == 0) {
                                try {
                                    Thread.sleep(15);
                                } catch (InterruptedException e) {
                                }
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        setUi(option);
                                    }
                                });
                                return;
                            }
                        } else {
                            // Ends without applying the mode.
                            return;
                        }
                    }
                    try {
                        Thread.sleep(5);
                    } catch (InterruptedException e) {
                    }
                }
            }
        });
        rotation.start();
    }

    /**
     * Method that creates the UI depending on the wheelbutton chosen
     *
     * @param uiMode The wheelbutton to create the UI for
     */
    private void setUi(final int uiMode) {
        // If this is the first time creating the UI, rotate directly to the set uiMode
        if (currentUiMode == -1) {
            // First build: the angle is set directly, without animation, on the first global
            // layout pass. The listener removes itself so it runs once, and this path clears
            // nothing from the adapter.
            rotator.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                public void onGlobalLayout() {
                    imageRotation = rotationPoints[uiMode];
                    rotateImage(rotator, imageRotation);
                    rotator.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            });
        } else { // Setting up uimode if one has been set before
            // Choosing the mode already shown returns here, leaving the list and the stored
            // preference unchanged.
            if (uiMode != currentUiMode)
                adapter.empty();
            else // If this uimode is set, return
                return;
        }
        // Setting currentuimode to the new uimode
        currentUiMode = uiMode;
        // Stored so the next onCreate restores this mode.
        prefManager.setPrefInt(Pref.UI_MODE, uiMode);
        // Section heading taken from the ui_mode_title array, indexed by mode.
        adapter.addItem(getResources().getStringArray(R.array.ui_mode_title)[uiMode], ListItemType.HEADSEPARATOR, -1, null);

        // Add an adapter list depending on what wheelbutton was activated
        switch (uiMode) {
            case 0: {
                adapter.addItem(getString(R.string.off_text), ListItemType.UIMODE_OFF, -1, new String[]{"html"});
                // Clearing the item listener stops the advanced-mode category clicks from staying
                // active after a switch.
                listView.setOnItemClickListener(null);
                break;
            }
            case 1: {
                adapter.addItem(null, ListItemType.UIMODE_EASY, -1, null);
                listView.setOnItemClickListener(null);
                break;
            }
            case 2: {
                adapter.addItem(getString(R.string.adv_buttonsettings), ListItemType.CATEGORY, 1, null);
                adapter.addItem(getString(R.string.adv_appsettings), ListItemType.CATEGORY, 2, null);
                adapter.addItem(getString(R.string.adv_clickdelay), ListItemType.CATEGORY, 3, null);
                adapter.addItem(getString(R.string.adv_extras), ListItemType.CATEGORY, 4, null);
                // Launch the activity depending on what category was clicked
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                        v.setSelected(false);
                        // Switches on the row id; cases 1 to 4 line up with the numbers given to
                        // the four category rows above.
                        switch ((int) id) {
                            case 1:
                                startActivity(new Intent(context, OptionsSettings.class));
                                break;
                            case 2:
                                startActivity(new Intent(context, GeneralSettings.class));
                                break;
                            case 3:
                                startActivity(new Intent(context, DelaySettings.class));
                                break;
                            case 4:
                                startActivity(new Intent(context, ExtrasSettings.class));
                                break;
                        }
                    }
                });
                break;
            }
        }

        // Refreshes the list after its items change.
        adapter.notifyDataSetChanged();
    }
}
