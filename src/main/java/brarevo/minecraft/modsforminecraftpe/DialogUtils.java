/*
 * Shows short messages to the user: a one-button alert posted to an activity's UI thread, and
 * toasts chosen from a JSON error or a fallback text. showError logs any JSON it receives and ends
 * in exactly one toast. Both display paths print the failures they catch and carry on instead of
 * throwing.
 */
package brarevo.minecraft.modsforminecraftpe;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

public class DialogUtils {

    /**
     * The context must be an Activity, because it is cast to one to reach runOnUiThread; a null
     * context shows nothing.
     */
    public static void showDialog(final Context context, final String message) {
        if (context != null) {
            ((Activity)context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        new AlertDialog.Builder(context)
                                .setMessage(message)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                .show();
                    } catch (WindowManager.BadTokenException e) {
                        // BadTokenException is thrown when the activity's window token is no
                        // longer valid, for example after the activity has finished; the dialog is
                        // then skipped.
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    public static void showError(Context context, JSONObject json) {
        String message;
        if (json != null) {
            Log.e("Error", "Error " + json.toString());
            try {
                message = json.getString("message");
                showToast(context, message);
                // Returning here keeps the shared toast at the end from showing the message a
                // second time.
                return;
            } catch (JSONException e) {
                e.printStackTrace();
                message = "Unknown error.";
            }
        } else {
            message = "Loading...";
        }
        DialogUtils.showToast(context, message);
    }

    public static void showToast(Context context, String message) {
        try {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
