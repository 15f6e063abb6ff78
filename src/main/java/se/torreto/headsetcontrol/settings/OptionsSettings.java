/*
 * Builds the list screen where each headset button press pattern is mapped to a media option and,
 * separately, to phone call actions. With REMOTE_MODE 1 one group of six single-button prefs is
 * listed; otherwise a three-button remote image is shown, and tapping an unselected part restarts
 * the activity with a ButtonExtra of 0 (upper), 1 (middle, the default) or 2 (lower). Each action
 * row carries two extras, the chosen option text and the assigned call actions. A touch listener
 * records which half of the list was touched, and the click handler then opens either the option
 * dialog or the phone dialog. Choosing the launch-app option loads installed apps on a background
 * thread, and dismissing the progress dialog opens the app picker.
 */
package se.torreto.headsetcontrol.settings;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import se.torreto.headsetcontrol.AppManager;
import se.torreto.headsetcontrol.PrefManager;
import se.torreto.headsetcontrol.R;
import se.torreto.headsetcontrol.enums.ListItemType;
import se.torreto.headsetcontrol.enums.Option;
import se.torreto.headsetcontrol.enums.Pref;

public class OptionsSettings extends SettingsBase {
	private View header;
	/**
	 * Groups of prefs, one group per label; row positions in showPhoneDialog are derived from this
	 * shape.
	 */
	private Pref[][] prefsOptions;
	/**
	 * Options shown by the most recent dialog; the option click handler reads the chosen id from
	 * row 0.
	 */
	private CharSequence[][] tempOptions;
	/**
	 * Set by the touch listener before the click is delivered, then consumed and reset by the
	 * click handler.
	 */
	private boolean theRightTouch = false;
	private static String BUTTON_EXTRA = "ButtonExtra";
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      addFooter(true);
      
      int[] labelsOptions = null;
      
