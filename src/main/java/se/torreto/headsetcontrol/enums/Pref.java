/*
 * Each constant ties a stored preference key to one typed default (int, boolean or string) and to
 * an export flag, and the constructor chosen by the default's type sets dataType. Option defaults
 * are kept as the option's int id, so those preferences are INT. getLabel turns feedback,
 * click-type and call-action preferences into localized text through the given Context and returns
 * an empty label for the rest. Constants can be looked up by ordinal, by stored key or by constant
 * name; the last two return null when nothing matches.
 */
package se.torreto.headsetcontrol.enums;

import android.content.Context;

import se.torreto.headsetcontrol.R;

public enum Pref {

  /**
   * Two-argument constants are exported; the three-argument form is used only with false, for
   * VOL_PLUGGED, VOL_UNPLUGGED, UI_MODE and the fifth option of each button group.
   */
  CHECK_CONFLICTS("CheckConflicts", true),
  DELAY("Delay", 500),
  RUNNING("Running", true),
  DOUBLECLICK_DELAY("DoubleclickDelay", 450),
  FEEDBACK_VOL("FeedbackVol", false),
  FEEDBACK_TRACKS("FeedbackTracks", false),
  FEEDBACK_LAUNCH("FeedbackLaunch", false),
  FEEDBACK_PHONE("FeedbackPhone", false),
  TARGET_APP("TargetApp", ""),
  LAUNCH_APPS("LaunchApps", ""),
  TASKER_TASKS("TaskerTasks", ""),
  WAKE_SCREEN("WakeScreen", true),
  UNLOCK_SCREEN("UnlockScreen", false),
  DEBUG("Debug", false),
  VOL_MIN("VolMin", 30),
  VOL_PLUGGED("VolPlugged", -1, false),
  VOL_UNPLUGGED("VolUnplugged", -1, false),
  /**
   * An Option default passes through getId, so OPTION_NEXT_1 stores the int id of VOL_DOWN and
   * reports DataType.INT.
   */
  OPTION_NEXT_1("OptionNext1", Option.VOL_DOWN),
  OPTION_NEXT_2("OptionNext2", Option.NONE),
  OPTION_NEXT_3("OptionNext3", Option.NONE),
  OPTION_NEXT_4("OptionNext4", Option.NONE),
  OPTION_NEXT_5("OptionNext5", Option.NONE, false),
  OPTION_NEXT_6("OptionNext6", Option.NONE),
  OPTION_NEXT_7("OptionNext7", Option.NONE),
  OPTION_PREV_1("OptionPrev1", Option.VOL_UP),
  OPTION_PREV_2("OptionPrev2", Option.NONE),
  OPTION_PREV_3("OptionPrev3", Option.NONE),
  OPTION_PREV_4("OptionPrev4", Option.NONE),
  OPTION_PREV_5("OptionPrev5", Option.NONE, false),
  OPTION_PREV_6("OptionPrev6", Option.NONE),
  OPTION_PREV_7("OptionPrev7", Option.NONE),
  OPTION_PP_1("OptionPlayPause1", Option.PLAY_PAUSE),
  OPTION_PP_2("OptionPlayPause2", Option.NONE),
  OPTION_PP_3("OptionPlayPause3", Option.NEXT_TRACK),
  OPTION_PP_4("OptionPlayPause4", Option.PREV_TRACK),
  OPTION_PP_5("OptionPlayPause5", Option.NONE, false),
  OPTION_PP_6("OptionPlayPause6", Option.NONE),
  OPTION_PP_7("OptionPlayPause7", Option.NONE),
  OPTION_SINGLE_1("OptionSinglePlayPause1", Option.PLAY_PAUSE),
  OPTION_SINGLE_2("OptionSinglePlayPause2", Option.VOL_UP),
  OPTION_SINGLE_3("OptionSinglePlayPause3", Option.NEXT_TRACK),
  OPTION_SINGLE_4("OptionSinglePlayPause4", Option.PREV_TRACK),
  OPTION_SINGLE_5("OptionSinglePlayPause5", Option.NONE, false),
  OPTION_SINGLE_6("OptionSinglePlayPause6", Option.VOL_DOWN),
  OPTION_SINGLE_7("OptionSinglePlayPause7", Option.NONE),

  /**
   * These string defaults are names of other constants, the form findName resolves:
   * findName("OPTION_PP_3") returns OPTION_PP_3, which is not the same as its key
   * "OptionPlayPause3".
   */
  ACTION_ANSWER_CALL("ActionAnswerCall", "OPTION_PP_1"),
  ACTION_END_CALL("ActionEndCall", "OPTION_PP_1"),
  ACTION_DECLINE_CALL("ActionDeclineCall", "OPTION_PP_3"),
  ACTION_MUTE_CALL("ActionMuteCall", "OPTION_PP_3"),

