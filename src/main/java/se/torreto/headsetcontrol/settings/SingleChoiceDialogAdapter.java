/*
 * Builds the rows of a single-choice list dialog from a fixed array of items, checking only the
 * row at the selected position.
 */
package se.torreto.headsetcontrol.settings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

/** The rows of a single-choice dialog: one checkable row an item, the selected one checked */
public class SingleChoiceDialogAdapter extends BaseAdapter {
	private final LayoutInflater inflater;
	/**
	 * Position of the checked row; a value matching no position, such as -1, leaves every row
	 * unchecked.
	 */
	private final int selected;
	private final CharSequence[] items;
	private final int layout;

	public SingleChoiceDialogAdapter(Context context, int selected, CharSequence[] items) {
		this(context, selected, items, android.R.layout.select_dialog_singlechoice);
	}

	protected SingleChoiceDialogAdapter(Context context, int selected, CharSequence[] items, int layout) {
		this.inflater = LayoutInflater.from(context);
		this.selected = selected;
		this.items = items;
		this.layout = layout;
	}

	@Override
	public int getCount() {
		return items.length;
	}

	@Override
	public Object getItem(int position) {
		return items[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new row is inflated on each call and convertView is not reused; false keeps the
		// inflater from adding the row to parent, which the caller does itself.
		CheckedTextView row = (CheckedTextView) inflater.inflate(layout, parent, false);
		row.setText(items[position]);
		row.setChecked(position == selected);
		return row;
	}
}
