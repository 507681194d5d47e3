/*
 * Drives the login and registration screens through Robolectric by typing into fields and clicking
 * buttons, then polls until the expected toast, dialog, field text or next activity appears. Each
 * test starts from a freshly launched login screen. Most tests first ask for a dynamic code and
 * wait for the four-digit code to land in the password field, because logging in and registering
 * both follow that step. The tests expect phones starting 139 to count as registered and phones
 * starting 137 as unregistered. Screens.withGateway runs a block against another gateway so the
 * connection-failure messages can be checked.
 */
package com.fentaro.wict.vp;

import static com.fentaro.wict.vp.Screens.click;
import static com.fentaro.wict.vp.Screens.text;
import static com.fentaro.wict.vp.Screens.type;
import static com.fentaro.wict.vp.Screens.waitFor;
import static com.fentaro.wict.vp.Screens.waitForDialog;
import static com.fentaro.wict.vp.Screens.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;

import com.fentaro.wict.vp.ui.MainActivity;
import com.fentaro.wict.vp.ui.login.LoginActivity;
import com.fentaro.wict.vp.ui.login.RegistActivity;
import com.fentaro.wict.vp.ui.userinfo.HealthCommentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Jobs 2, 3 and 4: login code, login and registration against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * Reads the dynamic-code field. The tests treat a four-character value there as the sign that
     * the requested code has arrived.
     */
    private static String code(Activity activity) {
        return text(activity.findViewById(R.id.et_dynamic_password));
    }

    @Test
    public void loginCodeIsFilledInAndCountsDown() {
        LoginActivity login = Screens.launch();
        type(login, R.id.et_phone, "13900000001");
        click(login, R.id.bt_get_dynamic);
        // The code is filled in asynchronously, so the test polls instead of reading the field
        // right after the click.
        waitFor("code", () -> code(login).length() == 4);
        assertFalse(login.findViewById(R.id.bt_get_dynamic).isEnabled());
        // While the countdown runs, the button stays disabled and its label is the remaining
        // seconds followed by S, for example 59S.
        assertTrue(text(login.findViewById(R.id.bt_get_dynamic)).matches("\\d+S"));
    }

    @Test
    public void loginCodeChecksThePhone() {
        LoginActivity login = Screens.launch();
        // Seven digits cannot be a phone number, so the request is refused with a toast and
        // nothing is sent.
        type(login, R.id.et_phone, "1390000");
        click(login, R.id.bt_get_dynamic);
        waitForToast("请检查手机号是否正确");

        type(login, R.id.et_phone, "13712340001");
        click(login, R.id.bt_get_dynamic);
        // A well-formed but unregistered phone gets a dialog instead of a code, and its positive
        // button must lead to the registration screen.
        waitForDialog("您的手机号暂未注册，请前往注册").findViewById(R.id.bt_dialog_positive).performClick();
        Screens.next(login, RegistActivity.class);
    }

    @Test
    public void loginStoresTheSessionAndOpensMain() {
        LoginActivity login = Screens.launch();
        type(login, R.id.et_phone, "13900000002");
        click(login, R.id.bt_get_dynamic);
        waitFor("code", () -> code(login).length() == 4);
        click(login, R.id.bt_login);
        // Login finishes its own screen once main is started, so waiting for finishing is how the
        // test knows the session has been stored.
        waitFor("main", () -> login.isFinishing());
        Screens.next(login, MainActivity.class);
        SharedPreferences data = login.getSharedPreferences("data", 0);
        // The token must be 32 characters and the user UUID 36, the length of a hyphenated UUID
        // string.
        assertEquals(32, data.getString("TOKEN", "").length());
        assertEquals(36, data.getString("userUUID", "").length());
        assertTrue(login.getSharedPreferences("deviceId", 0).getString("deviceId", "").startsWith("0a"));
    }

    @Test
    public void loginErrorsGiveTheirMessages() {
        LoginActivity login = Screens.launch();
        type(login, R.id.et_phone, "13900000003");
        click(login, R.id.bt_get_dynamic);
        waitFor("code", () -> code(login).length() == 4);
        // Adding one modulo 10000 and padding to four digits always yields a different four-digit
        // code: 0042 becomes 0043, and 9999 wraps to 0000.
        type(login, R.id.et_dynamic_password, String.format("%04d", (Integer.parseInt(code(login)) + 1) % 10000));
        click(login, R.id.bt_login);
        waitForToast("验证码错误！！");

        // Pressing login with an unregistered phone shows the same go-register dialog as asking
        // for a code does.
        type(login, R.id.et_phone, "13712340002");
        click(login, R.id.bt_login);
        waitForDialog("您的手机号暂未注册，请前往注册");

        // With the gateway pointed at an address the test expects to be unreachable, login must
        // toast the connection failure and stay open.
        Screens.withGateway("http://127.0.0.1:1", () -> {
            click(login, R.id.bt_login);
            waitForToast("失败：连接服务器异常，请稍后再试！！");
        });
        assertFalse(login.isFinishing());
    }

    @Test
    public void errorPagesAreConnectionFailures() throws Exception {
        LoginActivity login = Screens.launch();
        type(login, R.id.et_phone, "13900000001");
        type(login, R.id.et_dynamic_password, "1234");
        // Both screens get a valid phone and a four-digit code first, so each button passes the
        // local checks and reaches the network.
        click(login, R.id.tv_action_reg);
        RegistActivity regist = Screens.next(login, RegistActivity.class);
        type(regist, R.id.et_phone, "13712340006");
        type(regist, R.id.et_dynamic_password, "1234");
        Screens.withGateway(Screens.errorPage(), () -> {
            // Both screens use the same ids for the code and submit buttons, so one loop presses
            // each button on each screen. Login's failure text carries a prefix that
            // registration's lacks.
            for (int id : new int[] {R.id.bt_get_dynamic, R.id.bt_login}) {
                // Toasts are reset before every click so that a toast left by the previous screen
                // cannot satisfy the wait.
                ShadowToast.reset();
                click(login, id);
                waitForToast("失败：连接服务器异常，请稍后再试！！");
                ShadowToast.reset();
                click(regist, id);
                waitForToast("连接服务器异常，请稍后再试！！");
            }
        });
        assertFalse(login.isFinishing() || regist.isFinishing());
    }

    @Test
    public void registrationTakesThePhoneShownAfterARestart() {
        LoginActivity login = Screens.launch();
        click(login, R.id.tv_action_reg);
        // The registration screen is built by hand from the intent that login started, so its
        // controller can recreate it later.
        ActivityController<RegistActivity> controller = Robolectric.buildActivity(RegistActivity.class,
                Screens.waitForStart(login, RegistActivity.class)).setup();
        type(controller.get(), R.id.et_phone, "13712340005");
        click(controller.get(), R.id.bt_get_dynamic);
        waitFor("code", () -> code(controller.get()).length() == 4);
        // Recreating the screen after the code request checks that the typed phone survives the
        // restart and that registration still completes.
        RegistActivity regist = controller.recreate().get();
        assertEquals("13712340005", text(regist.findViewById(R.id.et_phone)));
        click(regist, R.id.bt_login);
        waitFor("main", () -> regist.isFinishing());
        Screens.next(regist, MainActivity.class);
    }

    @Test
    public void registrationOpensMainWithTheBackgroundDialog() {
        LoginActivity login = Screens.launch();
        click(login, R.id.tv_action_reg);
        RegistActivity regist = Screens.next(login, RegistActivity.class);
        type(regist, R.id.et_phone, "13712340003");
        click(regist, R.id.bt_get_dynamic);
        waitFor("code", () -> code(regist).length() == 4);
        click(regist, R.id.bt_login);
        waitFor("main", () -> regist.isFinishing());
        MainActivity main = Screens.next(regist, MainActivity.class);
        // After registration, main is opened with isNew set. Accepting the background-permission
        // dialog opens the help page (type 4) and removes the flag from main's intent.
        assertTrue(main.getIntent().getBooleanExtra("isNew", false));
        assertEquals(32, regist.getSharedPreferences("data", 0).getString("TOKEN", "").length());
        waitForDialog("为了更好的使用设备，需要设置后台运行权限!").findViewById(R.id.bt_dialog_positive).performClick();
        assertEquals(4, Screens.next(main, HealthCommentActivity.class).getIntent().getIntExtra("type", 0));
        assertFalse(main.getIntent().hasExtra("isNew"));
    }

    @Test
    public void registeredPhoneIsHandedBackToLogin() {
        LoginActivity login = Screens.launch();
        type(login, R.id.et_phone, "13900000004");
        click(login, R.id.bt_get_dynamic);
        // Register is pressed right after the code request, without waiting for the code, and the
        // typed phone must still carry over to registration.
        click(login, R.id.tv_action_reg);
        // The start intent is only peeked, so Screens.next can still take it, and receiveResult
        // later gets the original request.
        Intent intent = shadowOf(login).peekNextStartedActivity();
        RegistActivity regist = Screens.next(login, RegistActivity.class);
        assertEquals("13900000004", text(regist.findViewById(R.id.et_phone)));
        click(regist, R.id.bt_get_dynamic);
        waitForDialog("您的手机号已注册，请前往登录").findViewById(R.id.bt_dialog_positive).performClick();
        assertTrue(regist.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(regist).getResultCode());
        // The field is emptied first, so the final assertion proves that the phone came back in
        // registration's result.
        type(login, R.id.et_phone, "");
        shadowOf(login).receiveResult(intent, Activity.RESULT_OK, shadowOf(regist).getResultIntent());
        assertEquals("13900000004", text(login.findViewById(R.id.et_phone)));
    }

    @Test
    public void registrationErrorsGiveTheirMessages() {
        RegistActivity regist = Screens.next(clickRegister(), RegistActivity.class);
        type(regist, R.id.et_phone, "13712340004");
        click(regist, R.id.bt_get_dynamic);
        waitFor("code", () -> code(regist).length() == 4);
        // A two-digit code fails the local length check. A wrong four-digit code passes that check
        // and is refused by the registration request instead.
        type(regist, R.id.et_dynamic_password, "12");
        click(regist, R.id.bt_login);
        waitForToast("请检查验证码是否正确");
        type(regist, R.id.et_dynamic_password, String.format("%04d", (Integer.parseInt(code(regist)) + 1) % 10000));
        click(regist, R.id.bt_login);
        waitForToast("注册失败：验证码错误");
    }

    /**
     * Launches login and presses the register link, then returns the login screen so the caller
     * can take the registration activity it started.
     */
    private static LoginActivity clickRegister() {
        LoginActivity login = Screens.launch();
        click(login, R.id.tv_action_reg);
        return login;
    }
}
