/*
 * Keeps notification settings in a small key-value store saved as notification.json in the app's
 * files directory, and uses them to schedule a wake-up alarm that broadcasts to AlarmReceiver.
 * Each read parses the whole file, and each write reads it, changes one key and rewrites it, so no
 * settings are cached in memory. registerNotification reads the stored term day, turns it into an
 * absolute time with computeAlarmTime, and hands that time to scheduleAlarm. scheduleAlarm records
 * when the alarm was set and when it fires; cancelAlarm removes the alarm and clears those two
 * times. The value -999 marks a term day that was never set.
 */
package utils;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import brarevo.minecraft.modsforminecraftpe.AlarmReceiver;

public class NotificationScheduler {

    /**
     * Created lazily in getInstance. The class has no instance fields, so all settings live in the
     * JSON file.
     */
    private static NotificationScheduler instance = null;

    private <T> T getValue(final Context context, final String key, final Object defaultValue, Class<T> clazz) {
        final Map<String, Object> vals = readStore(context);
        Object value;
        if (!vals.containsKey(key)) {
            value = defaultValue;
        } else {
            value = vals.get(key);
        }
        // Gson parses every JSON number in an untyped Map as a Double, so a stored long or int
        // comes back as a Double. ValueConverter is what yields the requested class.
        return ValueConverter.convert(value, clazz);
    }