  UI_MODE("UiMode", 1, false),
  REMOTE_MODE("RemoteMode", 0),

  NOTIFICATION("Notification", false),
  HTC_REDIAL_FIX("HtcRedialFix", false);
  /**
   * Each constructor overwrites export and the default field for its own type; the other two
   * defaults keep these initializers, so DELAY reports getDefaultBoolean false alongside
   * getDefaultInt 500.
   */
  private boolean export = true;
  private boolean defaultBoolean = false;
  private int defaultInt = 0;
  private String defaultString = "";
  /**
   * key is the name under which the value is stored and what findKey compares; dataType tells
   * callers which of the three default getters applies.
   */
  private String key;
  private DataType dataType;

  /**
   * Base constructor for int defaults; the boolean and string constructors below mirror it, and
   * every shorter constructor delegates to one of these three.
   */
  Pref(final String key, final int defaultInt, final boolean export) {
    this.key = key;
    this.dataType = DataType.INT;
    this.export = export;
    this.defaultInt = defaultInt;
  }

  Pref(final String key, final boolean defaultBoolean, final boolean export) {
    this.key = key;
    this.dataType = DataType.BOOLEAN;
    this.export = export;
    this.defaultBoolean = defaultBoolean;
  }

  Pref(final String key, final String defaultString, final boolean export) {
    this.key = key;
    this.dataType = DataType.STRING;
    this.export = export;
    this.defaultString = defaultString;
  }

  /**
   * Omitting the flag delegates with export true.
   */
  Pref(final String key, final boolean defaultBoolean) {
    this(key, defaultBoolean, true);
  }

  Pref(final String key, final int defaultInt) {
    this(key, defaultInt, true);
  }

  /**
   * Resolves the Option to its id during enum initialization, so a null Option here would throw
   * and fail initialization of the whole enum class.
   */
  Pref(final String key, final Option defaultOption) {
    this(key, defaultOption.getId());
  }

  Pref(final String key, final Option defaultOption, final boolean export) {
    this(key, defaultOption.getId(), export);
  }

  Pref(final String key, final String defaultString) {
    this(key, defaultString, true);
  }

  public String getKey() {
    return key;
  }

  public DataType getDataType() {
    return dataType;
  }

  public boolean getExport() {
    return export;
  }

  public boolean getDefaultBoolean() {
    return defaultBoolean;
  }

  public int getDefaultInt() {
    return defaultInt;
  }

  public String getDefaultString() {
    return defaultString;
  }

  /**
   * Short form that leaves out the button name suffix.
   */
  public String getLabel(final Context context) {
    return getLabel(context, false);
  }

