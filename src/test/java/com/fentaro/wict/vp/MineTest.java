/*
 * Exercises the mine tab, the real-name authentication form and the user-info page for signed-in
 * sessions. Most tests start main for a phone, open the mine tab and wait until the phone shown
 * there matches, then follow the dialogs, toasts and started intents. Several tests run under an
 * error-page gateway: a failure must be toasted once, retried only after a delay, and closing the
 * screen must not break anything. Other tests seed the data preferences with an expired token or
 * an unknown user id to reach the logout paths. The last test round-trips CustomerDetailRsp
 * through a Parcel.
 */
package com.fentaro.wict.vp;

import static com.fentaro.wict.vp.Screens.click;
import static com.fentaro.wict.vp.Screens.clickText;
import static com.fentaro.wict.vp.Screens.text;
import static com.fentaro.wict.vp.Screens.type;
import static com.fentaro.wict.vp.Screens.waitFor;
import static com.fentaro.wict.vp.Screens.waitForDialog;
import static com.fentaro.wict.vp.Screens.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;

import com.fentaro.wict.vp.bean.CustomerDetailRsp;
import com.fentaro.wict.vp.ui.MainActivity;
import com.fentaro.wict.vp.ui.login.LoginActivity;
import com.fentaro.wict.vp.ui.userinfo.AuthenticationActivity;
import com.fentaro.wict.vp.ui.userinfo.HealthCommentActivity;
import com.fentaro.wict.vp.ui.userinfo.UserInfoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;

/** Jobs 12, 13 and 14: mine, real-name authentication and user info. */
@RunWith(RobolectricTestRunner.class)
public class MineTest {

    /**
     * The phone view may not exist until the mine tab is built, hence the null check before
     * comparing its text.
     */
    private static MainActivity mine(String mobile) {
        MainActivity main = Screens.startMain(mobile);
        click(main, R.id.rb_mine);
        waitFor("mine", () -> main.findViewById(R.id.tv_user_phone) != null
                && mobile.equals(text(main.findViewById(R.id.tv_user_phone))));
        return main;
    }

    @Test
    public void mineShowsTheUserVersionsAndPages() {
        MainActivity main = mine("13900000001");
        assertEquals("张伟", text(main.findViewById(R.id.tv_user_info)));
        assertEquals("版本 1.0.0", text(main.findViewById(R.id.tv_version_name)));
        // Finding a newer version shows only the update tag; no update dialog may pop up by
        // itself. Clicking the version label is what shows the dialog.
        waitFor("tag", () -> main.findViewById(R.id.tv_update_tag).getVisibility() == View.VISIBLE);
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(dialog -> dialog.isShowing()
                && "应该发现新版本，请前往更新".equals(text(dialog.findViewById(R.id.tv_dialog_message)))));
        click(main, R.id.tv_version_name);
        waitForDialog("应该发现新版本，请前往更新").findViewById(R.id.bt_dialog_positive).performClick();
        // Accepting the dialog opens the download address with ACTION_VIEW.
        Intent download = Screens.started(main);
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals("http://download.site.example/vp-1.1.0.apk", download.getDataString());

        // Raising the installed versionCode through the package manager shadow makes the next
        // check report no newer version, and the tag is then hidden as INVISIBLE, not GONE.
        PackageInfo installed = shadowOf(main.getPackageManager()).getInternalMutablePackageInfo(main.getPackageName());
        installed.versionCode = 2;
        click(main, R.id.tv_update_tag);
        waitForToast("暂未发现新版本");
        assertEquals(View.INVISIBLE, main.findViewById(R.id.tv_update_tag).getVisibility());

