/*
 * Each test starts the main screen through Screens, signed in with a phone number. Each number
 * leads to a different set of server figures. Replies arrive asynchronously, so the checks go
 * through waitFor. Where the figures come from the server, the test fetches the same endpoint
 * itself and compares, rather than fixing the numbers.
 */
package com.fentaro.wict.vp;

import static com.fentaro.wict.vp.Screens.click;
import static com.fentaro.wict.vp.Screens.text;
import static com.fentaro.wict.vp.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import com.fentaro.wict.vp.ui.MainActivity;
import com.fentaro.wict.vp.ui.userinfo.HealthReportActivity;
import com.fentaro.wict.vp.ui.webview.WebActivity;
import com.fentaro.wict.vp.utils.NetUtil;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Jobs 6, 7, 9 and 11: home statistics, disease choice, contact atlas and news. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    private static String shown(MainActivity main, int id) {
        return text(main.findViewById(id));
    }

    /**
     * The test waits until the state picture is a bitmap. The colour at pixel (1, 1) tells which
     * state's picture is shown.
     */
    private static void waitForPicture(MainActivity main, int color) {
        ImageView picture = main.findViewById(R.id.iv_health_state);
        waitFor("picture", () -> picture.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) picture.getDrawable()).getBitmap().getPixel(1, 1) == color);
    }

    @Test
    public void homeShowsStatisticsAndAsksForTheDeclaration() {
        MainActivity main = Screens.startMain("13900000001");
        waitFor("contacts", () -> "4".equals(shown(main, R.id.tv_count_wd_total)));
        assertEquals("1", shown(main, R.id.tv_count_wd_zi_gr));
        assertEquals("1", shown(main, R.id.tv_count_wd_zj_ys));
        assertEquals("1", shown(main, R.id.tv_count_wd_ji_gr));
        assertEquals("0", shown(main, R.id.tv_count_wd_jj_ys));
        // The update time only has to begin with its label and a year starting with 20, so the
        // test does not depend on the exact date.
        waitFor("totals", () -> shown(main, R.id.tv_last_update_time).startsWith("更新时间：20"));
        // The test calls the same totals endpoint directly, so the four figures on screen are
        // compared against live data.
        JsonObject totals = Screens.call("/vp-manager/bff/statistics/china-statistics/total", null).getAsJsonObject("data");
        assertEquals(totals.get("infection").getAsString(), shown(main, R.id.tv_count_qg_qz));
        assertEquals(totals.get("suspect").getAsString(), shown(main, R.id.tv_count_qg_ys));
        assertEquals(totals.get("cure").getAsString(), shown(main, R.id.tv_count_qg_zy));
        assertEquals(totals.get("death").getAsString(), shown(main, R.id.tv_count_qg_sw));
        // A healthy user who has not reported today sees the update action and the reminder
        // dialog. The dialog's positive button opens the health report.
        waitFor("state", () -> "新冠肺炎：健康，今日未申报".equals(shown(main, R.id.tv_health_report_noticy)));
        waitForPicture(main, 0xff2e7d32);
        assertEquals(View.VISIBLE, main.findViewById(R.id.tv_action_update_health_report).getVisibility());
        Screens.waitForDialog("防疫需要，请前往更新您的健康信息!").findViewById(R.id.bt_dialog_positive).performClick();
        Screens.next(main, HealthReportActivity.class);
    }

    @Test
    public void aStateThatCantChangeHidesTheUpdate() {
        MainActivity main = Screens.startMain("13900000006");
        waitFor("state", () -> "新冠肺炎：死亡，今日未申报".equals(shown(main, R.id.tv_health_report_noticy)));
        waitForPicture(main, 0xff424242);
        // This user's state cannot change, so the update action is INVISIBLE, which keeps its
        // space in the layout.
        assertEquals(View.INVISIBLE, main.findViewById(R.id.tv_action_update_health_report).getVisibility());
        // Only dialogs still showing with the reminder text count, so dialogs that have closed do
        // not fail the check.
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(dialog -> dialog.isShowing()
                && dialog.findViewById(R.id.tv_dialog_message) != null
                && text(dialog.findViewById(R.id.tv_dialog_message)).startsWith("防疫需要")));
    }

    @Test
    public void choosingADiseaseReloadsTheUsersFigures() {
        MainActivity main = Screens.startMain("13900000001");
        waitFor("state", () -> shown(main, R.id.tv_health_report_noticy).startsWith("新冠肺炎"));
        // The disease list arrives asynchronously, so the spinner is clicked again until its popup
        // appears.
        waitFor("diseases", () -> {
            click(main, R.id.spinner);
            return shadowOf(main.getApplication()).getLatestPopupWindow() != null;
        });
        Screens.choose("流行性感冒");
        // The choice is stored in the "data" preferences as id 2 with its name. 1 is only the
        // default used when nothing is stored.
        assertEquals(2, main.getSharedPreferences("data", 0).getInt("diseaseId", 1));
        assertEquals("流行性感冒", main.getSharedPreferences("data", 0).getString("diseaseName", ""));
        assertEquals("流行性感冒", shown(main, R.id.spinner));
        waitFor("state", () -> "流行性感冒：疑似，今日未申报".equals(shown(main, R.id.tv_health_report_noticy)));
        // The user's figures are reloaded for the new disease, and this user's count drops to 0.
        waitFor("contacts", () -> "0".equals(shown(main, R.id.tv_count_wd_zi_gr)));
        waitForPicture(main, 0xffef6c00);
    }

    @Test
    public void atlasOpensWithTheUsersId() {
        MainActivity main = Screens.startMain("13900000002");
        // The stored userUUID is appended to both atlas addresses.
        String uuid = main.getSharedPreferences("data", 0).getString("userUUID", "");
        click(main, R.id.ll_touch);
        WebActivity atlas = Screens.next(main, WebActivity.class);
        assertEquals(NetUtil.ATLAS_URL + uuid, shadowOf((WebView) atlas.findViewById(R.id.webview)).getLastLoadedUrl());
        // This entry opens the today variant of the atlas.
        click(main, R.id.tv_nearby);
        atlas = Screens.next(main, WebActivity.class);
        assertEquals(NetUtil.ATLAS_URL_TODAY + uuid, shadowOf((WebView) atlas.findViewById(R.id.webview)).getLastLoadedUrl());
    }

    @Test
    public void newsLoadsAndReloadsWhenShownAgain() {
        MainActivity main = Screens.startMain("13900000002");
        click(main, R.id.rb_news);
        waitFor("news", () -> main.findViewById(R.id.webview_news) != null && "http://news.site.example/#/disease/1"
                .equals(shadowOf((WebView) main.findViewById(R.id.webview_news)).getLastLoadedUrl()));
        WebView news = main.findViewById(R.id.webview_news);
        // A blank page replaces the news, so a reload after the tab comes back can be seen.
        news.loadUrl("about:blank");
        // Leaving the news tab and returning to it must load the news page again.
        click(main, R.id.rb_main);
        click(main, R.id.rb_news);
        waitFor("reload", () -> "http://news.site.example/#/disease/1".equals(shadowOf(news).getLastLoadedUrl()));
    }

    @Test
    public void repliesThatCantBeShownAreDropped() throws Exception {
        MainActivity main = Screens.startMain("13900000001");
        // Crashes from earlier screens are cleared, so the final check sees only these two cases.
        Screens.CRASHES.clear();
        // Two cases follow where the news reply cannot be shown: an error page from the gateway,
        // and an activity destroyed inside holdingReplies. In both, CRASHES must stay empty.
        Screens.withGateway(Screens.errorPage(), () -> {
            click(Robolectric.buildActivity(MainActivity.class, main.getIntent()).setup().get(), R.id.rb_news);
            Screens.idle(1000);
        });
        Screens.holdingReplies(() -> {
            ActivityController<MainActivity> left = Robolectric.buildActivity(MainActivity.class, main.getIntent()).setup();
            click(left.get(), R.id.rb_news);
            left.pause().stop().destroy();
        });
        Screens.idle(1000);
        assertEquals(List.of(), Screens.CRASHES);
    }

    @Test
    public void serverErrorsAreShown() {
        Screens.session("13900000003");
        // An unknown userUUID makes the user info request fail, and the server's error text
        // appears in a toast.
        Screens.app().getSharedPreferences("data", 0).edit().putString("userUUID", "nobody").commit();
        MainActivity main = Screens.next(Screens.launch(), MainActivity.class);
        waitFor("toast", () -> "获取信息失败：未找到该用户请重试！！".equals(ShadowToast.getTextOfLatestToast()));
        // The health state still comes, with its dialog: it must not reach the next test's screen.
        waitFor("state", () -> shown(main, R.id.tv_health_report_noticy).startsWith("新冠肺炎"));
    }
}
