/*
 * Binds one switch to a stored flag and lets the left button close the screen. The switch shows
 * the inverse of OVERVIEW_DISABLE and writes the inverse back on each change.
 */
package brarevo.minecraft.modsforminecraftpe;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;

/**
 * Notification settings: the switch turns the local recommendation notification on or off
 * (NOTIFICATIONS / OVERVIEW_DISABLE, read by AlarmReceiver).
 */
public class NotificationsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notifications);

        findViewById(R.id.btn_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Mode 0 is MODE_PRIVATE, and a missing key reads as false, so a fresh install shows the
        // switch on.
        final SharedPreferences pref = getSharedPreferences("NOTIFICATIONS", 0);
        Switch notificationSwitch = findViewById(R.id.switch_notifications);
        notificationSwitch.setChecked(!pref.getBoolean("OVERVIEW_DISABLE", false));
        notificationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // apply() writes in the background; storing !isChecked keeps the key meaning
                // "disabled".
                pref.edit().putBoolean("OVERVIEW_DISABLE", !isChecked).apply();
            }
        });
    }
}
