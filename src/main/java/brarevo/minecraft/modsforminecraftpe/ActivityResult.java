package brarevo.minecraft.modsforminecraftpe;

import android.content.Intent;

/**
 * Event object for the result of an activity.
 */
public class ActivityResult {

    /**
     * The arguments are accepted but not kept.
     */
    public ActivityResult(int requestCode, int resultCode, Intent data) {

    }
}
