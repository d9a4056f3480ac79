/*
 * Reads text files from the app's assets and parses them into JSON objects, with readJsonAsset
 * built on readAssetText.
 */
package utils;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;

import org.json.JSONException;
import org.json.JSONObject;

public class AssetJsonLoader {

    /**
     * Returns null when the text is not valid JSON. An empty asset, or one that fails to open,
     * gives empty text and so also returns null.
     */
    public static JSONObject readJsonAsset(Context context, String fileName) {
        String json = readAssetText(context, fileName);
        if (json != null) {
            try {
                return new JSONObject(json);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public static String readAssetText(Context context, String fileName) {
        BufferedReader reader = null;
        StringBuilder builder = new StringBuilder();
        try {
            AssetManager assetManager = context.getResources().getAssets();
            // Lines are joined without line breaks, which does not matter for JSON but changes
            // multi-line text.
            Reader streamReader = new InputStreamReader(assetManager.open(fileName, AssetManager.ACCESS_RANDOM));
            reader = new BufferedReader(streamReader);
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
        } catch (Exception ex) {
            // whatever was read before the failure is returned
        } finally {
            if (reader != null) {
                try {
                    // Closing the BufferedReader also closes the wrapped asset stream.
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return builder.toString();
    }
}
