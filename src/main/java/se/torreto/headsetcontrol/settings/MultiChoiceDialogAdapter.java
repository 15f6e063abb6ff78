package se.torreto.headsetcontrol.settings;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.FrameLayout;

/**
 * The rows of a dialog where several items can be selected. Each row shows its own selected
 * state: the dialog's list is in single-choice mode, and a row that is itself Checkable would be
 * re-checked by the list, so the check box sits inside a plain frame.
 */
public class MultiChoiceDialogAdapter extends SingleChoiceDialogAdapter {
	private final boolean[] selected;

	public MultiChoiceDialogAdapter(Context context, boolean[] selected, CharSequence[] items) {
		super(context, -1, items, android.R.layout.select_dialog_multichoice);
		this.selected = selected;
	}

	public boolean getSelected(int position) {
		return selected[position];
	}

	public void setSelected(int position, boolean value) {
		selected[position] = value;
	}

	public boolean[] getSelected() {
		return selected;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		FrameLayout row = new FrameLayout(parent.getContext());
		CheckedTextView text = (CheckedTextView) super.getView(position, null, row);
		text.setChecked(selected[position]);
		row.addView(text);
		return row;
	}
}
