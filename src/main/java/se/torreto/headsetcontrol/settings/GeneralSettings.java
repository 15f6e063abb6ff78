/*
 * Builds the general settings screen as one list: separator rows, checkbox rows and a target-app
 * dialog row, added to the shared adapter in a fixed order. Each preference row uses its Pref
 * ordinal as its id, so a click maps back to its preference through Pref.findPosition. Checkbox
 * clicks flip the value and write it to the row's extra, the view and the stored preference. The
 * target-app row opens a single-choice dialog. Its callback relies on tempListPos and tempExtra,
 * which the click handler sets before opening it.
 */
package se.torreto.headsetcontrol.settings;

import static se.torreto.headsetcontrol.enums.ListItemType.CHECKBOX;
import static se.torreto.headsetcontrol.enums.ListItemType.DIALOG;
import static se.torreto.headsetcontrol.enums.ListItemType.SEPARATOR;
import static se.torreto.headsetcontrol.enums.ListItemType.VOLUMERESET;
import static se.torreto.headsetcontrol.enums.Pref.FEEDBACK_LAUNCH;
import static se.torreto.headsetcontrol.enums.Pref.FEEDBACK_PHONE;
import static se.torreto.headsetcontrol.enums.Pref.FEEDBACK_TRACKS;
import static se.torreto.headsetcontrol.enums.Pref.FEEDBACK_VOL;
import static se.torreto.headsetcontrol.enums.Pref.HTC_REDIAL_FIX;
import static se.torreto.headsetcontrol.enums.Pref.NOTIFICATION;
import static se.torreto.headsetcontrol.enums.Pref.TARGET_APP;
import static se.torreto.headsetcontrol.enums.Pref.UNLOCK_SCREEN;
import static se.torreto.headsetcontrol.enums.Pref.WAKE_SCREEN;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Locale;

import se.torreto.headsetcontrol.AppManager;
import se.torreto.headsetcontrol.R;
import se.torreto.headsetcontrol.enums.Pref;

public class GeneralSettings extends SettingsBase {

	SeekBar delaySeekBar, earprotSeekBar, doubleclickDelaySeekBar,volMinSeekBar;
	TextView delayCurrent, earprotCurrent,  doubleclickDelayCurrent,volMinCurrent;
	View delayView, earprotView, doubleclickDelayView,volMinView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addFooter(true);

		setListAdapter(adapter);
		fixTitle();

		// Audio feedback
		adapter.addItem(getString(R.string.audio_feedback), SEPARATOR, -1, null);
		Pref[] prefsFeedback = new Pref[] { FEEDBACK_TRACKS, FEEDBACK_LAUNCH, FEEDBACK_VOL, FEEDBACK_PHONE };
		for (Pref curPref : prefsFeedback) {
			boolean feedback = prefManager.getPrefBoolean(curPref);
			// A checkbox row's extra is a pair: the checked state as "true"/"false" and the
			// drawable id as a string; click handling later replaces index 0 and keeps index 1.
			adapter.addItem(curPref.getLabel(context), CHECKBOX, curPref.ordinal(),
					new String[] { feedback ? "true" : "false", String.valueOf(R.drawable.checkbox_note) });
		}

		//Volume settings
		adapter.addItem(getString(R.string.volume_settings), SEPARATOR, -1, null);
		adapter.addItem(getString(R.string.rise_start),	VOLUMERESET, -1,null);

		// Functionality settings
		adapter.addItem(getString(R.string.functionality_settings), SEPARATOR, -1, null);
		//Target App
		Pref pref = TARGET_APP;
		String curString = prefManager.getPrefString(pref);
		// An empty stored value is shown as the "none" text; any other value is shown as the
		// targeted app's label looked up through AppManager.
		adapter.addItem(getString(R.string.target_app),	DIALOG, pref.ordinal(), new String[] { curString.equals("") ?
		 getString(R.string.target_app_none) :
		 getString(R.string.targeted) + ": " + new AppManager().getApplicationLabel(context,curString) });

		pref = WAKE_SCREEN;
		boolean wakeScreen = prefManager.getPrefBoolean(pref);
		adapter.addItem(getString(R.string.wake_screen), CHECKBOX, pref.ordinal(), new String[] { wakeScreen ? "true" : "false", String.valueOf(R.drawable.checkbox_circle) });

		pref = UNLOCK_SCREEN;
		// The unlock row is shown checked only when wake is also on, so with wake off and unlock
		// stored true the row starts unchecked.
		boolean unlockScreen = wakeScreen && prefManager.getPrefBoolean(pref);
		adapter.addItem(getString(R.string.unlock_screen), CHECKBOX, pref.ordinal(), new String[] { unlockScreen ? "true" : "false",	String.valueOf(R.drawable.checkbox_circle) });

