/*
 * Lazily creates a single shared LogManager under a lock on the class; toText returns an empty
 * string whatever parts it receives, including none.
 */
package brarevo.minecraft.modsforminecraftpe;

public class LogManager {

    private static LogManager instance;



    public static LogManager getInstance() {

        synchronized (LogManager.class) {

            synchronized (LogManager.class) {
                if (LogManager.instance == null) {
                    LogManager.instance = new LogManager();
                }
                return LogManager.instance;
            }
        }
    }

    public String  toText(String... parts){

        return "";
    }
}
