package se.torreto.headsetcontrol.settings;

import android.os.Bundle;

import se.torreto.headsetcontrol.MainService;
import se.torreto.headsetcontrol.R;
import se.torreto.headsetcontrol.enums.ListItemType;

/**
 * Advanced mode's Extras: a test list where MainService writes each button event and decided
 * action while this screen is in front.
 */
public class ExtrasSettings extends SettingsBase {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addFooter();
		setListAdapter(adapter);
		fixTitle();

		adapter.addItem(getString(R.string.testing_act), ListItemType.SEPARATOR, -1, null);
		// MainService removes the row with id 1 when it writes the first event.
		adapter.addItem(getString(R.string.testing_default), ListItemType.TEXT, 1, null);
	}

	@Override
	public void onResume() {
		super.onResume();
		MainService.getInstance().debugAdapter = adapter;
	}

	@Override
	protected void onPause() {
		super.onPause();
		MainService.getInstance().debugAdapter = null;
	}
}
