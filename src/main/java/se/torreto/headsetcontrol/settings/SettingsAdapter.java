/*
 * Backs a settings list view with four parallel lists (label, row type, id, extra strings) that
 * addItem, removeItem and empty keep in step by position, plus a separate list of disabled ids.
 * getView picks a layout from the row's type and fills it from the row's label and extras. For
 * some types it also wires controls that read and write preferences through PrefManager or call
 * back into the hosting SettingsBase context. After the per-type switch, shared steps set the
 * label (upper-cased for headers), turn HTML labels into clickable links restyled by
 * StyledURLSpan, and apply the default font to the extra and phone labels.
 */
package se.torreto.headsetcontrol.settings;

import static android.util.TypedValue.COMPLEX_UNIT_SP;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.text.Html;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;

import se.torreto.headsetcontrol.PrefManager;
import se.torreto.headsetcontrol.R;
import se.torreto.headsetcontrol.enums.ListItemType;
import se.torreto.headsetcontrol.enums.Pref;

/** Adapter that defines a list with various elements */
public class SettingsAdapter extends BaseAdapter {
	/**
	 * Row labels; index i in all four row lists describes the same row, so every change must touch
	 * all four together.
	 */
	private ArrayList<String> listItems = new ArrayList<>();
	/**
	 * Each row's type; its ordinal is the view type reported to the list.
	 */
	private ArrayList<ListItemType> listTypes = new ArrayList<>();
	/**
	 * Row ids; removeItem, disableItem and isEnabled find rows by these rather than by position.
	 */
	private ArrayList<Long> listIds = new ArrayList<>();
	/**
	 * Per-row extra strings whose meaning depends on the row type, such as a value label, an icon
	 * resource id written as text, or "true" for a checked box; entries may be null.
	 */
	private ArrayList<String[]> listExtras = new ArrayList<>();
	/**
	 * Ids of rows shown as disabled; kept apart from the row lists, so removeItem and empty leave
	 * this list unchanged.
	 */
	private final ArrayList<Long> listDisabled = new ArrayList<>();
	/**
	 * Percent per seek bar step for the minimum volume slider; with a max of 20 steps the slider
	 * spans 0 to 100 percent.
	 */
	private final int STEP_VOL_MIN = 5;
	LayoutInflater inflater;
	private final Context context;
	private final Typeface fontDefault;
	private final Typeface fontHeader;

	public SettingsAdapter(LayoutInflater inflater, Context context) {
		this.inflater = inflater;
		this.context = context;

		// Both typefaces are loaded once from asset paths stored as string resources, then reused
		// for every row.
		this.fontDefault = Typeface.createFromAsset(context.getAssets(), context.getText(R.string.font_default).toString());
		this.fontHeader = Typeface.createFromAsset(context.getAssets(), context.getText(R.string.font_header).toString());
	}

	/**
	 * Appends one row to the end of all four lists; duplicate ids are accepted, but later id
	 * lookups find only the first.
	 */
	public void addItem(String item, ListItemType type, long id, String[] extras) {
		listItems.add(item);
		listTypes.add(type);
		listIds.add(id);
		listExtras.add(extras);
	}

	public void removeItem(long id) {
		// indexOf boxes the id and compares with equals, giving the first matching row or -1 when
		// absent, in which case nothing is removed.
		int pos = listIds.indexOf(id);
		if (pos != -1) {
			listItems.remove(pos);
			listTypes.remove(pos);
			listIds.remove(pos);
			listExtras.remove(pos);
		}
	}

	@Override
	public int getCount() {
		return listItems.size();
	}

	@Override
	public Object getItem(int position) {
		return listItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return listIds.get(position);
	}

	@Override
	public int getItemViewType(int position) {
		// The ordinal lies in 0 to getViewTypeCount()-1, as the list requires.
		return listTypes.get(position).ordinal();
	}

	@Override
	public int getViewTypeCount() {
		return ListItemType.values().length;
	}

	@Override
	public boolean areAllItemsEnabled() {
		// Returning false makes the list ask isEnabled for each position.
		return false;
	}

	public void disableItem(long id) {
		// Adding the same id twice stores it twice; one enableItem call then removes only one
		// copy.
		listDisabled.add(id);
	}

	public void enableItem(long id) {
		// With a long argument this boxes to Long and calls remove(Object), dropping the first
		// matching id rather than an index.
		listDisabled.remove(id);
	}

	@Override
	public boolean isEnabled(int position) {
		// Disabled state follows the row's id, so it stays with the row if the row's position
		// changes.
		return !listDisabled.contains(listIds.get(position));
	}

