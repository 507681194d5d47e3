/*
 * Launches the app twice: with no stored session the login screen asks for permissions and stays
 * open, and once a TOKEN is stored, the launch hands on to MainActivity and finishes itself.
 */
package com.fentaro.wict.vp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.fentaro.wict.vp.ui.MainActivity;
import com.fentaro.wict.vp.ui.login.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 1: the launcher asks for permissions, and a stored session goes straight on. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherShowsLoginOrHandsOnToMain() {
        LoginActivity login = Screens.launch();
        assertEquals(1, shadowOf(login).getLastRequestedPermission().requestCode);
        assertFalse(login.isFinishing());
        // started skips the system's permission request, so null here means the login screen
        // opened nothing of its own.
        assertEquals(null, Screens.started(login));

        // A made-up token that no server ever issued is enough to send the next launch on to
        // MainActivity.
        Screens.app().getSharedPreferences("data", 0).edit().putString("TOKEN", "stored").commit();
        login = Screens.launch();
        assertEquals(MainActivity.class.getName(), Screens.started(login).getComponent().getClassName());
        assertTrue(login.isFinishing());
    }
}
