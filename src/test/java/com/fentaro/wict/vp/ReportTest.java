/*
 * Fills in the health declaration through its RecyclerView items and checks the request the
 * adapter would send. Each test signs a phone in and opens the declaration. It then picks radio
 * and checkbox answers by their text, scrolls the text item into view to fill it, submits and
 * waits for the toast. The answers helper turns the adapter's request into sorted title=answer
 * strings, so comparisons do not depend on item order. Further checks cover rebinding the items
 * without duplicating views or answers, a refused disease id, and error-page gateways.
 */
package com.fentaro.wict.vp;

import static com.fentaro.wict.vp.Screens.click;
import static com.fentaro.wict.vp.Screens.clickText;
import static com.fentaro.wict.vp.Screens.text;
import static com.fentaro.wict.vp.Screens.waitFor;
import static com.fentaro.wict.vp.Screens.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.recyclerview.widget.RecyclerView;

import com.fentaro.wict.vp.bean.CustomerHealthReportAddReq;
import com.fentaro.wict.vp.ui.MainActivity;
import com.fentaro.wict.vp.ui.userinfo.HealthReportActivity;
import com.fentaro.wict.vp.ui.userinfo.adapter.HealthReportAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.stream.Collectors;

/** Job 10: the health declaration and the rules its submit rests on. */
@RunWith(RobolectricTestRunner.class)
public class ReportTest {

    /**
     * Reads the request the adapter builds from the current answers and returns title=answer pairs
     * in natural string order.
     */
    private static List<String> answers(HealthReportActivity report) {
        CustomerHealthReportAddReq request = ((HealthReportAdapter) ((RecyclerView) report.findViewById(R.id.rv_report_item)).getAdapter()).getAddReq();
        return request.detailList.stream().map(detail -> detail.infoTitle + "=" + detail.infoName).sorted().collect(Collectors.toList());
    }

    /** Signs the phone in and opens the declaration from the home screen's update button. */
    private static HealthReportActivity declaration(String mobile) {
        MainActivity main = Screens.startMain(mobile);
        // The update button is only clicked once it is visible, since the home screen shows it
        // after loading.
        waitFor("update", () -> main.findViewById(R.id.tv_action_update_health_report).getVisibility() == View.VISIBLE);
        click(main, R.id.tv_action_update_health_report);
        return Screens.next(main, HealthReportActivity.class);
    }

    @Test
    public void declarationNeedsTheNoticeAndEveryItem() {
        HealthReportActivity report = declaration("13712340010");
        View items = report.findViewById(R.id.rv_report_item);
        // With one answer and the notice unticked, submit fails on the notice. Once the notice is
        // ticked, it fails on the incomplete answers.
        clickText(items, "37.3℃以下");
        click(report, R.id.btn_commit);
        waitForToast("请阅读健康申报说明！");
        ((CheckBox) report.findViewById(R.id.ck_readed)).setChecked(true);
        click(report, R.id.btn_commit);
        waitForToast("请确认数据完整");

        // Choosing the higher temperature replaces the lower one, and clicking cough twice unticks
        // it. With none picked, the answers still lack the text item, so submit fails again.
        clickText(items, "37.3℃及以上");
        clickText(items, "咳嗽");
        clickText(items, "咳嗽");
        clickText(items, "无");
        click(report, R.id.btn_commit);
        waitForToast("请确认数据完整");
        // The text item lies below the screen: it joins the answers once scrolled into view.
        ((RecyclerView) items).scrollToPosition(2);
        waitFor("text item", () -> Screens.find(items, "近14天去过的地区") != null);
        EditText area = (EditText) ((ViewGroup) items.findViewById(R.id.ll_item_text)).getChildAt(0);
        area.setText("北京市");
        // Typing into the text item puts it into the request, and the answers now hold exactly
        // three pairs.
        assertEquals(List.of("今日体温=37.3℃及以上", "是否有以下症状=无", "近14天去过的地区=北京市"), answers(report));
        click(report, R.id.btn_commit);
        waitForToast("申报成功");
        assertTrue(report.isFinishing());

        MainActivity again = Screens.next(Screens.launch(), MainActivity.class);
        // Relaunching reaches main, whose notice must then show the suspected state and that
        // today's declaration is done.
        waitFor("state", () -> "新冠肺炎：疑似，今日已申报".equals(text(again.findViewById(R.id.tv_health_report_noticy))));
    }

    @Test
    public void answersStayOnceWhenTheItemsAreBoundAgain() {
        HealthReportActivity report = declaration("13712340012");
        RecyclerView items = report.findViewById(R.id.rv_report_item);
        clickText(items, "37.3℃及以上");
        clickText(items, "咳嗽");
        items.scrollToPosition(2);
        waitFor("text item", () -> Screens.find(items, "近14天去过的地区") != null);
        ((EditText) ((ViewGroup) items.findViewById(R.id.ll_item_text)).getChildAt(0)).setText("北京市");
        // Rebinding must not add a second EditText or re-add answers: the text row keeps one child
        // that still holds the typed value.
        items.getAdapter().notifyDataSetChanged();
        Screens.idle(200);
        ViewGroup text = items.findViewById(R.id.ll_item_text);
        assertEquals(1, text.getChildCount());
        assertEquals("北京市", Screens.text(text.getChildAt(0)));
        items.scrollToPosition(0);
        waitFor("first item", () -> Screens.find(items, "今日体温") != null);
        items.getAdapter().notifyDataSetChanged();
        Screens.idle(200);
        // After rebinding the first items, the radio group keeps two options and the select list
        // three, and the earlier picks stay checked.
        assertEquals(2, ((ViewGroup) items.findViewById(R.id.rg_item)).getChildCount());
        assertEquals(3, ((ViewGroup) items.findViewById(R.id.ll_item_select)).getChildCount());
        assertTrue(((CompoundButton) Screens.find(items, "37.3℃及以上")).isChecked());
        assertTrue(((CompoundButton) Screens.find(items, "咳嗽")).isChecked());
        assertEquals(List.of("今日体温=37.3℃及以上", "是否有以下症状=咳嗽", "近14天去过的地区=北京市"), answers(report));
    }

    @Test
    public void serverRefusalAndErrorPagesAreShown() throws Exception {
        Screens.session("13712340011");
        // A disease id of 99 stored in the preferences makes submit fail with the server's
        // not-found reason.
        Screens.app().getSharedPreferences("data", 0).edit().putInt("diseaseId", 99).commit();
        HealthReportActivity report = Robolectric.buildActivity(HealthReportActivity.class, new Intent()).setup().get();
        ((CheckBox) report.findViewById(R.id.ck_readed)).setChecked(true);
        click(report, R.id.btn_commit);
        waitForToast("申报失败：未找到该病毒");

        Screens.withGateway(Screens.errorPage(), () -> {
            // Under the error page, opening the declaration toasts the failure, and submitting
            // toasts it again.
            HealthReportActivity offline = Robolectric.buildActivity(HealthReportActivity.class, new Intent()).setup().get();
            waitForToast("连接服务器异常，请稍后再试！！");
            ShadowToast.reset();
            ((CheckBox) offline.findViewById(R.id.ck_readed)).setChecked(true);
            click(offline, R.id.btn_commit);
            waitForToast("连接服务器异常，请稍后再试！！");
        });
    }
}
