package se.torreto.headsetcontrol;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

import se.torreto.headsetcontrol.enums.Option;
import se.torreto.headsetcontrol.enums.Pref;

/**
 * Looks up the installed apps through the PackageManager. App lists are returned as {package
 * names, labels}, index for index.
 */
public class AppManager {

    /**
     * The apps a media button can be sent to, after a first entry "" for none.
     */
    public CharSequence[][] getReceivers(Context context) {
        LinkedHashMap<String, String> apps = new LinkedHashMap<>();
        apps.put("", context.getString(R.string.target_app_none));
        apps.putAll(getMediaButtonApps(context));
        return toLists(new ArrayList<>(apps.entrySet()));
    }

    /**
     * The labels of the other apps that take the media button too.
     */
    public LinkedList<String> getConflicts(Context context) {
        return new LinkedList<>(getMediaButtonApps(context).values());
    }

    public String getApplicationLabel(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        try {
            return pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0)).toString();
        } catch (PackageManager.NameNotFoundException e) {
            return context.getString(R.string.app_not_found_short);
        }
    }

    /**
     * The launchable apps, sorted by label.
     */
    public CharSequence[][] getInstalledApps(Context context) {
        PackageManager pm = context.getPackageManager();
        LinkedHashMap<String, String> apps = new LinkedHashMap<>();
        for (ResolveInfo info : pm.queryIntentActivities(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0)) {
            apps.put(info.activityInfo.packageName, info.loadLabel(pm).toString());
        }
        ArrayList<Map.Entry<String, String>> sorted = new ArrayList<>(apps.entrySet());
        Collections.sort(sorted, new Comparator<Map.Entry<String, String>>() {
            @Override
            public int compare(Map.Entry<String, String> a, Map.Entry<String, String> b) {
                return a.getValue().compareToIgnoreCase(b.getValue());
            }
        });
        return toLists(sorted);
    }

    /**
     * The app bound to a click pref, or "" where none is.
     */
    public String getPackageName(Context context, Pref pref) {
        String packageName = getLaunchApps(context).get(pref.getKey());
        return packageName == null ? "" : packageName;
    }

    /**
     * Binds the pref to LAUNCH_APP with the given app. Every pref's app is kept in the one string
     * LAUNCH_APPS as "key=package;".
     */
    public void saveLaunchApps(Context context, Pref pref, String packageName) {
        LinkedHashMap<String, String> apps = getLaunchApps(context);
        apps.put(pref.getKey(), packageName);
        StringBuilder value = new StringBuilder();
        for (Map.Entry<String, String> app : apps.entrySet()) {
            value.append(app.getKey()).append('=').append(app.getValue()).append(';');
        }
        PrefManager prefManager = PrefManager.getInstance(context);
        prefManager.setPrefString(Pref.LAUNCH_APPS, value.toString());
        prefManager.setPrefInt(pref, Option.LAUNCH_APP.getId());
    }

    private LinkedHashMap<String, String> getLaunchApps(Context context) {
        LinkedHashMap<String, String> apps = new LinkedHashMap<>();
        for (String app : PrefManager.getInstance(context).getPrefString(Pref.LAUNCH_APPS).split(";")) {
            int split = app.indexOf('=');
            if (split > 0) {
                apps.put(app.substring(0, split), app.substring(split + 1));
            }
        }
        return apps;
    }

    /**
     * Package names and labels of the installed apps, this one left out, that take
     * ACTION_MEDIA_BUTTON.
     */
    private LinkedHashMap<String, String> getMediaButtonApps(Context context) {
        PackageManager pm = context.getPackageManager();
        LinkedHashMap<String, String> apps = new LinkedHashMap<>();
        for (ResolveInfo info : pm.queryBroadcastReceivers(new Intent(Intent.ACTION_MEDIA_BUTTON), 0)) {
            if (!info.activityInfo.packageName.equals(context.getPackageName())) {
                apps.put(info.activityInfo.packageName, info.activityInfo.applicationInfo.loadLabel(pm).toString());
            }
        }
        return apps;
    }

    private CharSequence[][] toLists(ArrayList<Map.Entry<String, String>> apps) {
        CharSequence[][] lists = new CharSequence[2][apps.size()];
        for (int i = 0; i < apps.size(); i++) {
            lists[0][i] = apps.get(i).getKey();
            lists[1][i] = apps.get(i).getValue();
        }
        return lists;
    }
}