	public String[] getExtra(int position) {
		return listExtras.get(position);
	}

	public void setExtra(int position, String[] extra) {
		listExtras.set(position, extra);
	}

	/**
	 * Replaces the four row lists with new empty ones; the disabled ids are kept.
	 */
	public void empty() {
		listItems = new ArrayList<>();
		listTypes = new ArrayList<>();
		listIds = new ArrayList<>();
		listExtras = new ArrayList<>();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Maps the ordinal back to the enum value that selects the row layout.
		ListItemType thisType = ListItemType.findPosition(getItemViewType(position));
		TextView listText = null;
		TextView listExtra = null;
		TextView listPhone = null;
		// isUpper upper-cases the label and isHtml parses it as HTML; viewText ends up in
		// listExtra when that view is set.
		boolean isUpper = false;
		boolean isHtml = false;
		int customViewBg=0;
		String viewText = "";

		String[] currentExtra;
		// A new row view is always inflated; convertView is not reused
		View rowView = null;

		switch (thisType) {
			case SEPARATOR:
				// Header rows use the header font and upper-cased labels.
				rowView = inflater.inflate(R.layout.listitem_separator, null);
				listText = (TextView) rowView.findViewById(R.id.listtext);
				listText.setTypeface(fontHeader);
				isUpper = true;
			  break;
			case HEADSEPARATOR:
				rowView = inflater.inflate(R.layout.listitem_headseparator, null);
				listText = (TextView) rowView.findViewById(R.id.listtext);
				listText.setTypeface(fontHeader);
				isUpper = true;
				break;
			case HEADSEPARATORCENTER:
				rowView = inflater.inflate(R.layout.listitem_headseparatorcenter, null);
				listText = (TextView) rowView.findViewById(R.id.listtext);
				listText.setTypeface(fontHeader);
				isUpper = true;
				break;
			case DIALOG:
				rowView = inflater.inflate(R.layout.listitem_dialog, null);
				listText = (TextView) rowView.findViewById(R.id.listtext);
				listText.setTypeface(this.fontDefault);
				isUpper = false;
				currentExtra = listExtras.get(position);
				listExtra = (TextView) rowView.findViewById(R.id.listextra);
				// The first extra, when present and not empty, becomes the right-hand value text.
				if (currentExtra != null && currentExtra.length > 0 && !currentExtra[0].equals("")) {
					viewText = currentExtra[0];
				}
				break;
			case CATEGORY:
				rowView = inflater.inflate(R.layout.listitem_category, null);
				listText = (TextView) rowView.findViewById(R.id.listtext);
				listText.setTypeface(this.fontDefault);
				isUpper = false;
				currentExtra = listExtras.get(position);
				listExtra = (TextView) rowView.findViewById(R.id.listextra);
				// Without a first extra the icon is hidden and the text aligned left; otherwise
				// the first extra is parsed as a decimal drawable resource id.
				if (currentExtra == null || currentExtra.length <= 0 || currentExtra[0].equals("")) {
					rowView.findViewById(R.id.icon).setVisibility(View.GONE);
					listText.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
				} else {
					((ImageView) rowView.findViewById(R.id.icon)).setImageResource(Integer.parseInt(currentExtra[0]));
				}
				break;
			case DEBUG:
				rowView = inflater.inflate(R.layout.listitem_debug, null);
				listText = (TextView) rowView.findViewById(R.id.listtext);
				listText.setTypeface(this.fontDefault);
				listExtra = (TextView) rowView.findViewById(R.id.listextra);
				currentExtra = listExtras.get(position);
				if (currentExtra != null && currentExtra.length > 0) {
					viewText = currentExtra[0];

					// The second extra selects the text colour
					if (currentExtra.length > 1) {
						// Codes "u" and "d" get the same grey, "a" the theme text colour and "s"
						// red; any other code keeps the layout's colour.
						if (currentExtra[1].equals("u")) {
							listText.setTextColor(Color.parseColor("#878787"));
						} else if (currentExtra[1].equals("d")) {
							listText.setTextColor(Color.parseColor("#878787"));
						} else if (currentExtra[1].equals("a")) {
							listText.setTextColor(context.getResources().getColor(R.color.textColor));
						} else if (currentExtra[1].equals("s")) {
							listText.setTextColor(Color.rgb(200, 5, 5));
						}
					}
				}
				break;
			case TEXT:
				rowView = inflater.inflate(R.layout.listitem_text, null);
				listText = (TextView) rowView.findViewById(R.id.listtext);
				listText.setTypeface(this.fontDefault);
				currentExtra = listExtras.get(position);
				if (currentExtra != null && currentExtra.length > 0) {
					// Any non-empty extras array marks the label as HTML, whatever its contents.
					isHtml = true;
				}
				break;
			case COPYRIGHT:
				rowView = inflater.inflate(R.layout.listitem_copyright, null);
				((TextView) rowView.findViewById(R.id.listtext)).setTypeface(this.fontDefault);
				listText = null;    // Needs to be manually set to null to disable the general processing below
				break;
			case UIMODE_OFF:
				rowView = inflater.inflate(R.layout.listitem_off, null);
				listText = (TextView) rowView.findViewById(R.id.listtext);
				listText.setTypeface(this.fontDefault);
				currentExtra = listExtras.get(position);
				if (currentExtra != null && currentExtra.length > 0) {
					isHtml = true;
				}
				TextView linktxt = (TextView) rowView.findViewById(R.id.link);
				linktxt.setTypeface(this.fontDefault);
				linktxt.setPaintFlags(Paint.SUBPIXEL_TEXT_FLAG | Paint.DITHER_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
				// Opens a fixed web page in another app; FLAG_ACTIVITY_NEW_TASK lets the start
				// work from any context, and the other flags keep that activity out of history and
				// recents.
				linktxt.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						context.startActivity(new Intent(Intent.ACTION_VIEW).

								setData(Uri.parse("http://www.headset-vendor.example")).addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS));
					}
				});
				break;
			case UIMODE_EASY:
				int[][] easymodeheaders;
				int[][] easymode;
				// REMOTE_MODE 2 selects the three-button layout with section headers; any other
				// value uses the two-button layout with no headers.
				if (PrefManager.getInstance(context).getPrefInt(Pref.REMOTE_MODE) == 2) {
					//Three layout
					rowView = inflater.inflate(R.layout.listitem_easy_three, null);
					// Each pair holds a view id inside the inflated row and the string resource to
					// place in it.
					easymodeheaders = new int[][]{
							{R.id.header1, R.string.upper_button},
							{R.id.header2, R.string.middle_button},
							{R.id.header3, R.string.lower_button}
					};
					easymode = new int[][]{
							{R.id.row1_head, R.string.click},
							{R.id.row2_head, R.string.click},
							{R.id.row3_head, R.string.doubleclick},
							{R.id.row4_head, R.string.tripleclick},
							{R.id.row5_head, R.string.click},
							{R.id.row6_head, R.string.doubleclick},
							{R.id.row7_head, R.string.click}
					};

				} else {
					//Two layout
					rowView = inflater.inflate(R.layout.listitem_easy, null);
					easymodeheaders = new int[][]{};
					easymode = new int[][]{
							{R.id.row1_head, R.string.click},
							{R.id.row2_head, R.string.doubleclick},
							{R.id.row3_head, R.string.tripleclick},
							{R.id.row4_head, R.string.click},
							{R.id.row5_head, R.string.doubleclick},
							{R.id.row6_head, R.string.longpress},
							{R.id.row7_head, R.string.doublelongpress}
					};
				}

				//Set all headers
				for (final int[] easymodeheader : easymodeheaders) {
					TextView tv = (TextView) rowView.findViewById(easymodeheader[0]);
					tv.setTypeface(this.fontHeader);
					tv.setPaintFlags(Paint.SUBPIXEL_TEXT_FLAG | Paint.DITHER_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
					tv.setTextSize(COMPLEX_UNIT_SP, 14f);
					tv.setTextColor(context.getResources().getColor(R.color.textColor));
					tv.setPadding(0, 0, 7, 15);
					// Header text is upper-cased before "AND" is replaced, so a string "Up and
					// down" becomes "UP & DOWN".
					tv.setText(context.getString(easymodeheader[1]).toUpperCase().replace("AND", "&"));
				}
				//Set all subitems
				for (final int[] easymodeitem : easymode) {
					listText = (TextView) rowView.findViewById(easymodeitem[0]);
					listText.setTypeface(this.fontDefault);
					listText.setPaintFlags(Paint.SUBPIXEL_TEXT_FLAG | Paint.DITHER_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
					listText.setTextSize(COMPLEX_UNIT_SP, 14f);
					listText.setTextColor(context.getResources().getColor(R.color.textColor));
					listText.setPadding(0, 0, 7, 0);
					// Sub-item text is not upper-cased, so only a literal upper-case "AND" in the
					// resource is replaced.
					listText.setText(context.getString(easymodeitem[1]).replace("AND", "&"));
				}
				// Returns early so the shared label step below does not overwrite listText, which
				// now points at the last sub-item.
				return rowView;
			case VOLUMERESET:
				rowView = inflater.inflate(R.layout.listitem_volumereset, null);
				listText = (TextView) rowView.findViewById(R.id.listtext);
				listText.setTypeface(fontDefault);
				isUpper = false;
				currentExtra = listExtras.get(position);
				listExtra = (TextView) rowView.findViewById(R.id.listextra);
				// The stored minimum volume feeds both the slider and the extra label; a stored 35
				// shows as "<label>: 35%".
				int prefMinVol = PrefManager.getInstance(inflater.getContext()).getPrefInt(Pref.VOL_MIN);
				viewText = inflater.getContext().getString(R.string.rise_start_extra) + ": " + prefMinVol + "%";
				// Use to update the view
				final TextView currentMinvol = listExtra;

				SeekBar seek = (SeekBar) rowView.findViewById(R.id.seekbardialog_slider);
				seek.setMax(20);
				// Integer division maps the percent to a step, so 37 percent gives step 7, which
				// the slider then reports as 35.
				seek.setProgress(prefMinVol / STEP_VOL_MIN); //Min vol steps
				seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					public void onProgressChanged(SeekBar seek, int progress, boolean fromUser) {
						// Every progress change writes step times 5 straight to VOL_MIN and
						// refreshes the label; step 12 stores 60.
						int percent = progress * STEP_VOL_MIN; // Min vol steps
						PrefManager.getInstance(inflater.getContext()).setPrefInt(Pref.VOL_MIN, percent);
						currentMinvol.setText(inflater.getContext().getString(R.string.rise_start_extra) + ": " + percent + "%");
					}

					public void onStartTrackingTouch(SeekBar seek) { /* This is the start of any movements */ }

					public void onStopTrackingTouch(SeekBar seek) { /* This is at the end of movement */ }
				});

				((TextView) rowView.findViewById(R.id.seekbardialog_min)).setTypeface(this.fontDefault);
				((TextView) rowView.findViewById(R.id.seekbardialog_max)).setTypeface(this.fontDefault);
				break;
			case BUTTONACTION:
				rowView = inflater.inflate(R.layout.listitem_buttonaction, null);
				listText = (TextView) rowView.findViewById(R.id.listtext);
				listText.setTypeface(this.fontDefault);
				isUpper = false;
				currentExtra = listExtras.get(position);
				listExtra = (TextView) rowView.findViewById(R.id.listextra);
				if (currentExtra != null && currentExtra.length > 0 && !currentExtra[0].equals("")) {
					viewText = currentExtra[0];
					//Make headset image highlighted if an action is selected

					if (!currentExtra[0].equals(context.getString(R.string.option_none)))
						((ImageView) rowView.findViewById(R.id.headsetimage)).setImageResource(R.drawable.headset_h);

					if (currentExtra.length > 1) {
						listPhone = (TextView) rowView.findViewById(R.id.listphone);
						listPhone.setText(currentExtra[1]);
						if (!currentExtra[1].equals(""))
							((ImageView) rowView.findViewById(R.id.phoneimage)).setImageResource(R.drawable.phone_h);
					}
				}

				break;
			case REMOTE_CHOICE:
				rowView = inflater.inflate(R.layout.listitem_remote_choice, null);
				listText = (TextView) rowView.findViewById(R.id.listtext);
				listText.setTypeface(this.fontHeader);
				isUpper = true;

				//Handle toggle
				final SeekBar remoteChoiceSeekBar = (SeekBar) rowView.findViewById(R.id.remote_toggle);
				// REMOTE_MODE 1 puts the toggle at the left end; any other value puts it at its
				// maximum.
				remoteChoiceSeekBar.setProgress(PrefManager.getInstance(context).getPrefInt(Pref.REMOTE_MODE) == 1 ? 0 : remoteChoiceSeekBar.getMax());
				remoteChoiceSeekBar.setOnTouchListener(new View.OnTouchListener() {
					public boolean onTouch(View view, MotionEvent event) {
						switch (event.getAction()) {
							case MotionEvent.ACTION_UP:
							case MotionEvent.ACTION_CANCEL:
								// On release or cancel, the post runs after the seek bar has
								// handled the event, so the final progress is read; progress over
								// 50 picks mode 2, otherwise 1. The context must be a SettingsBase
								// or the cast throws.
								new Handler().post(new Runnable() {
									@Override
									public void run() {
										((SettingsBase) context).setRemote((remoteChoiceSeekBar.getProgress() > 50) ? 2 : 1);
									}
								});
							default:
						}
						// Returning false lets the seek bar handle every touch itself, after this
						// listener.
						return false;
					}
				});
				//Listeners for letting them manually select the clicks
				TextView toggleLeft = (TextView) rowView.findViewById(R.id.toggle_left);
				toggleLeft.setTypeface(this.fontDefault);
				toggleLeft.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						((SettingsBase) context).setRemote(1);
					}
				});
				TextView toggleRight = (TextView) rowView.findViewById(R.id.toggle_right);
				toggleRight.setTypeface(this.fontDefault);
				toggleRight.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						((SettingsBase) context).setRemote(2);
					}
				});
				break;
			case CHECKBOX:
				rowView = inflater.inflate(R.layout.listitem_checkbox, null);
				listText = (TextView) rowView.findViewById(R.id.listtext);
				listText.setTypeface(this.fontDefault);
				isUpper = false;
				final CheckBox cb = ((CheckBox) rowView.findViewById(R.id.checkbox));
				// The first extra must be present; "true" checks the box and any other value
				// leaves it unchecked.
				cb.setChecked((listExtras.get(position)[0]).equals("true"));
				// The second extra may hold a custom button drawable
				final String[] list = listExtras.get(position);
				listExtra = (TextView) rowView.findViewById(R.id.listextra);
				// A second non-empty extra is parsed as a drawable resource id for the checkbox
				// button.
				if (list != null && list.length > 1 && !list[1].equals("")) {
					customViewBg = Integer.parseInt(list[1]);
					cb.setButtonDrawable(customViewBg);

				}
				// The checkbox itself is greyed as well as the row when its id is disabled.
				if (!isEnabled(position)) {
					cb.setEnabled(false);
				}
				break;
			default:
				break;
		}
		if (listText != null) {
			if (isUpper) {
				listText.setText(listItems.get(position).toUpperCase());
			} else {
				listText.setText(listItems.get(position));
			}

			listText.setPaintFlags(Paint.SUBPIXEL_TEXT_FLAG | Paint.DITHER_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
			if (isHtml) {
				// The label is read back as the plain String just set, parsed as HTML, and made
				// clickable by LinkMovementMethod.
				listText.setText(Html.fromHtml((String) listText.getText()));
				listText.setMovementMethod(LinkMovementMethod.getInstance());
				// Make sure we apply our modified fonts to the clickable text.
				Spannable s = (Spannable) listText.getText();
				// Each URLSpan is replaced over the same range by a StyledURLSpan that keeps the
				// URL but changes how the link is drawn.
				URLSpan[] spans = s.getSpans(0, s.length(), URLSpan.class);
				for (URLSpan span : spans) {
					int start = s.getSpanStart(span);
					int end = s.getSpanEnd(span);
					s.removeSpan(span);
					span = new StyledURLSpan(span.getURL(), context);
					s.setSpan(span, start, end, 0);
				}
				// Set again so the view shows the replaced spans.
				listText.setText(s);
			}
		}
		if (listExtra != null) {
			// viewText stays empty unless the branch set it, so rows without a value show a blank
			// extra label.
			listExtra.setText(viewText);
			listExtra.setTypeface(this.fontDefault);
			listExtra.setPaintFlags(Paint.SUBPIXEL_TEXT_FLAG | Paint.DITHER_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
		}
		if (listPhone != null) {
			listPhone.setTypeface(this.fontDefault);
			listPhone.setPaintFlags(Paint.SUBPIXEL_TEXT_FLAG | Paint.DITHER_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
		}


		return rowView;
	}

	/**
	 * Sets certain elements to custom fonts.
	 */
	private class StyledURLSpan extends URLSpan {
		/**
		 * Used only to resolve the link colour resource when the span is drawn.
		 */
		private final Context context;

		public StyledURLSpan(String url, Context context) {
			super(url);
			this.context = context;
		}

		@Override
		public void updateDrawState(TextPaint ds) {
			// After the base draw state, the underline is removed and the link is drawn in
			// linkColor with the adapter's header font.
			super.updateDrawState(ds);
			ds.setUnderlineText(false);
			ds.setColor(this.context.getResources().getColor(R.color.linkColor));
			ds.setTypeface(fontHeader);
		}
	}
}