  /**
   * With extended true the button name is joined to the click-type word by a space; with false ext
   * is still built but dropped. Trace OPTION_PREV_3: entry sets ext to the previous name, the
   * play/pause line sees ext non-empty and adds nothing, giving the doubleclick text, a space,
   * then the previous name.
   */
  public String getLabel(final Context context, final boolean extended) {
    String string;
    String ext = "";
    // Each click type falls through next -> previous -> play/pause; only the first
    // matching button name is appended to ext.
    switch (this) {
    case FEEDBACK_VOL:
      string = context.getString(R.string.feedback_vol);
      break;
    case FEEDBACK_TRACKS:
      string = context.getString(R.string.feedback_tracks);
      break;
    case FEEDBACK_LAUNCH:
      string = context.getString(R.string.feedback_launch);
      break;
    case FEEDBACK_PHONE:
      string = context.getString(R.string.feedback_phone);
      break;
    case OPTION_NEXT_1:
      ext = ext + (ext.equals("") ? context.getString(R.string._next) : "");
    case OPTION_PREV_1:
      ext = ext + (ext.equals("") ? context.getString(R.string._previous) : "");
    // OPTION_PP_n and OPTION_SINGLE_n share the play/pause name; the suffix n picks the click
    // word: 1 click, 2 longpress, 3 doubleclick, 4 tripleclick, 5 quadrupleclick, 6
    // doublelongpress, 7 triplelongpress.
    case OPTION_PP_1:
    case OPTION_SINGLE_1:
      ext = ext + (ext.equals("") ? context.getString(R.string._play_pause) : "");
      string = context.getString(R.string.click) + (extended ? " " + ext : "");
      break;
    case OPTION_NEXT_2:
      ext = ext + (ext.equals("") ? context.getString(R.string._next) : "");
    case OPTION_PREV_2:
      ext = ext + (ext.equals("") ? context.getString(R.string._previous) : "");
    case OPTION_PP_2:
    case OPTION_SINGLE_2:
      ext = ext + (ext.equals("") ? context.getString(R.string._play_pause) : "");
      string = context.getString(R.string.longpress) + (extended ? " " + ext : "");
      break;
    case OPTION_NEXT_3:
      ext = ext + (ext.equals("") ? context.getString(R.string._next) : "");
    case OPTION_PREV_3:
      ext = ext + (ext.equals("") ? context.getString(R.string._previous) : "");
    case OPTION_PP_3:
    case OPTION_SINGLE_3:
      ext = ext + (ext.equals("") ? context.getString(R.string._play_pause) : "");
      string = context.getString(R.string.doubleclick) + (extended ? " " + ext : "");
      break;
    case OPTION_NEXT_4:
      ext = ext + (ext.equals("") ? context.getString(R.string._next) : "");
    case OPTION_PREV_4:
      ext = ext + (ext.equals("") ? context.getString(R.string._previous) : "");
    case OPTION_PP_4:
    case OPTION_SINGLE_4:
      ext = ext + (ext.equals("") ? context.getString(R.string._play_pause) : "");
      string = context.getString(R.string.tripleclick) + (extended ? " " + ext : "");
      break;
    case OPTION_NEXT_5:
      ext = ext + (ext.equals("") ? context.getString(R.string._next) : "");
    case OPTION_PREV_5:
      ext = ext + (ext.equals("") ? context.getString(R.string._previous) : "");
    case OPTION_PP_5:
    case OPTION_SINGLE_5:
      ext = ext + (ext.equals("") ? context.getString(R.string._play_pause) : "");
      string = context.getString(R.string.quadrupleclick) + (extended ? " " + ext : "");
      break;
    case OPTION_NEXT_6:
      ext = ext + (ext.equals("") ? context.getString(R.string._next) : "");
    case OPTION_PREV_6:
      ext = ext + (ext.equals("") ? context.getString(R.string._previous) : "");
    case OPTION_PP_6:
    case OPTION_SINGLE_6:
      ext = ext + (ext.equals("") ? context.getString(R.string._play_pause) : "");
      string = context.getString(R.string.doublelongpress) + (extended ? " " + ext : "");
      break;
    case OPTION_NEXT_7:
      ext = ext + (ext.equals("") ? context.getString(R.string._next) : "");
    case OPTION_PREV_7:
      ext = ext + (ext.equals("") ? context.getString(R.string._previous) : "");
    case OPTION_PP_7:
    case OPTION_SINGLE_7:
      ext = ext + (ext.equals("") ? context.getString(R.string._play_pause) : "");
      string = context.getString(R.string.triplelongpress) + (extended ? " " + ext : "");
      break;
    case ACTION_ANSWER_CALL:
      string = context.getString(R.string.answer_call);
      break;
    case ACTION_END_CALL:
      string = context.getString(R.string.end_call);
      break;
    case ACTION_DECLINE_CALL:
      string = context.getString(R.string.decline_call);
      break;
    case ACTION_MUTE_CALL:
      string = context.getString(R.string.mute_call);
      break;
    case HTC_REDIAL_FIX:
      string = context.getString(R.string.htc_redial_fix);
      break;
    // Reached by DELAY, RUNNING, UI_MODE and every other constant without a case, all of which get
    // an empty label.
    default:
      string = "";
    }
    return string;
  }

  /**
   * Maps an ordinal back to its constant, so reordering the declarations changes which constant a
   * stored position returns; a position outside 0 to values().length - 1 throws
   * ArrayIndexOutOfBoundsException.
   */
  public static Pref findPosition(final int pos) {
    return Pref.values()[pos];
  }

  /**
   * Linear scan over all constants comparing stored keys; the first equal key wins, and an unknown
   * or null key returns null rather than throwing.
   */
  public static Pref findKey(final String key) {
    for (final Pref pref : Pref.values()) {
      if (pref.getKey().equals(key)) {
        return pref;
      }
    }
    return null;
  }

  /**
   * Matches the constant name, not the stored key, and unlike valueOf returns null when nothing
   * matches instead of throwing IllegalArgumentException.
   */
  public static Pref findName(final String key) {
    for (final Pref pref : Pref.values()) {
      if (pref.name().equals(key)) {
        return pref;
      }
    }
    return null;
  }

}