      if(PrefManager.getInstance(context).getPrefInt(Pref.REMOTE_MODE)==1) {
    	  header = getLayoutInflater().inflate(R.layout.header_singleoptions, null);
    	  // The header is added before the adapter is set, as older Android ListViews refuse
    	  // headers added later; it also shifts list positions one above adapter positions.
    	  listView.addHeaderView(header);
    	  setListAdapter(adapter);
    	  fixTitle();
    	  labelsOptions = new int[] {R.string.button_actions};
    	  prefsOptions = new Pref[][] {{
    		  Pref.OPTION_SINGLE_1,
    		  Pref.OPTION_SINGLE_3,
    		  Pref.OPTION_SINGLE_4,
    		  Pref.OPTION_SINGLE_2,
    		  Pref.OPTION_SINGLE_6,
    		  Pref.OPTION_SINGLE_7,
    	  }};
      }
      else { // three-button remote
		  header = getLayoutInflater().inflate(R.layout.header_threeoptions, null);
		  listView.addHeaderView(header);
		  setListAdapter(adapter);
		  fixTitle();
    	  // A missing extra falls back to 1, so the middle button is selected on first entry.
    	  int button = getIntent().getIntExtra(BUTTON_EXTRA, 1);
    	  // Only unselected parts get listeners; each relaunches this activity without animation
    	  // and finishes the current one, so the switch looks like an in-place redraw.
    	  if(button!=0) header.findViewById(R.id.remote_upper).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(context, OptionsSettings.class);
     			intent.putExtra(BUTTON_EXTRA, 0);
     			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(intent);
				finish();
				overridePendingTransition(0, 0);
			}
		  });
    	  if(button!=1) header.findViewById(R.id.remote_middle).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(context, OptionsSettings.class);
    			intent.putExtra(BUTTON_EXTRA, 1);
    			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(intent);
				finish();
				overridePendingTransition(0, 0);
			}
		  });
    	  if(button!=2) header.findViewById(R.id.remote_lower).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(context, OptionsSettings.class);
    			intent.putExtra(BUTTON_EXTRA, 2);
    			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(intent);
				finish();
				overridePendingTransition(0, 0);
			}
		  });
    	  
		  switch(button) {
			  case 2:
				  ((ImageView)header.findViewById(R.id.remote_three)).setImageResource(R.drawable.remote_three_bottomselected);
				  labelsOptions = new int[] {R.string.lower_button};
				  prefsOptions = new Pref[][] {{
					  Pref.OPTION_NEXT_1,
					  Pref.OPTION_NEXT_3,
					  Pref.OPTION_NEXT_4,
					  Pref.OPTION_NEXT_2,
					  Pref.OPTION_NEXT_6,
					  Pref.OPTION_NEXT_7,
				  }};
				  break;
				  
			  case 1:
				  ((ImageView)header.findViewById(R.id.remote_three)).setImageResource(R.drawable.remote_three_middleselected);
				  labelsOptions = new int[] {R.string.middle_button};
				  prefsOptions = new Pref[][] {{
					  Pref.OPTION_PP_1,
					  Pref.OPTION_PP_3,
					  Pref.OPTION_PP_4,
					  Pref.OPTION_PP_2,
					  Pref.OPTION_PP_6,
					  Pref.OPTION_PP_7,
				  }};
				  break;
				  
			  case 0:
				  ((ImageView)header.findViewById(R.id.remote_three)).setImageResource(R.drawable.remote_three_upperselected);
				  labelsOptions = new int[] {R.string.upper_button};
				  prefsOptions = new Pref[][] {{
					  Pref.OPTION_PREV_1,
					  Pref.OPTION_PREV_3,
					  Pref.OPTION_PREV_4,
					  Pref.OPTION_PREV_2,
					  Pref.OPTION_PREV_6,
					  Pref.OPTION_PREV_7,
				  }};
				  break;
		  }
      }
      
      // Each label adds a separator row and then one row per pref, whose id is the pref ordinal so
      // the click handler can map it back; with one group the rows are 0 separator, 1 to 6
      // actions, 7 remote choice.
      for(int i=0; i<labelsOptions.length; i++) {
    	  adapter.addItem(getString(labelsOptions[i]), i==0?ListItemType.HEADSEPARATORCENTER:ListItemType.SEPARATOR, -1, null);
    	  for(Pref curPref : prefsOptions[i]) {
    		  adapter.addItem(curPref.getLabel(context),
    			 			  ListItemType.BUTTONACTION,
    			 			  curPref.ordinal(),
    			 			  new String[] {Option.findPrefText(context, curPref), getPhoneOptions(curPref)}
    	      );
    	  }
      }
      // Like separators, this row gets id -1 and is ignored by the click handler.
      adapter.addItem(getString(R.string.remote_choice), ListItemType.REMOTE_CHOICE, -1, null);
	        
      listView.setOnItemClickListener(new ListView.OnItemClickListener() {
  		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
  			// Separators, the remote-choice row and the header view all report a negative id, so
  			// taps on them do nothing.
  			if(id<0) return;
  			// Subtracts the header row to get the adapter position used by setExtra.
  			tempListPos = position-1;
  			tempExtra = (TextView)view.findViewById(R.id.listextra);
  			Pref pref;
  			// An id that maps to no pref is silently ignored.
  			try { pref = Pref.findPosition((int)id); } catch (Exception e) { return; }
  	    	// The flag is reset after use so a later click without a fresh touch opens the option
  	    	// dialog.
  	    	if(theRightTouch) {
  	    		showPhoneDialog(pref);
  	    	}
  	    	else {
  	    		showOptionDialog(pref);
  	    	}
  	    	theRightTouch = false;
  		}
      });
      
      // A touch on the right half of the list opens the phone actions instead
      listView.setOnTouchListener(new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// A touch counts as right-half when x exceeds half the width, e.g. width 720 and x 400
			// gives 720 < 800.
			if(listView.getWidth()<event.getX()*2f) theRightTouch = true;
			else theRightTouch = false;
			// Returning false lets the ListView still scroll and deliver the item click.
			return false;
		}
      });
    }
    
    private void showOptionDialog(final Pref pref) {
    	tempPref = pref;
    	CharSequence[][] options;
    	// The three-button prefs for patterns 2, 6 and 7 get the full option list; every other
    	// pref, including all single-button prefs, gets getOptions(context, false).
    	switch(pref) {
    		case OPTION_PP_2:
    		case OPTION_PP_6:
    		case OPTION_PP_7:
    		case OPTION_NEXT_2:
    		case OPTION_NEXT_6:
    		case OPTION_NEXT_7:
    		case OPTION_PREV_2:
    		case OPTION_PREV_6:
    		case OPTION_PREV_7:
    			options = Option.getOptions(context);
    			break;
    			
    		default:
    			options = Option.getOptions(context, false);
    	}
    	tempOptions = options;
    	// options[0] holds numeric ids as strings and options[1] the labels; the scan stops at the
    	// stored id, e.g. ids "0","3","5" with 5 stored gives 2, and no match leaves selected
    	// equal to the option count.
    	int selected = 0, optId = prefManager.getPrefInt(pref);
    	for(CharSequence opt : options[0]) {
    		if(Integer.parseInt((String) opt) == optId) break;
    		selected++;
    	}
    	AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(pref.getLabel(context))
			.setSingleChoiceItems(new SingleChoiceDialogAdapter(context, selected, options[1]), selected, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int item) {
					dialog.dismiss();
					Option option = Option.findId(Integer.parseInt((String)tempOptions[0][item]));
					switch(option) {
						// The launch-app choice is not saved here; the app picker stores the
						// package when an app is chosen.
						case LAUNCH_APP:
							showLaunchAppDialog();
							break;
							
						default:
				    		prefManager.setPrefInt(tempPref, option.getId());
				    		String extraText = option.getText(context);
				    		tempExtra.setText(extraText);
				    		// Only the option text is replaced; the phone-action text in the
				    		// second slot is kept.
				    		adapter.setExtra(tempListPos, new String[] {
				    			extraText,
				    			adapter.getExtra(tempListPos)[1]
				    		});
				    		break;
					}
					adapter.notifyDataSetChanged();
				}
			});
        AlertDialog dialog = builder.create();
        dialog.setInverseBackgroundForced(true);
        dialog.getListView().setDividerHeight(0);
        dialog.show();
    }
    
    /**
     * Loads the app list off the UI thread; dismissing the progress dialog triggers the listener
     * that builds the app picker.
     */
    private class ApplicationFetcher extends Thread {
    	public void run() {
    		tempAppList = new AppManager().getInstalledApps(context);
    		waitingDialog.dismiss();
    	}
    }

    
    private void showLaunchAppDialog() {
    	waitingDialog = ProgressDialog.show(context, "", getString(R.string.loading_apps), true);
    	waitingDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
		        // If loading produced no list, no picker is shown.
		        if(tempAppList!=null) {
			    	AlertDialog.Builder builder = new AlertDialog.Builder(context);
			    	// Preselects the app currently saved for this pref.
			    	int selected = getValueIndex(tempAppList[0], new AppManager().getPackageName(context, tempPref));
			    	builder.setTitle(tempPref.getLabel(context))
						  .setSingleChoiceItems(new SingleChoiceDialogAdapter(context, selected, tempAppList[1]), selected, new DialogInterface.OnClickListener() {
							  	@Override
						    	public void onClick(DialogInterface dialog, int item) {
									String extraText = getString(R.string.launch) + ": " + tempAppList[1][item];
				            		tempExtra.setText(extraText);
				            		adapter.setExtra(tempListPos, new String[] {
				            			extraText,
				            			adapter.getExtra(tempListPos)[1]
				            		});
				            		adapter.notifyDataSetChanged();
				            		// The choice is stored through AppManager for this pref rather
				            		// than with setPrefInt.
				            		new AppManager().saveLaunchApps(context, tempPref, (String) tempAppList[0][item]);
				            		dialog.dismiss();
								}
						    })
				      .setOnCancelListener(new DialogInterface.OnCancelListener() {
				            @Override
				            public void onCancel(DialogInterface dialog) { 
				            	dialog.dismiss();
				            	showOptionDialog(tempPref);
				            }
				        });
			        AlertDialog tempDialog = builder.create();
			        tempDialog.getListView().setDividerHeight(0);
			        tempDialog.show();
		        }
			}
    	});
    	ApplicationFetcher fetcher = new ApplicationFetcher();
    	fetcher.start();
    }
    
    /**
     * Call actions store a pref name in _PP_ form, so a single-button pref is compared after
     * renaming _SINGLE_ to _PP_; matches are joined with "/", e.g. two matches give
     * "Answer/End"-style text.
     */
    private String getPhoneOptions(Pref pref) {
    	String result = "";
    	Pref[] actions = {
			Pref.ACTION_ANSWER_CALL,
			Pref.ACTION_END_CALL,
			Pref.ACTION_DECLINE_CALL,
			Pref.ACTION_MUTE_CALL
    	};
    	for(Pref action : actions) {
    		if(pref.name().replace("_SINGLE_", "_PP_").equals(prefManager.getPrefString(action))) {
    			result += (result.equals("") ? "" : "/") + action.getLabel(context);
    		}
    	}
    	return result;
    }

    private void showPhoneDialog(final Pref pref) {
    	tempPref = pref;
    	
    	final Pref[] callPrefs = {Pref.ACTION_ANSWER_CALL, Pref.ACTION_END_CALL, Pref.ACTION_DECLINE_CALL, Pref.ACTION_MUTE_CALL};
    	
    	// Wrapped in a two-dimensional array so it fits the shared tempOptions field.
    	final CharSequence[][] options = {new CharSequence[callPrefs.length]};
    	final boolean[] selected = new boolean[callPrefs.length];
    	for(int i = 0; i < callPrefs.length; i++) {
    		// An action is checked when its stored pref name equals this pref in _PP_ form.
    		selected[i] = pref.toString().replace("_SINGLE_", "_PP_").equals(prefManager.getPrefString(callPrefs[i]));
	    	options[0][i] = callPrefs[i].getLabel(context);
    	}
    	
    	tempOptions = options;

    	final MultiChoiceDialogAdapter multiAdapter = new MultiChoiceDialogAdapter(context, selected, options[0]);
    	AlertDialog.Builder builder = new AlertDialog.Builder(context);
        AlertDialog dialog;
        builder.setTitle(pref.getLabel(context))
        			.setSingleChoiceItems(multiAdapter, -1, new DialogInterface.OnClickListener() {
				    	public void onClick(DialogInterface dialog, int item) {
				    		if(!multiAdapter.getSelected(item)) {
				    			switch(item) {
					    			case 0:
					    				multiAdapter.setSelected(2, false);
					    				break;
					    			case 1:
					    				multiAdapter.setSelected(3, false);
					    				break;
					    			case 2:
					    				multiAdapter.setSelected(0, false);
					    				break;
					    			case 3:
					    				multiAdapter.setSelected(1, false);
					    				break;
				    			}
				    			multiAdapter.setSelected(item, true);
				    			multiAdapter.notifyDataSetChanged();
				    		}
				    	}
				    }
				)
				.setPositiveButton(R.string.okay, new DialogInterface.OnClickListener() {
                	  public void onClick(DialogInterface dialog, int which) {
                		  // First pass: each unchecked action still pointing at this pref takes
                		  // its paired action's value, e.g. unchecked action 0 copies action 2,
                		  // with "Single" renamed to "PlayPause". This runs before the second pass
                		  // so it reads the old values.
                		  boolean[] selected = multiAdapter.getSelected();
                		  for(int i=0; i<callPrefs.length; i++) {
                			  if(!selected[i]) {
                				  String prevVal = prefManager.getPrefString(callPrefs[i]);
                				  if(prevVal.equals(tempPref.toString().replace("_SINGLE_", "_PP_"))) {
                					  int replacement = -1;
	                				  switch(i) {
		                				  case 0:
		                					  replacement = 2;
		                					  break;
		                				  case 1:
		                					  replacement = 3;
		                					  break;
		                				  case 2:
		                					  replacement = 0;
		                					  break;
		                				  case 3:
		                					  replacement = 1;
		                					  break;
	                				  }
	                				  prefManager.setPrefString(callPrefs[i], prefManager.getPrefString(callPrefs[replacement]).replace("Single", "PlayPause"));
                				  }
                			  }
                		 }
                		 // Second pass points every checked action at this pref in _PP_ form.
                		 for(int i=0; i<callPrefs.length; i++) {
                			 if(selected[i])
                				 prefManager.setPrefString(callPrefs[i], tempPref.toString().replace("_SINGLE_", "_PP_"));
                		 }
                		 
                		 // Each group has a separator row before its items
                		 for(int i = 0, lim=prefsOptions.length; i < lim; i++) {
                			 for(int j = 0, limj=prefsOptions[i].length; j < limj; j++) {
                				 // Positions count prior groups plus one separator per group up to
                				 // this one, e.g. group 0 item 3 gives 1 + 0 + 3 = 4; these are
                				 // adapter positions, so the header is not counted.
                				 int pos = i+1 + (i*limj+j);
                				 adapter.setExtra(pos, new String[] {
                					adapter.getExtra(pos)[0], 
                					getPhoneOptions(prefsOptions[i][j])
                				 });
                			 }
                		 }
                		 // Refreshes every row's phone text, since reassignments can change rows
                		 // other than the one tapped.
                		 adapter.notifyDataSetChanged();
                		 dialog.dismiss();
                   	 }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                   	 dialog.dismiss();
                    }
                });
	    dialog = builder.create();
	    dialog.getListView().setDividerHeight(0);
	    dialog.show();
    }
}
