/*
 * Holds the request code, result code and returned Intent of a finished activity together as one
 * unchangeable event value.
 */
package brarevo.minecraft.modsforminecraftpe;

import android.content.Intent;

/**
 * Event object for the result of an activity.
 */
public class ActivityResult {

    public final int requestCode;
    public final int resultCode;
    public final Intent data;

    public ActivityResult(int requestCode, int resultCode, Intent data) {
        this.requestCode = requestCode;
        this.resultCode = resultCode;
        this.data = data;
    }
}
