/*
 * Reads and writes the app's settings in one SharedPreferences file through a single shared
 * instance, with each setting keyed and defaulted by a Pref value. The int, boolean and string
 * readers return the stored value. When UI_MODE is 1, ordinary settings fall back to their Pref
 * defaults instead. Int reads of the play/pause options are redirected to the single-button
 * options when REMOTE_MODE is 1. Writers commit at once, and some keys then pass the change to the
 * running MainService, for example by registering or unregistering its receiver.
 */
package se.torreto.headsetcontrol;

import android.content.Context;
import android.content.SharedPreferences;

import se.torreto.headsetcontrol.enums.Pref;

public class PrefManager {
    public final String PREF_NAME = "Settings";

    private Context context;
    private SharedPreferences settings;
    private static PrefManager instance;

    private PrefManager(Context ctx) {
        // The application context is kept so the long-lived singleton does not hold on to
        // whichever component passed ctx; mode 0 opens the file as private to the app.
        context = ctx.getApplicationContext();
        settings = context.getSharedPreferences(PREF_NAME, 0);
    }

    /**
     * The first call builds the instance from ctx; later calls ignore their argument and return
     * that same instance.
     */
    public static PrefManager getInstance(Context ctx) {
        if (instance == null)
            instance = new PrefManager(ctx);

        return instance;
    }

    public int getPrefInt(Pref pref) {
        // These mode and volume keys are read straight from storage, ignoring UI_MODE, which is
        // why the recursive lookups of UI_MODE and REMOTE_MODE below always end here.
        switch (pref) {
            case UI_MODE:
            case REMOTE_MODE:
            case VOL_PLUGGED:
            case VOL_UNPLUGGED:
                return settings.getInt(pref.getKey(), pref.getDefaultInt());
        }

        //Remote mode 1 uses the single-button options instead of the play/pause ones
        if (getPrefInt(Pref.REMOTE_MODE) == 1) {
            // Example: with REMOTE_MODE 1, asking for OPTION_PP_3 reads OPTION_SINGLE_3 instead,
            // and any pref not listed is left unchanged.
            switch (pref) {
                case OPTION_PP_1:
                    pref = Pref.OPTION_SINGLE_1;
                    break;
                case OPTION_PP_2:
                    pref = Pref.OPTION_SINGLE_2;
                    break;
                case OPTION_PP_3:
                    pref = Pref.OPTION_SINGLE_3;
                    break;
                case OPTION_PP_4:
                    pref = Pref.OPTION_SINGLE_4;
                    break;
                case OPTION_PP_5:
                    pref = Pref.OPTION_SINGLE_5;
                    break;
                case OPTION_PP_6:
                    pref = Pref.OPTION_SINGLE_6;
                    break;
                case OPTION_PP_7:
                    pref = Pref.OPTION_SINGLE_7;
                    break;
            }
        }

        //Check UI mode, will return standard values if set to standard
        if (getPrefInt(Pref.UI_MODE) == 1) {
            return pref.getDefaultInt();
        }

        else {
            return settings.getInt(pref.getKey(), pref.getDefaultInt());
        }
    }
    public void setPrefInt(Pref pref, int value) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(pref.getKey(), value);
        editor.commit();

        // When no MainService instance exists, only the stored value changes; otherwise a UI_MODE
        // of 0 unregisters the receiver and any other value registers it.
        MainService ms = MainService.getInstance();
        if (ms != null) {
            switch (pref) {
                case UI_MODE:
                    switch (value) {
                        case 0:
                            ms.unregisterReceiver();
                            break;
                        default:
                            ms.registerReceiver(context);
                            break;
                    }
                    break;
            }
        }
    }

    public boolean getPrefBoolean(Pref pref) {

        // As with the mode keys in getPrefInt, these state flags are always read from storage
        // whatever UI_MODE is.
        switch (pref) {
            case RUNNING:
            case DEBUG:
            case CHECK_CONFLICTS:
                return settings.getBoolean(pref.getKey(), pref.getDefaultBoolean());
        }

        if (getPrefInt(Pref.UI_MODE) == 1) {
            return pref.getDefaultBoolean();
        }
        else {
            return settings.getBoolean(pref.getKey(), pref.getDefaultBoolean());
        }
    }
    public void setPrefBoolean(Pref pref, boolean value) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(pref.getKey(), value);
        editor.commit();

        //Some prefs need direct actions if set
        switch (pref) {
            // RUNNING true registers the service's receiver and false unregisters it; NOTIFICATION
            // sets whether the service is persistent; HTC_REDIAL_FIX runs the fix whatever value
            // was written.
            case RUNNING:
                if (value)
                    MainService.getInstance().registerReceiver(context);
                else
                    MainService.getInstance().unregisterReceiver();
                break;
            case NOTIFICATION:
                MainService.getInstance().setPersistant(value);
                break;
            case HTC_REDIAL_FIX:
                HtcRedialFix.runHtcRedialFix(context);
                break;
        }
    }

    public String getPrefString(Pref pref)
    {
        // String settings have no exempt keys, so every one returns its default while UI_MODE is
        // 1.
        if (getPrefInt(Pref.UI_MODE) == 1) {
            return pref.getDefaultString();
        }
        else {
            return settings.getString(pref.getKey(), pref.getDefaultString());
        }
    }
    /**
     * Unlike the other setters, a string write triggers no service action.
     */
    public void setPrefString(Pref pref, String value)
    {
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(pref.getKey(), value);
        editor.commit();
    }

}
