package utils;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Test side only: lets a test begin behind the package check, which stays in force in the app.
 */
@Implements(AdManager.class)
public class ShadowVerifyPackage {

    @Implementation
    public static boolean verifyPackage() {
        // Always true, so the package check passes in every test.
        return true;
    }
}
