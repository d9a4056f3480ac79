/*
 * Static guards that throw IllegalArgumentException with the caller's message when a condition is
 * false or a value is null, and otherwise return the checked value so the call can be used inline
 * in an assignment.
 */
package app.check;

public final class Preconditions {
	
	/*
	 * Check State
	 * -----------
	 */

    public static <T> T checkStateValue(String msg, T value, boolean condition) {
    	if (!condition) {
    		throw new IllegalArgumentException("state should be: " + msg);
		}
    	
    	return value;
	}

    public static void checkState(String msg, boolean condition) {
        if (!condition) {
            throw new IllegalArgumentException("state should be: " + msg);
        }
    }
	
	/*
	 * Check parameter is NOT NULL
	 * ---------------------------
	 */
	
	public static <T> T checkNotNull(String msg, T value) {
		if (value == null) {
			throw new IllegalArgumentException(msg + " can not be null");
		}
		
		return value;
	}
    
}
