/*
 * Opens a file path in whichever activity handles ACTION_VIEW for it and toasts an error if none
 * does. On API 24 and up it uses a FileProvider content URI; below that it uses a plain file URI.
 */
package utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;

import brarevo.minecraft.modsforminecraftpe.R;

public class FileInstaller {

    /**
     * Hands the file to the activity that opens it (Minecraft for add-on files). Returns false when
     * no activity accepts the intent.
     */
    public static boolean openFile(Context context, String filePath) {
        File mcAddonFile = new File(filePath);
        Intent actIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // The authority must match a FileProvider declared for this app, or getUriForFile
            // throws IllegalArgumentException.
            Uri contentUri = FileProvider.getUriForFile(context, "brarevo.minecraft.modsforminecraftpe.provider", mcAddonFile);

            actIntent = new Intent(Intent.ACTION_VIEW, contentUri);
            actIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            // Takes the text from the last dot on, so "a/b.mcpack" gives ".mcpack" and type
            // "application/.mcpack". A path with no dot makes lastIndexOf return -1, and substring
            // throws.
            String fileExt = filePath.substring(filePath.lastIndexOf("."));
            actIntent = new Intent(android.content.Intent.ACTION_VIEW);
            actIntent.setDataAndType(Uri.fromFile(mcAddonFile),
                    "application/" + fileExt);
            actIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(actIntent);
            return true;
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, context.getString(R.string.error_not_found_mcpe_dir), Toast.LENGTH_LONG).show();
        }
        return false;
    }
}
