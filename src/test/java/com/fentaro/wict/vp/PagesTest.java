/*
 * Checks the information page for each type value: its title, the address loaded from the portal,
 * and the settings link that only the help page shows. PAGES is indexed by type, so its row order
 * must follow the type numbering. A second test checks which type the login and registration links
 * request.
 */
package com.fentaro.wict.vp;

import static com.fentaro.wict.vp.Screens.click;
import static com.fentaro.wict.vp.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;

import com.fentaro.wict.vp.ui.login.LoginActivity;
import com.fentaro.wict.vp.ui.login.RegistActivity;
import com.fentaro.wict.vp.ui.userinfo.HealthCommentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 5: the information pages, by type. */
@RunWith(RobolectricTestRunner.class)
public class PagesTest {

    /**
     * Each row holds the expected title and path for the type equal to its index. The help path
     * carries the device brand from Build.BRAND.
     */
    private static final String[][] PAGES = {
            {"健康申报说明", "/#/jksb"}, {"健康出行管家隐私政策", "/#/yszc"}, {"健康出行管家用户服务协议", "/#/yhfw"},
            {"关于我们", "/#/about"}, {"帮助中心", "/#/help?brand=" + Build.BRAND}, {"隐私政策", "/#/yszc"}};

    @Test
    public void eachTypeLoadsItsPageAndTitle() {
        Screens.app();
        for (int type = 0; type < PAGES.length; type++) {
            HealthCommentActivity page = Robolectric.buildActivity(HealthCommentActivity.class,
                    new Intent().putExtra("type", type)).setup().get();
            assertEquals(PAGES[type][0], text(page.findViewById(R.id.tv_title_activity)));
            assertEquals("http://portal.site.example" + PAGES[type][1],
                    shadowOf((WebView) page.findViewById(R.id.webview_comment)).getLastLoadedUrl());
            // Only type 4 shows the settings link, and clicking it opens this app's details screen
            // in system settings.
            assertEquals(type == 4 ? View.VISIBLE : View.GONE, page.findViewById(R.id.tv_go_settings).getVisibility());
            if (type == 4) {
                click(page, R.id.tv_go_settings);
                Intent settings = shadowOf(page).getNextStartedActivity();
                assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
                assertEquals("package:" + page.getPackageName(), settings.getDataString());
            }
        }
    }

    @Test
    public void loginAndRegisterOpenTheirPages() {
        LoginActivity login = Screens.launch();
        click(login, R.id.tv_text_agreement_action);
        // Login's agreement and privacy links request types 2 and 5, while registration's
        // agreement link requests type 1.
        assertEquals(2, Screens.waitForStart(login, HealthCommentActivity.class).getIntExtra("type", 0));
        click(login, R.id.tv_text_private_action);
        assertEquals(5, Screens.waitForStart(login, HealthCommentActivity.class).getIntExtra("type", 0));
        click(login, R.id.tv_action_reg);
        RegistActivity regist = Screens.next(login, RegistActivity.class);
        click(regist, R.id.tv_text_agreement_action);
        assertEquals(1, Screens.waitForStart(regist, HealthCommentActivity.class).getIntExtra("type", 0));
    }
}
