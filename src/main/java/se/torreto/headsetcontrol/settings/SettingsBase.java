/*
 * Base list activity for the settings screens. It starts the background service, loads the custom
 * fonts and styles the list, then offers a shared options menu for conflict checks, debug
 * toggling, and exporting, importing or restoring settings. fixTitle and addFooter depend on what
 * onCreate prepares: the requested custom title feature, listView and fontDefault. Dialog
 * callbacks share the temp fields, so a choice made in a list survives until its confirm button is
 * pressed. getRotation and rotateImage turn a touch point into an angle and draw a rotator image
 * at that angle.
 */
package se.torreto.headsetcontrol.settings;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;

import se.torreto.headsetcontrol.AppManager;
import se.torreto.headsetcontrol.MainService;
import se.torreto.headsetcontrol.PrefManager;
import se.torreto.headsetcontrol.R;
import se.torreto.headsetcontrol.SettingsExporter;
import se.torreto.headsetcontrol.enums.Pref;

public class SettingsBase extends ListActivity {
	public Typeface fontDefault, fontHeader;
	protected LayoutInflater inflater;
	protected SettingsAdapter adapter;
	protected ListView listView;
	protected View footer;
	protected Context context = this;
	protected Pref tempPref;
	protected int tempListPos;
	protected CharSequence[] tempExportList;
	protected CharSequence[][] tempAppList;
	protected TextView tempExtra;
	protected PrefManager prefManager = null;
	protected ProgressDialog waitingDialog;
	
	/**
	 * Size in dp of the rotator image; onCreate converts it to pixels with the screen density to
	 * find ROTATOR_CENTER.
	 */
	private final float ROTATOR_SIZE = 330;
	private final float ROTATOR_SCALE = 0.6666667f;
	private int ROTATOR_CENTER;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        startService(new Intent(context.getApplicationContext(), MainService.class));
        
        prefManager = PrefManager.getInstance(context);
        
        // A window feature must be requested before any content is set, so it happens here;
        // fixTitle later supplies the layout for that custom title.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        
        inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        adapter = new SettingsAdapter(inflater, this);
        
        adapter.disableItem(-1);
        listView = getListView();
        listView.setCacheColorHint(Color.parseColor("#FF1b1b1b"));
        listView.setFadingEdgeLength(4);
        listView.setBackgroundResource(R.drawable.backgroundtile);
        listView.setScrollingCacheEnabled(false);
        listView.setDividerHeight(0);
        
        fontDefault = Typeface.createFromAsset(context.getAssets(), context.getText(R.string.font_default).toString());
        fontHeader = Typeface.createFromAsset(context.getAssets(), context.getText(R.string.font_header).toString());
        
