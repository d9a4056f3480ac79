package brarevo.minecraft.modsforminecraftpe;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import utils.ShadowVerifyPackage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherOpensMainScreenWhichStopsAtThePackageCheck() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MyApplication);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        try {
            Robolectric.buildActivity(MainActivity.class, next).setup();
            fail("the package check let the main screen start");
        } catch (RuntimeException expected) {
            assertEquals("verifyPackage", expected.getStackTrace()[0].getMethodName());
        }
    }

    @Test
    @Config(shadows = ShadowVerifyPackage.class)
    public void mainScreenBehindTheCheckShowsFourTabs() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        androidx.viewpager.widget.ViewPager pager = main.findViewById(R.id.container);
        assertEquals(4, pager.getAdapter().getCount());
        TestUtil.signIn(main, "u1");
        assertTrue(ApiClient.getInstance().isValidSession());
    }
}