    private Map<String, Object> readStore(Context context) {
        final File file = context.getFilesDir();
        if (!file.exists()) {
            file.mkdirs();
        }

        final Map<String, Object> vals = new HashMap<>();
        final File storeFile = new File(file, "notification.json");
        // A missing file, an unreadable file or JSON that fails to parse all give an empty map.
        // Callers then see every key as unset and use their defaults.
        if (!storeFile.exists()) {
            return vals;
        }

        final String data = readFile(storeFile);
        if (data == null) {
            return vals;
        }

        try {
            final Gson gson = new Gson();
            Map<String, Object> newVals = gson.fromJson(data, Map.class);
            if (newVals != null) {
                vals.putAll(newVals);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return vals;
    }

    public static NotificationScheduler getInstance() {
        synchronized (NotificationScheduler.class) {
            synchronized (NotificationScheduler.class) {
                // Both blocks lock the same class monitor, which is reentrant, so the instance is
                // created at most once.
                if (NotificationScheduler.instance == null) {
                    NotificationScheduler.instance = new NotificationScheduler();
                }
                return NotificationScheduler.instance;
            }
        }
    }

    private void writeValue(final Context context, final String key, final Object value) {
        final File file = context.getFilesDir();
        if (!file.exists()) {
            file.mkdirs();
        }

        final Map<String, Object> vals = new HashMap<>();

        // The whole current store is copied before one key changes, so all other keys survive the
        // rewrite.
        Map<String, Object> prevs = readStore(context);
        vals.putAll(prevs);

        // A null value deletes the key. cancelAlarm relies on this to clear the stored times.
        if (value == null) {
            vals.remove(key);
        } else {
            vals.put(key, value);
        }
        final File storeFile = new File(file, "notification.json");
        final Gson gson = new Gson();
        writeFile(storeFile, gson.toJson(vals));
    }


    private static String readFile(File file) {
        try {
            FileInputStream is = new FileInputStream(file);
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            StringBuilder builder = new StringBuilder();
            String line;
            // Lines are joined without separators, which leaves the JSON content intact because
            // newlines in JSON are only whitespace between tokens.
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
            is.close();
            return builder.toString();
        } catch (FileNotFoundException e) {
            DebugLog.debug(DebugLog.getTag(), "File not found: " + e.toString());
        } catch (IOException e) {
            DebugLog.debug(DebugLog.getTag(), "Can not read file: " + e.toString());
        }
        // Null tells readStore that the file could not be read.
        return null;
    }

    private static void writeFile(File file, String data) {
        try {
            BufferedWriter writer = new BufferedWriter(new FileWriter(file));
            writer.write(data);
            writer.close();
        } catch (FileNotFoundException e) {
            DebugLog.debug(DebugLog.getTag(), "File not found: " + e.toString());
        } catch (IOException e) {
            DebugLog.debug(DebugLog.getTag(), "Can not write file: " + e.toString());
        }
    }

    public long computeAlarmTime(Context context, int registeredDate, int delayafter) {

        // -999 is getTermDay's default when no term day is stored. Returning 0 makes
        // registerNotification skip scheduling.
        if (registeredDate == -999) {
            return 0;
        }

        Calendar today = Calendar.getInstance();
        DebugLog.debug(DebugLog.getTag(), "DATE :: Now : " + today.getTime());
        // Example: at 10:15:30.250 on day D, with registeredDate 3 and delayafter 60, the date
        // moves to day D+3, the milliseconds drop to give 10:15:30.000, and the seconds step gives
        // 10:16:30.000. The method returns that moment in epoch milliseconds.
        today.add(Calendar.DATE, registeredDate);
        today.set(Calendar.MILLISECOND, 0);
        DebugLog.debug(DebugLog.getTag(), "DATE :: Next : " + today.getTime());
        if (delayafter != 0) {
            today.add(Calendar.SECOND, delayafter);
            DebugLog.debug(DebugLog.getTag(), "DATE :: TIME : " + today.getTime());
        }

        return today.getTime().getTime();
    }


    public String getDefaultBody(Context context) {
        // Gives null when no default body has been stored.
        String mDefaultBody = getValue(context, "DEFAULT_BODY", null, String.class);
        DebugLog.debug(DebugLog.getTag(), "body " + mDefaultBody);
        return (mDefaultBody == null) ? null : mDefaultBody;
    }

    public String getDefaultTitle(Context context) {
        String mDefaultTitle = getValue(context, "DEFAULT_TITLE", null, String.class);
        DebugLog.debug(DebugLog.getTag(), "title " + mDefaultTitle);
        return (mDefaultTitle == null) ? null : mDefaultTitle;
    }

    public long getAlarmMs(Context context) {
        // Gives -1 when the key is missing, for example before any alarm was scheduled or after
        // cancelAlarm removed it.
        long alarmMs = getValue(context, "ALARM_MS", -1, long.class);
        DebugLog.debug(DebugLog.getTag(), "alarm ms " + alarmMs);
        return alarmMs;
    }

    public long getCurrentMs(Context context) {
        long currentMs = getValue(context, "CURRENT_MS", -1, long.class);
        DebugLog.debug(DebugLog.getTag(), "registerd ms " + currentMs);
        return currentMs;
    }

    public int getTermDay(Context context) {
        // Without a stored term day this gives -999. The log line reads the file one more time.
        DebugLog.debug(DebugLog.getTag(), "check.. " + getValue(context, "TERM_DAY", -999, int.class));
        return getValue(context, "TERM_DAY", -999, int.class);
    }

    public void cancelAlarm(Context context) {
        try {
            Intent intent = new Intent(context, AlarmReceiver.class);
            intent.putExtra("WAKE_FROM_ADDON_ALARM", true);
            // Request code 100 and an Intent for the same receiver match the PendingIntent built
            // in scheduleAlarm, which is how cancel finds the pending alarm.
            PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 100, intent, 0);
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            am.cancel(alarmIntent);
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Besides the alarm, every notification this app has posted is removed.
            manager.cancelAll();
            writeValue(context, "CURRENT_MS", null);
            writeValue(context, "ALARM_MS", null);
            DebugLog.debug(DebugLog.getTag(), "Alarm Test.. reset..");
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    public void setDefaultTitle(Context context, String title) {
        writeValue(context, "DEFAULT_TITLE", title);
    }

    public void setDefaultBody(Context context, String body) {
        writeValue(context, "DEFAULT_BODY", body);
    }

    public void setTermDay(Context context, int day) {
        // Zero and negative days are ignored, so a stored term day is always positive. A value of
        // -999 can therefore only come from the missing-key default.
        if (day > 0) {
            DebugLog.debug(DebugLog.getTag(), "check.. set " + day);
            writeValue(context, "TERM_DAY", day);
        }
    }

    public void scheduleAlarm(Context context, long alarmTime) {
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.putExtra("WAKE_FROM_ADDON_ALARM", true);
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 100, intent, 0);

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Cancelling first replaces any earlier alarm with this PendingIntent, so at most one such
        // alarm is pending.
        am.cancel(alarmIntent);
        // RTC_WAKEUP takes wall-clock epoch milliseconds, which is the unit computeAlarmTime
        // returns, and it wakes the device when the alarm fires.
        am.set(AlarmManager.RTC_WAKEUP, alarmTime, alarmIntent);

        // CURRENT_MS records when scheduling happened and ALARM_MS records the fire time.
        // getCurrentMs and getAlarmMs read them back.
        long currentMs = System.currentTimeMillis();
        writeValue(context, "CURRENT_MS", currentMs);
        writeValue(context, "ALARM_MS", alarmTime);
        DebugLog.debug(DebugLog.getTag(), "Alarm Test.. set.." + currentMs + " :: " + alarmTime);
    }


    public void registerNotification(Context context, int delayafter) {

        int registeredDate = getTermDay(context);
        DebugLog.debug(DebugLog.getTag(), "Local Notification Register requested.." + (registeredDate != -999) + " :: " + registeredDate);

        if (registeredDate == -999) {
            return;
        }

        // delayafter is in seconds and is added after the day offset.
        long alarmTime = computeAlarmTime(context, registeredDate, delayafter);
        if (alarmTime == 0) {
            return;
        }
        scheduleAlarm(context, alarmTime);
    }


}
