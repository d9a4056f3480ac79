/*
 * Worker thread that builds the recommendation request: it lists stored addons with their ids and
 * update values, adds the last-shown time when one exists, and sends it through ApiClient with a
 * ResponseHandler bound to this thread's receiver and context. AlarmReceiver.scheduleNotification
 * starts it.
 */
package brarevo.minecraft.modsforminecraftpe;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import utils.NotificationScheduler;

class SyncThread extends Thread {
    final AlarmReceiver receiver;
    final Context context;

    SyncThread(AlarmReceiver alarmReceiver, Context context) {
        super();
        this.receiver = alarmReceiver;
        this.context = context;
    }

    public void run() {
        List<ModInfo> installedAddons = AddonUtils.getStoredAddons(this.context);

        List<Map<String, Object>> list = new ArrayList<>();
        for (ModInfo modInfo : installedAddons) {
            Map<String, Object> map = new HashMap<>();
            map.put("addonid", modInfo.getId());
            map.put("updated", modInfo.getUpdated());
            list.add(map);
            // The size check comes after adding, so the list stops at 101 entries.
            if (list.size() > 100) {
                break;

            }
        }
        Map<String, Object> payload = new HashMap<>();
        payload.put("downloaded", list);

        // last_shown is sent only when the stored time is positive; zero or less omits the key.
        long currentMs = NotificationScheduler.getInstance().getCurrentMs(context);
        if (currentMs > 0) {
            payload.put("last_shown", currentMs);
            DebugLog.logWarningMsg(DebugLog.getCallerTag(), "localNotification] last shown " + currentMs);
        }

        // The request is only started here; the notification appears once ResponseHandler gets the
        // reply.
        ApiClient.getInstance().recommendAddon(payload, new ResponseHandler(this));
    }

}
