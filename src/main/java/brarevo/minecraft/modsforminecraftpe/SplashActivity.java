package brarevo.minecraft.modsforminecraftpe;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Launcher. Opens MainActivity with the launch intent's data (a dynamic link, when there is one)
 * and closes.
 */
public class SplashActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(this, MainActivity.class);
        // Only the data URI is passed on. The launch intent's action and extras stay behind.
        intent.setData(getIntent().getData());
        startActivity(intent);
        // The splash finishes at once, so Back from MainActivity does not return here.
        finish();
    }
}