        click(main, R.id.ll_action_about_us);
        // About-us and help reuse the information page with types 3 and 4.
        assertEquals(3, Screens.next(main, HealthCommentActivity.class).getIntent().getIntExtra("type", 0));
        click(main, R.id.ll_action_help);
        assertEquals(4, Screens.next(main, HealthCommentActivity.class).getIntent().getIntExtra("type", 0));
    }

    @Test
    public void logoutClearsTheSession() {
        MainActivity main = mine("13900000002");
        click(main, R.id.tv_exit);
        waitForDialog("是否退出登录？").findViewById(R.id.bt_dialog_positive).performClick();
        waitFor("logout", () -> main.isFinishing());
        // Confirming logout must remove every key from the data preferences, not only the token.
        assertTrue(main.getSharedPreferences("data", 0).getAll().isEmpty());
    }

    @Test
    public void unverifiedUserIsVerifiedAndSeesTheRecord() {
        MainActivity main = mine("13712340020");
        // An unverified user is toasted and sent to authentication for a result. The request
        // intent is kept so the result can be delivered back to main later.
        waitForToast("当前还未实名认证，请立即认证！");
        Intent request = Screens.waitForStart(main, AuthenticationActivity.class);
        AuthenticationActivity auth = Robolectric.buildActivity(AuthenticationActivity.class, request).setup().get();
        assertEquals("13712340020", text(auth.findViewById(R.id.et_phone)));

        // Commit validates the name first, then the region, then the address, and each failure has
        // its own toast.
        click(auth, R.id.btn_commit);
        waitForToast("请确认姓名正确！");
        type(auth, R.id.et_name, "李四");
        click(auth, R.id.btn_commit);
        waitForToast("请确认省市区正确！");
        click(auth, R.id.sp_sex);
        Screens.choose("男");
        assertEquals("男", text(auth.findViewById(R.id.sp_sex)));

        click(auth, R.id.spinner_province_city);
        // The decor view captured at the first open is reused after reopening: the same picker
        // comes back with the province still chosen, so only city and district are clicked. A
        // province and city alone are accepted and shown as two parts.
        View picker = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        clickText(picker, "广东省");
        clickText(picker, "东莞市");
        assertEquals("广东省-东莞市", text(auth.findViewById(R.id.spinner_province_city)));
        click(auth, R.id.spinner_province_city);
        clickText(picker, "广州市");
        clickText(picker, "天河区");
        assertEquals("广东省-广州市-天河区", text(auth.findViewById(R.id.spinner_province_city)));

        // A single-character address is refused, while the longer address passes.
        type(auth, R.id.et_address, "路");
        click(auth, R.id.btn_commit);
        waitForToast("请确认居住地址正确！");
        type(auth, R.id.et_address, "天河路1号");
        click(auth, R.id.btn_commit);
        waitForDialog("请确认实名认证信息无异常 \n确认后不可修改").findViewById(R.id.bt_dialog_positive).performClick();
        waitFor("verified", () -> auth.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(auth).getResultCode());
        // Delivering RESULT_OK with the original request makes main reload the record and show the
        // new name.
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, null);
        waitFor("name", () -> "李四".equals(text(main.findViewById(R.id.tv_user_info))));

        click(main, R.id.ll_action_authentication);
        UserInfoActivity info = Screens.next(main, UserInfoActivity.class);
        waitFor("record", () -> "李四".equals(text(info.findViewById(R.id.tv_user_name))));
        assertEquals("13712340020", text(info.findViewById(R.id.tv_phone)));
        assertEquals("男", text(info.findViewById(R.id.tv_sex)));
        assertEquals("身份证", text(info.findViewById(R.id.tv_id_type)));
        assertEquals("广东省-广州市-天河区", text(info.findViewById(R.id.tv_city)));
        assertEquals("天河路1号", text(info.findViewById(R.id.tv_address)));
    }

    @Test
    public void mineRetriesSlowlyAfterAnErrorPageUntilItCloses() throws Exception {
        MainActivity first = Screens.startMain("13900000005");
        Screens.withGateway(Screens.errorPage(), () -> {
            // The second main is built inside the error-page block, so every request it makes gets
            // the error page.
            ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, first.getIntent()).setup();
            ShadowToast.reset();
            click(main.get(), R.id.rb_mine);
            waitForToast("连接服务器异常！");
            // Only one toast within 300 ms shows that the retry is delayed, not immediate.
            Screens.idle(300);
            assertEquals(1, ShadowToast.shownToastCount());
            // After the screen is destroyed, the looper is advanced past the retry delay so any
            // pending retry runs now; the test passes only if that does not throw.
            main.pause().stop().destroy();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
            Screens.idle(500);
        });
    }

    @Test
    public void userInfoCopesWithOddRecordsAndErrorPages() throws Exception {
        Screens.session("13900000008");
        UserInfoActivity info = Robolectric.buildActivity(UserInfoActivity.class, new Intent()).setup().get();
        waitFor("record", () -> "孙丽".equals(text(info.findViewById(R.id.tv_user_name))));
        assertEquals("男", text(info.findViewById(R.id.tv_sex)));

        // An unknown user id must give a toast that starts with the user-info failure prefix,
        // followed by the reason.
        Screens.app().getSharedPreferences("data", 0).edit().putString("userUUID", "nobody").commit();
        Robolectric.buildActivity(UserInfoActivity.class, new Intent()).setup();
        waitFor("no record", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("获取用户信息失败："));

        Screens.withGateway(Screens.errorPage(), () -> {
            ShadowToast.reset();
            ActivityController<UserInfoActivity> offline = Robolectric.buildActivity(UserInfoActivity.class, new Intent()).setup();
            waitForToast("连接服务器异常！");
            Screens.idle(300);
            assertEquals(1, ShadowToast.shownToastCount());
            // After three more seconds a second toast appears: the retry of the failed request.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            waitFor("retry", () -> ShadowToast.shownToastCount() == 2);
            offline.pause().stop().destroy();
        });
    }

    @Test
    public void authenticationRefusedOrLeftForLogout() throws Exception {
        Application app = Screens.app();
        // An expired token makes the commit fail with the login-invalid toast. The confirm dialog
        // can be answered again afterwards, so the commit is retried under the error page.
        app.getSharedPreferences("data", 0).edit().putString("TOKEN", "expired").putString("userUUID", "x").commit();
        AuthenticationActivity auth = Robolectric.buildActivity(AuthenticationActivity.class,
                new Intent().putExtra("phone", "13712340021")).setup().get();
        type(auth, R.id.et_name, "王五");
        type(auth, R.id.et_address, "中山路");
        click(auth, R.id.spinner_province_city);
        View picker = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        clickText(picker, "辽宁省");
        clickText(picker, "沈阳市");
        clickText(picker, "和平区");
        click(auth, R.id.btn_commit);
        waitForDialog("请确认实名认证信息无异常 \n确认后不可修改").findViewById(R.id.bt_dialog_positive).performClick();
        waitForToast("认证失败：登录已失效请重试！！");
        Screens.withGateway(Screens.errorPage(), () -> {
            waitForDialog("请确认实名认证信息无异常 \n确认后不可修改").findViewById(R.id.bt_dialog_positive).performClick();
            waitForToast("失败：连接服务器异常，请稍后再试！！");
        });

        // Back is refused while the user is unverified. The logout dialog that follows clears the
        // session and restarts login with FLAG_ACTIVITY_CLEAR_TASK set.
        auth.onBackPressed();
        waitForToast("当前未完成认证，不能返回！");
        waitForDialog("当前未完成实名认证\n是否退出重新登录？").findViewById(R.id.bt_dialog_positive).performClick();
        assertTrue(app.getSharedPreferences("data", 0).getAll().isEmpty());
        Intent restart = shadowOf(app).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    @Test
    public void unknownUserGoesBackToLogin() {
        Screens.session("13900000003");
        // A valid token paired with an unknown user id must send main back to login and wipe the
        // data preferences.
        Screens.app().getSharedPreferences("data", 0).edit().putString("userUUID", "nobody").commit();
        // With a session already stored, the launched screen goes straight on to main.
        MainActivity main = Screens.next(Screens.launch(), MainActivity.class);
        click(main, R.id.rb_mine);
        waitForToast("未请求到用户数据，请重新登录");
        Screens.next(main, LoginActivity.class);
        assertTrue(main.getSharedPreferences("data", 0).getAll().isEmpty());
    }

    @Test
    public void customerDetailTravelsInAParcel() {
        CustomerDetailRsp detail = new CustomerDetailRsp();
        detail.id = 12;
        detail.name = "李四";
        detail.state = 1;
        detail.provinceId = 440000;
        detail.districtName = "天河区";
        detail.diseaseInfoList = new ArrayList<>();
        CustomerDetailRsp.DiseaseInfoListBean disease = new CustomerDetailRsp.DiseaseInfoListBean();
        disease.diseaseName = "新冠肺炎";
        detail.diseaseInfoList.add(disease);
        Parcel parcel = Parcel.obtain();
        detail.writeToParcel(parcel, 0);
        // Rewinding to position 0 is needed before reading. The final assertion checks that the
        // reader consumed exactly the bytes written, so the writer and CREATOR agree on field
        // order and count.
        parcel.setDataPosition(0);
        CustomerDetailRsp copy = CustomerDetailRsp.CREATOR.createFromParcel(parcel);
        assertEquals(12, copy.id);
        assertEquals("李四", copy.name);
        assertEquals(1, copy.state);
        assertEquals(440000, copy.provinceId);
        assertEquals("天河区", copy.districtName);
        assertEquals("新冠肺炎", copy.diseaseInfoList.get(0).diseaseName);
        assertEquals(parcel.dataSize(), parcel.dataPosition());
    }
}
