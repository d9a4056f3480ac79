package brarevo.minecraft.modsforminecraftpe;

/**
 * Data model class to store application configuration flags
 */
public class AppConfig {

    /**
     * Flags are plain static fields shared across the process; the build flags are set in the
     * application's onCreate.
     */
    public static boolean debugMode;
    public static boolean isAmazonBuild;
    public static String channelName;
	public static boolean adsEnabled;
}
