package se.torreto.headsetcontrol.enums;

import android.content.Context;

import java.util.ArrayList;

import se.torreto.headsetcontrol.AppManager;
import se.torreto.headsetcontrol.PrefManager;
import se.torreto.headsetcontrol.R;

/**
 * The actions a click pattern can be bound to. The id is what the OPTION_ prefs store, so it must
 * never change.
 */
public enum Option {

  NONE(0, R.string.option_none, false),
  PLAY_PAUSE(1, R.string.option_play_pause, false),
  VOL_UP(2, R.string.option_vol_up, false),
  VOL_DOWN(3, R.string.option_vol_down, false),
  VOL_RISE(4, R.string.option_vol_rise, true),
  NEXT_TRACK(5, R.string.option_next_track, false),
  PREV_TRACK(6, R.string.option_prev_track, false),
  LAUNCH_APP(7, R.string.option_launch_app, false);

  private final int id;
  private final int text;
  /**
   * Acts while the button is held, so only the hold patterns offer it.
   */
  private final boolean holdOnly;

  Option(final int id, final int text, final boolean holdOnly) {
    this.id = id;
    this.text = text;
    this.holdOnly = holdOnly;
  }

  public int getId() {
    return id;
  }

  public String getText(final Context context) {
    return context.getString(text);
  }

  /**
   * Returns null when no option has that id.
   */
  public static Option findId(final int id) {
    for (final Option option : Option.values()) {
      if (option.id == id) {
        return option;
      }
    }
    return null;
  }

  public static CharSequence[][] getOptions(final Context context) {
    return getOptions(context, true);
  }

  /**
   * Returns {ids as strings, labels}, index for index. withHold adds the hold-only options.
   */
  public static CharSequence[][] getOptions(final Context context, final boolean withHold) {
    final ArrayList<CharSequence> ids = new ArrayList<>();
    final ArrayList<CharSequence> labels = new ArrayList<>();
    for (final Option option : Option.values()) {
      if (withHold || !option.holdOnly) {
        ids.add(String.valueOf(option.id));
        labels.add(option.getText(context));
      }
    }
    return new CharSequence[][] { ids.toArray(new CharSequence[0]), labels.toArray(new CharSequence[0]) };
  }

  /**
   * The text a settings row shows for the option bound to pref; a launch names the app, as the
   * app picker writes it.
   */
  public static String findPrefText(final Context context, final Pref pref) {
    final Option option = findId(PrefManager.getInstance(context).getPrefInt(pref));
    if (option == LAUNCH_APP) {
      final AppManager appManager = new AppManager();
      return context.getString(R.string.launch) + ": "
          + appManager.getApplicationLabel(context, appManager.getPackageName(context, pref));
    }
    return option.getText(context);
  }

}