        // Half the rotator size in pixels. For example, at density 1.5 this is (330 * 1.5) / 2,
        // about 247, which rotateImage uses as the rotation pivot.
        ROTATOR_CENTER = (int)((ROTATOR_SIZE * getResources().getDisplayMetrics().density) / 2);
    }
    
    protected void fixTitle() {
    	getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);
		if (MainService.getInstance().isNeedingRegisterFix()) { //tapping the title bar opens the options menu on devices needing the register fix
			findViewById(R.id.titlebar).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					((SettingsBase) context).openOptionsMenu();
				}
			});
		}
    }
    
    protected void addFooter() {
    	addFooter(false);
    }
    
    protected void addFooter(boolean promo) {
    	footer = getLayoutInflater().inflate(R.layout.footer, null);
    	TextView listText = (TextView) footer.findViewById(R.id.listtext);
		listText.setTypeface(fontDefault);
		// Same paint flags as the other footer texts, to smooth the custom font.
		listText.setPaintFlags(Paint.SUBPIXEL_TEXT_FLAG|Paint.DITHER_FLAG|Paint.FILTER_BITMAP_FLAG|Paint.ANTI_ALIAS_FLAG);
		
		if (false) {
			TextView listExtra = (TextView) footer.findViewById(R.id.listextra);
			listExtra.setTypeface(fontDefault);
			listExtra.setPaintFlags(Paint.SUBPIXEL_TEXT_FLAG|Paint.DITHER_FLAG|Paint.FILTER_BITMAP_FLAG|Paint.ANTI_ALIAS_FLAG);
			listExtra.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse("market://details?id=tvk.headvol")));
				}
			});
			listExtra.setVisibility(View.VISIBLE);
		}
		
		TextView listTextVolume = (TextView) footer.findViewById(R.id.listtextvolumenotsupported);
		listTextVolume.setTypeface(fontDefault);
		listTextVolume.setPaintFlags(Paint.SUBPIXEL_TEXT_FLAG|Paint.DITHER_FLAG|Paint.FILTER_BITMAP_FLAG|Paint.ANTI_ALIAS_FLAG);
		
    	// Passing false for isSelectable keeps the footer from acting as a clickable list item.
    	listView.addFooterView(footer, null, false);
    }
    
    /**
     * Does a linear scan and returns the first match, or -1 when value is absent or the list is
     * empty. value must be non-null because its equals is called; a null entry in list just fails
     * to match.
     */
    public int getValueIndex(CharSequence[] list, CharSequence value){ //retrieves index from Entries/EntryValues
    	int lim = list.length;
        for (int i = 0; i < lim; i++){
        	if (value.equals(list[i])){
        		return i;
        	}
		}
		return -1;
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	MainService service = MainService.getInstance();
    	if (service != null) {
    		// The receiver is registered again on every resume, not only on create, so it stays
    		// active whenever a settings screen is in front.
    		service.registerReceiver(context);
    	}
    	if (footer != null) { //show notice if volume control isn't available
    		TextView listTextVolume = (TextView) footer.findViewById(R.id.listtextvolumenotsupported);
    		if (listTextVolume != null) {
    			// Shown only when the service does not handle long presses and REMOTE_MODE is 1.
    			// Any other mode hides it.
    			listTextVolume.setVisibility(!MainService.getInstance().isHandlingLongPress() && PrefManager.getInstance(this).getPrefInt(Pref.REMOTE_MODE) == 1 ? View.VISIBLE : View.GONE);
    		}
    	}
    }
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	// The item ids 0 to 4 are the cases that onOptionsItemSelected switches on. Changing an id
    	// here requires the same change there.
    	menu.add(0, 0, 0, getString(R.string.conflict_check)).setIcon(R.drawable.ic_menu_notifications);
    	// The label is picked once, when the menu is built. The toggle in onOptionsItemSelected
    	// then retitles the item so it keeps matching the stored flag.
    	menu.add(0, 1, 1, getString(prefManager.getPrefBoolean(Pref.DEBUG) ? R.string.toggle_debug_off : R.string.toggle_debug_on)).setIcon(R.drawable.ic_menu_manage);
    	menu.add(1, 2, 2, getString(R.string.export_settings)).setIcon(R.drawable.ic_menu_upload);
		menu.add(1, 3, 3, getString(R.string.import_settings)).setIcon(R.drawable.ic_menu_set_as);
		menu.add(1, 4, 4, getString(R.string.restore_defaults)).setIcon(R.drawable.ic_menu_revert);
    	return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	MainService service = MainService.getInstance();
    	AlertDialog.Builder builder = new AlertDialog.Builder(context);
    	switch (item.getItemId()) {
    		case 0:
    			checkForConflicts();
    			break;
    		case 1:
    			if (prefManager.getPrefBoolean(Pref.DEBUG)) {
    				prefManager.setPrefBoolean(Pref.DEBUG, false);
    				service.showToast(context, R.string.debug_off);
    				item.setTitle(R.string.toggle_debug_on);
    			} else {
    				prefManager.setPrefBoolean(Pref.DEBUG, true);
    				service.showToast(context, R.string.debug_on);
    				item.setTitle(R.string.toggle_debug_off);
    			}
    			break;
			case 2:
				// The default name uses hyphens instead of colons because showExportDialog rejects
				// names containing ':'.
				showExportDialog(new SimpleDateFormat("yyyy-MM-dd HH-mm-ss").format(new Date()));
				break;
			case 3:
				showImportDialog();
				break;
			case 4:
				// Restoring defaults is offered only when at least one export exists. Otherwise a
				// toast is shown instead.
				tempExportList = new SettingsExporter().getExports();
				if (tempExportList.length > 0) {
					builder.setTitle(getString(R.string.restore_defaults_confirmation)).setPositiveButton(R.string.okay, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							new SettingsExporter().restoreDefault(context);
							// After the defaults are restored, the app's launch activity is
							// started with CLEAR_TOP, which drops the screens stacked above it so
							// they reload with the new values.
							Intent i = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
							i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(i);
						}
					}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					builder.create().show();
				} else {
					service.showToast(this, R.string.no_exports);
				}
				break;
    	}
    	// Returns false for every item, including ids not handled by the switch.
    	return false;
    }
    
	protected void checkForConflicts() {
		checkForConflicts(true);
	}
	
	/**
	 * With alwaysShow false, nothing is shown when there are no conflicts; a dialog appears only
	 * if at least one conflicting app is found.
	 */
	protected void checkForConflicts(boolean alwaysShow) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		String message = null;
		LinkedList<String> conflicts = new AppManager().getConflicts(context);
		if (conflicts.size() != 0) {
			// The lead-in is singular for exactly one app and plural otherwise. Each app name is
			// then added on its own line.
			message = (conflicts.size() == 1 ? getString(R.string.this_app) : getString(R.string.these_apps)) + " " + getString(R.string.conflicting_apps);
			for (String conflict: conflicts) {
				message += "\n" + conflict;
			}
			message += "\n\n" + getString(R.string.consider_uninstall);
		} else {
			if (alwaysShow) {
				message = getString(R.string.no_conflicts);
			} else {
				return;
			}
		}
		builder.setTitle(R.string.conflict_check).setMessage(message).setNeutralButton(R.string.okay, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}).setPositiveButton((prefManager.getPrefBoolean(Pref.CHECK_CONFLICTS) ? R.string.check_conflicts_off : R.string.check_conflicts_on), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				prefManager.setPrefBoolean(Pref.CHECK_CONFLICTS, !prefManager.getPrefBoolean(Pref.CHECK_CONFLICTS));
			}
		});
		builder.create().show();
	}
	
    /**
     * Prompts for an export name, prefilled with filename. An invalid name reopens this same
     * dialog carrying the rejected text, so the user can edit it; the dialog repeats until the
     * name is valid or the user cancels.
     */
    protected void showExportDialog(final CharSequence filename) {
    	final MainService service = MainService.getInstance();
    	final EditText editText = new EditText(context);
    	editText.setText(filename);
    	editText.setSingleLine(true);
    	AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(getString(R.string.enter_name)).setView(editText).setPositiveButton(R.string.okay, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Read when the button is pressed, so it holds the edited text rather than the
				// initial filename.
				final CharSequence filename = editText.getText();
				dialog.dismiss();
				if (filename.length() == 0) {
					service.showToast(context, R.string.name_is_empty);
					showExportDialog(filename);
				} else if (filename.toString().matches(".*[\\\\/:*?\"<>].*")) {
					service.showToast(context, R.string.invalid_chars);
					showExportDialog(filename);
				} else {
					new SettingsExporter().exportSettings(context, filename);
				}
			}
		}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
    }
    
    protected void showImportDialog() {
    	final MainService service = MainService.getInstance();
    	AlertDialog.Builder builder = new AlertDialog.Builder(context);
		// Reset to -1 so that pressing OK without picking an entry is caught below, even if an
		// earlier dialog left a position here.
		tempListPos = -1;
		tempExportList = new SettingsExporter().getExports();
		if (tempExportList.length > 0) {
			// -1 means no entry starts out checked. Each tap stores its position in tempListPos
			// for the OK handler.
			builder.setTitle(getString(R.string.choose_export)).setSingleChoiceItems(tempExportList, -1, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int item) {
					tempListPos = item;
				}
				
			}).setPositiveButton(R.string.okay, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					if (tempListPos < 0) {
						service.showToast(context, R.string.no_file_selected);
						showImportDialog();
					} else {
						new SettingsExporter().importSettings(context, tempExportList[tempListPos]);
						// The activity finishes and then starts its own intent again, so the
						// screen rebuilds from the imported values.
						finish();
						startActivity(getIntent());
					}
				}
			}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.create().show();
		} else {
			service.showToast(this, R.string.no_exports);
		}
    }
    
    protected float getRotation(MotionEvent e, View rotator) {
    	return getRotation(e, rotator, null);
    }
    
    /**
     * Measures the touch relative to the rotator's center: x is positive to the right, and y is
     * positive upward after adding the tops of header, rotator and rotator_parent. atan2(x, y)
     * gives degrees clockwise from straight up. A touch directly above the center gives 0,
     * directly right gives 90, left gives -90, and below gives ±180.
     */
    protected float getRotation(MotionEvent e, View rotator, View header) {
    	View rotatorParent = header != null ? header.findViewById(R.id.rotator_parent) : null;
		double x = e.getX() - (rotator.getWidth() / 2) - rotator.getLeft();
		float y = (rotator.getHeight() / 2) - e.getY();
		return (float)Math.toDegrees(Math.atan2(x, y + (header != null ? header.getTop() : 0) + rotator.getTop() + (rotatorParent != null ? rotatorParent.getTop() : 0)));
	}
	
	/**
	 * Rotates about ROTATOR_CENTER, then scales by two thirds. Because postScale comes after
	 * postRotate, the scale applies to the already rotated image. The matrix has an effect only
	 * when the ImageView uses the MATRIX scale type.
	 */
	protected void rotateImage(ImageView rotator, float degrees) {
		Matrix m = new Matrix();
		m.postRotate(degrees, ROTATOR_CENTER, ROTATOR_CENTER);
		m.postScale(ROTATOR_SCALE, ROTATOR_SCALE);
		rotator.setImageMatrix(m);
	}

	/**
	 * Does nothing if type is already stored. Otherwise it saves the new mode and relaunches this
	 * screen's intent before finishing, so the layout is rebuilt for that mode.
	 */
	public void setRemote(int type) {
		PrefManager prefManager = PrefManager.getInstance(this);
		if (prefManager.getPrefInt(Pref.REMOTE_MODE) != type) {
			prefManager.setPrefInt(Pref.REMOTE_MODE, type);
			startActivity(getIntent());
			finish();
		}
	}
}