		pref = NOTIFICATION;
		boolean notification = prefManager.getPrefBoolean(pref);
		adapter.addItem(getString(R.string.notification), CHECKBOX, pref.ordinal(), new String[] { notification ? "true" : "false",String.valueOf(R.drawable.checkbox_circle) });

	// Locale.ENGLISH keeps the lowercase match independent of the device language.
	if (Build.MANUFACTURER.toLowerCase(Locale.ENGLISH).contains("htc")) {
		    // Show only for HTC devices
			pref = HTC_REDIAL_FIX;
			boolean htcFix = prefManager.getPrefBoolean(pref);
			adapter.addItem(getString(R.string.htc_redial_fix),CHECKBOX, pref.ordinal(), new String[] { htcFix ? "true" : "false",String.valueOf(R.drawable.checkbox_circle)});
		}

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Saved so the target-app dialog callback can update this row after the click
				// handler has returned.
				tempListPos = position;
				tempExtra = (TextView) view.findViewById(R.id.listextra);
				Pref pref;
				CheckBox checkbox;
				boolean newValue;
				pref = Pref.findPosition((int) id);
				checkbox = (CheckBox) view.findViewById(R.id.checkbox);

				if (checkbox != null) {
					newValue = !checkbox.isChecked();
					switch (pref) {
						case WAKE_SCREEN:
							// Assumes the unlock row sits directly after the wake row, as added in
							// onCreate; getChildAt indexes visible children, so the next view may
							// be null and is then skipped.
							View nextItem = parent.getChildAt(parent.indexOfChild(view) + 1);
							CheckBox nextCheckBox = null;
							if (nextItem != null) nextCheckBox = (CheckBox) nextItem.findViewById(R.id.checkbox);
							boolean newNextValue;

							if (newValue) {
								adapter.enableItem(UNLOCK_SCREEN.ordinal());
								newNextValue = prefManager.getPrefBoolean(UNLOCK_SCREEN);
							} else {
								adapter.disableItem(UNLOCK_SCREEN.ordinal());
								// Only the shown state is cleared; the stored unlock preference is
								// left as is, so turning wake back on restores it from
								// prefManager.
								newNextValue = false;
							}

							if (nextCheckBox != null) {
								nextCheckBox.setEnabled(newValue);
								nextCheckBox.setChecked(newNextValue);
							}

							// Updates the unlock row's extra at position + 1 even when its view
							// was not found, so the state is right when the row is drawn again.
							adapter.setExtra(tempListPos + 1, new String[] { newNextValue ? "true" : "false", adapter.getExtra(tempListPos + 1)[1] });
							break;
					}
					// Runs for every checkbox row, including wake, after any special case, so the
					// clicked row's own state is always written last.
					adapter.setExtra(tempListPos, new String[] { newValue ? "true" : "false", adapter.getExtra(tempListPos)[1] });
					checkbox.setChecked(newValue);
					prefManager.setPrefBoolean(pref, newValue);
					adapter.notifyDataSetChanged();
				} else {
					switch (pref) {
						case TARGET_APP:
							showTargetAppDialog();
							break;
					}
				}

			}
		});

	}

	/**
	 * Shows the target app dialog
	 */
	private void showTargetAppDialog() {
		// Index 0 of the returned array holds the stored values compared with the preference, and
		// index 1 holds the display labels in the same order.
		tempAppList = new AppManager().getReceivers(context);

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		// The position of the current preference among the values becomes both the dialog's
		// preselected item and the adapter's highlight.
		int valueIndex = getValueIndex(tempAppList[0], prefManager.getPrefString(TARGET_APP));
		final SingleChoiceDialogAdapter adapter = new SingleChoiceDialogAdapter(context, valueIndex, tempAppList[1]);

		builder.setTitle(getString(R.string.target_app));
		builder.setSingleChoiceItems(adapter, valueIndex, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				// An empty value entry stands for no target and gets the "none" text, matching how
				// onCreate labels the row.
				String appString = tempAppList[0][item].equals("") ?
						getString(R.string.target_app_none) : getString(R.string.targeted) + ": " + tempAppList[1][item];
				try {
					tempExtra.setText(appString);
				} catch (Exception e) {}
				// The dialog row's extra holds only the text, unlike checkbox rows, which also
				// carry a drawable id.
				GeneralSettings.this.adapter.setExtra(tempListPos, new String[] { appString });
				GeneralSettings.this.adapter.notifyDataSetChanged();
				// The raw value string, not the label, is stored, so it can be compared with
				// tempAppList[0] the next time the dialog opens.
				prefManager.setPrefString(TARGET_APP, (String) tempAppList[0][item]);
				dialog.dismiss();
			}
		});
		AlertDialog alert = builder.create();
		alert.getListView().setDividerHeight(0);
		alert.show();
	}
}
