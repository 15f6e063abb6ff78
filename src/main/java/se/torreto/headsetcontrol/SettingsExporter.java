/*
 * Writes, lists, reads back and resets the Pref values marked for export. exportSettings reads
 * each exported value, or its default when none is stored, straight from the shared preferences
 * and stores them with java.util.Properties in a named file; importSettings loads such a file and
 * sets each known key by its DataType through PrefManager; restoreDefault sets the same exported
 * prefs back to their defaults. Each operation reports its result with a toast from the running
 * MainService.
 */
package se.torreto.headsetcontrol;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Properties;

import se.torreto.headsetcontrol.enums.Pref;

/**
 * Exports are files of key=value lines, one exported Pref a line, in one folder on external
 * storage.
 */
public class SettingsExporter {

    private final File folder = new File(Environment.getExternalStorageDirectory(), "se.torreto.headsetcontrol");

    /**
     * The names of the saved exports, sorted.
     */
    public CharSequence[] getExports() {
        // File.list returns null when the folder does not exist yet or cannot be read, so a first
        // run gives an empty list rather than an exception.
        String[] exports = folder.list();
        if (exports == null) {
            return new CharSequence[0];
        }
        // Natural String order is case-sensitive, so for example "Work" sorts before "home".
        Arrays.sort(exports);
        return exports;
    }

    public void exportSettings(Context context, CharSequence name) {
        MainService service = MainService.getInstance();
        // Without mounted external storage nothing is written and only the error toast shows.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            service.showToast(context, R.string.sd_error);
            return;
        }
        // The stored values are read as they are, not through PrefManager, which maps them by
        // remote and UI mode.
        SharedPreferences settings = context.getSharedPreferences(PrefManager.getInstance(context).PREF_NAME, 0);
        Properties values = new Properties();
        for (Pref pref : Pref.values()) {
            if (pref.getExport()) {
                switch (pref.getDataType()) {
                    case INT:
                        // Falling back to the default gives every exported pref a line, even one
                        // never saved.
                        values.setProperty(pref.getKey(), String.valueOf(settings.getInt(pref.getKey(), pref.getDefaultInt())));
                        break;
                    case BOOLEAN:
                        values.setProperty(pref.getKey(), String.valueOf(settings.getBoolean(pref.getKey(), pref.getDefaultBoolean())));
                        break;
                    case STRING:
                        values.setProperty(pref.getKey(), settings.getString(pref.getKey(), pref.getDefaultString()));
                        break;
                }
            }
        }
        // The result of mkdirs is not checked; if the folder cannot be made, opening the file
        // throws and the failure toast shows instead.
        folder.mkdirs();
        // An export under an existing name replaces that file.
        try (FileOutputStream out = new FileOutputStream(new File(folder, name.toString()))) {
            values.store(out, null);
            service.showToast(context, R.string.exported);
        } catch (IOException e) {
            service.showToast(context, R.string.export_fail);
        }
    }

    /**
     * Sets each pref the export names through PrefManager; keys no Pref has are skipped.
     */
    public void importSettings(Context context, CharSequence name) {
        MainService service = MainService.getInstance();
        PrefManager prefManager = PrefManager.getInstance(context);
        Properties values = new Properties();
        try (FileInputStream in = new FileInputStream(new File(folder, name.toString()))) {
            values.load(in);
            for (String key : values.stringPropertyNames()) {
                Pref pref = Pref.findKey(key);
                String value = values.getProperty(key);
                if (pref != null) {
                    switch (pref.getDataType()) {
                        case INT:
                            // A value that is not a number throws NumberFormatException, which
                            // ends the loop with the failure toast; prefs set earlier in the loop
                            // keep their new values, in whatever order the key set gave them.
                            prefManager.setPrefInt(pref, Integer.parseInt(value));
                            break;
                        case BOOLEAN:
                            // parseBoolean never fails: any value but "true", in any case, becomes
                            // false.
                            prefManager.setPrefBoolean(pref, Boolean.parseBoolean(value));
                            break;
                        case STRING:
                            prefManager.setPrefString(pref, value);
                            break;
                    }
                }
            }
            service.showToast(context, R.string.imported);
        } catch (IOException | NumberFormatException e) {
            service.showToast(context, R.string.import_fail);
        }
    }

    public void restoreDefault(Context context) {
        PrefManager prefManager = PrefManager.getInstance(context);
        for (Pref pref : Pref.values()) {
            // Prefs without the export flag keep their current values.
            if (pref.getExport()) {
                switch (pref.getDataType()) {
                    case INT:
                        prefManager.setPrefInt(pref, pref.getDefaultInt());
                        break;
                    case BOOLEAN:
                        prefManager.setPrefBoolean(pref, pref.getDefaultBoolean());
                        break;
                    case STRING:
                        prefManager.setPrefString(pref, pref.getDefaultString());
                        break;
                }
            }
        }
        MainService.getInstance().showToast(context, R.string.defaults_restored);
    }
}
