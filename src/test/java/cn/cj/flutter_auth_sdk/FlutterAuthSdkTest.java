/*
 * Tests the auth plug-in through the Dart side of a Robolectric-started app activity. Each test
 * calls Dart methods on the plug-in's channels and then works the pages that follow: the auth
 * page, its privacy alert, the agreement activity and the protocol web page. Tests check what
 * comes back to Dart, what intents are started and which pages finish. The AuthSession helpers
 * open the page for a key, show the started auth page, log in, find views and record Dart
 * callbacks; each test builds on the activity and Dart side that start creates.
 */
package cn.cj.flutter_auth_sdk;

import static android.os.Looper.getMainLooper;
import static cn.cj.flutter_auth_sdk.AuthSession.find;
import static cn.cj.flutter_auth_sdk.AuthSession.login;
import static cn.cj.flutter_auth_sdk.AuthSession.onDart;
import static cn.cj.flutter_auth_sdk.AuthSession.open;
import static cn.cj.flutter_auth_sdk.AuthSession.showAuthPage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import cn.cj.flutter_auth_sdk.configs.CustomWebViewActivity;
import cn.cj.flutter_auth_sdk.dialogs.AgreementActivity;

import com.mobile.auth.gatewayauth.LoginAuthActivity;
import com.solmeto.translation.MainActivity;

import io.flutter.embedding.engine.DartSide;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class FlutterAuthSdkTest {
    private MainActivity activity;
    private DartSide dart;

    @Before
    public void start() {
        // setup() runs the activity through its start-up lifecycle, so the Flutter engine and its
        // plug-ins are in place before any test sends a call.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Every test talks to the plug-in through this Dart side, which is bound to the activity
        // just built.
        dart = DartSide.of(activity);
    }

    @Test
    public void channelAnswersPlatformVersion() {
        // The expected answer is built from the release of the SDK level Robolectric runs, so it
        // tracks whatever level the runner uses.
        assertEquals("Android " + Build.VERSION.RELEASE, dart.invokeMethod("flutter_auth_sdk", "getPlatformVersion", null).result());
    }

    @Test
    public void openAuthPageAnswersTrueAndLoginHandsDartTheToken() {
        List<Object> tokens = onDart(dart, "onTokenResult");
        DartSide.Reply reply = open(dart, "key");
        // The open call is not answered when it is sent; its [true] reply only arrives once the
        // started auth page has been shown.
        assertFalse(reply.isDone());
        LoginAuthActivity page = showAuthPage(activity);
        assertEquals(List.of(true), reply.result());

        login(page);
        // Each recorded Dart call is an argument list; the token result is its first argument.
        Messages.TokenRetData token = (Messages.TokenRetData) ((List<?>) tokens.get(0)).get(0);
        assertEquals("600000", token.getCode());
        assertFalse(token.getToken().isEmpty());
        // A login both hands Dart the token and finishes the auth page.
        assertTrue(page.isFinishing());
    }

    // openAuthPageIfCan: the error paths
    @Test
    public void openAuthPageFailsWithoutKeyOrActivity() {
        // An empty key answers [false] at once, and no auth page is started.
        assertEquals(List.of(false), open(dart, "").result());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());

        ((FlutterAuthSdkPlugin) activity.getFlutterEngine().getPlugins().get(FlutterAuthSdkPlugin.class)).onDetachedFromActivity();
        // After onDetachedFromActivity the plug-in has no activity, so this open answers a
        // pigeon-style error list whose first entry is the exception text.
        DartSide.Reply reply = open(dart, "key");
        assertEquals("java.lang.Exception: Activity is null", ((List<?>) reply.result()).get(0));
    }

    // After a configuration change: the page opens from the activity the plug-in was reattached to
    @Test
    public void afterAConfigurationChangeTheAuthPageOpensFromTheNewActivity() {
        FlutterAuthSdkPlugin plugin = (FlutterAuthSdkPlugin) activity.getFlutterEngine().getPlugins().get(FlutterAuthSdkPlugin.class);
        RotatedActivity rotated = Robolectric.buildActivity(RotatedActivity.class).setup().get();
        plugin.onDetachedFromActivityForConfigChanges();
        // Only this binding's activity is exercised; the null lifecycle is never asserted on.
        plugin.onReattachedToActivityForConfigChanges(new ActivityPluginBinding() {
            public Activity getActivity() { return rotated; }
            public Object getLifecycle() { return null; }
        });
        open(dart, "key");
        // The page intent lands in the rotated activity's list rather than in the first activity,
        // so the plug-in used the activity it was reattached to.
        assertEquals(LoginAuthActivity.class.getName(), rotated.started.get(0).getComponent().getClassName());
    }

    /** The activity after a configuration change; it keeps what is started from it. */
    public static class RotatedActivity extends Activity {
        /**
         * Intents are kept here instead of being launched, so the test can read the component that
         * was started.
         */
        final List<Intent> started = new java.util.ArrayList<>();

        @Override
        public void startActivity(Intent intent) {
            started.add(intent);
        }
    }

    @Test
    public void authPageControlsReachDartOrQuit() {
        List<Object> other = onDart(dart, "onClickOtherEvent");
        open(dart, "key");
        LoginAuthActivity page = showAuthPage(activity);
        page.findViewById(R.id.cj_sj).performClick();
        // The cj_sj view sends onClickOtherEvent with the single argument 1 and closes the page.
        assertEquals(List.of(List.of(1L)), other);
        assertTrue(page.isFinishing());

        // The page finished above, so each further check opens and shows a fresh one.
        open(dart, "key");
        page = showAuthPage(activity);
        page.onBackPressed();
        assertTrue(page.isFinishing());
        open(dart, "key");
        page = showAuthPage(activity);
        page.findViewById(R.id.cj_back).performClick();
        assertTrue(page.isFinishing());
    }

    // Login with the box unchecked asks in the privacy alert; its cancel view only closes the alert
    @Test
    public void privacyAlertCancelsOrLogsIn() {
        List<Object> tokens = onDart(dart, "onTokenResult");
        open(dart, "key");
        LoginAuthActivity page = showAuthPage(activity);
        // The login button is found by its visible text, not by an id.
        View login = find(page.getWindow().getDecorView(), activity.getString(R.string.cj_login_btn_text));
        login.performClick();
        // With the box unchecked, the login click shows a dialog instead of logging in; the latest
        // shown dialog is that alert.
        Dialog alert = ShadowDialog.getLatestDialog();
        find(alert.getWindow().getDecorView(), activity.getString(R.string.cj_dialog_cancel)).performClick();
        assertFalse(alert.isShowing());
        // Cancel only dismisses the alert: the page stays open and Dart gets no token.
        assertFalse(page.isFinishing());
        assertTrue(tokens.isEmpty());

        login.performClick();
        alert = ShadowDialog.getLatestDialog();
        // Confirm goes on with the login, so exactly one token reaches Dart and the page finishes.
        find(alert.getWindow().getDecorView(), activity.getString(R.string.cj_dialog_confirm)).performClick();
        assertEquals(1, tokens.size());
        assertTrue(page.isFinishing());
    }

    // Unchecked box -> agreement first; only OK goes on, and only once
    @Test
    public void uncheckedBoxAsksForAgreementFirst() {
        List<Object> wechat = onDart(dart, "onClickWechatAuth");
        List<Object> other = onDart(dart, "onClickOtherEvent");
        open(dart, "key");
        LoginAuthActivity page = showAuthPage(activity);
        ViewGroup fly = page.findViewById(R.id.cj_fly_container);

        page.findViewById(R.id.cj_zfb).performClick();
        // Canceling the agreement drops the pending action, so the stray result with the same
        // request code and RESULT_OK sends no onClickOtherEvent.
        answerAgreement(page, false);
        // the listener went with the canceled result: a stray result reaches nothing
        shadowOf(page).callOnActivityResult(99, Activity.RESULT_OK, null);
        assertTrue(other.isEmpty());
        // The last child of the fly container is the widget whose action is gated the same way;
        // nothing reaches Dart until the agreement is answered.
        fly.getChildAt(fly.getChildCount() - 1).performClick();
        assertTrue(wechat.isEmpty());
        answerAgreement(page, true);
        // Agreeing runs the held action once, so onClickWechatAuth arrives a single time and the
        // page closes.
        assertEquals(1, wechat.size());
        assertTrue(page.isFinishing());

        open(dart, "key");
        page = showAuthPage(activity);
        ((CheckBox) find(page.getWindow().getDecorView(), CheckBox.class)).setChecked(true);
        // With the box checked before the click, cj_zfb skips the agreement and sends
        // onClickOtherEvent with 0 straight away.
        page.findViewById(R.id.cj_zfb).performClick();
        assertEquals(List.of(List.of(0L)), other);
    }

    private static void answerAgreement(LoginAuthActivity page, boolean agree) {
        // Fails unless the page started the agreement for a result with request code 99.
        ShadowActivity.IntentForResult started = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(AgreementActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(99, started.requestCode);
        AgreementActivity agreement = Robolectric.buildActivity(AgreementActivity.class, started.intent).setup().get();
        agreement.findViewById(agree ? R.id.btn_agree : R.id.btn_cancel).performClick();
        assertTrue(agreement.isFinishing());
        // The agreement's result code goes back to the page for the same intent, as the platform
        // would deliver it after the agreement closes.
        shadowOf(page).receiveResult(started.intent, shadowOf(agreement).getResultCode(), null);
    }

    @Test
    public void agreementLinksOpenTheirPages() {
        open(dart, "key");
        // Built without intent extras, the agreement falls back to the example.com service and
        // privacy URLs asserted below.
        AgreementActivity agreement = Robolectric.buildActivity(AgreementActivity.class).setup().get();
        TextView content = agreement.findViewById(R.id.tv_content);
        ClickableSpan[] links = ((Spanned) content.getText()).getSpans(0, content.length(), ClickableSpan.class);
        assertEquals(2, links.length);
        links[0].onClick(content);
        links[1].onClick(content);
        // getNextStartedActivity gives back the most recent intent first, so privacy is the page
        // that links[1] started and service the one links[0] started.
        Intent privacy = shadowOf(agreement).getNextStartedActivity();
        Intent service = shadowOf(agreement).getNextStartedActivity();
        assertEquals(CustomWebViewActivity.class.getName(), service.getComponent().getClassName());
        assertEquals("用户协议", service.getStringExtra("name"));
        assertEquals("https://example.com/service.html", service.getStringExtra("url"));
        assertEquals("隐私政策", privacy.getStringExtra("name"));
        assertEquals("https://example.com/privacy.html", privacy.getStringExtra("url"));

        agreement.findViewById(R.id.iv_close).performClick();
        // The close icon ends the agreement as canceled, the same result a declined agreement
        // gives.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(agreement).getResultCode());
        // The getIntent overload replaces both URLs; the second link then opens the given privacy
        // URL p2.html.
        AgreementActivity given = Robolectric.buildActivity(AgreementActivity.class, AgreementActivity.getIntent(agreement,
                "https://example.com/s2.html", "https://example.com/p2.html")).setup().get();
        content = given.findViewById(R.id.tv_content);
        ((Spanned) content.getText()).getSpans(0, content.length(), ClickableSpan.class)[1].onClick(content);
        assertEquals("https://example.com/p2.html", shadowOf(given).getNextStartedActivity().getStringExtra("url"));
        // removeBookQuotes trims the spaces and strips the book quotes, so " 《隐私政策》 " becomes the
        // bare name; an empty string stays empty.
        assertEquals("隐私政策", AgreementActivity.removeBookQuotes(" 《隐私政策》 "));
        assertEquals("", AgreementActivity.removeBookQuotes(""));
    }

    @Test
    public void protocolActionOpensWebPage() {
        open(dart, "key");
        LoginAuthActivity page = showAuthPage(activity);
        // The privacy text is the second child of the checkbox's parent; its second clickable span
        // is the protocol link tested here.
        TextView privacyText = (TextView) ((ViewGroup) find(page.getWindow().getDecorView(), CheckBox.class).getParent()).getChildAt(1);
        ((Spanned) privacyText.getText()).getSpans(0, privacyText.length(), ClickableSpan.class)[1].onClick(privacyText);
        Intent protocol = shadowOf(page).getNextStartedActivity();
        assertEquals("cn.cj.flutter_auth_sdk.protocolWeb", protocol.getAction());
        // The intent names only an action, and the package manager resolves it to the web view
        // activity through the manifest.
        assertEquals(CustomWebViewActivity.class.getName(), activity.getPackageManager().resolveActivity(protocol, 0).activityInfo.name);

        CustomWebViewActivity web = Robolectric.buildActivity(CustomWebViewActivity.class, protocol).setup().get();
        assertEquals(activity.getString(R.string.cj_privacy_name), ((TextView) web.findViewById(R.id.tv_web_title)).getText().toString());
        // The web page shows the privacy name from resources and loads the default privacy URL.
        assertEquals("https://example.com/privacy.html", shadowOf((WebView) web.findViewById(R.id.web_view)).getLastLoadedUrl());
    }

    // configAuthPage clears what an earlier call registered
    @Test
    public void secondOpenRegistersWidgetsOnce() {
        open(dart, "key");
        open(dart, "key");
        // Two opens start two page intents; one is consumed here so showAuthPage shows a single
        // page.
        shadowOf(activity).getNextStartedActivity();
        LoginAuthActivity page = showAuthPage(activity);
        ViewGroup root = (ViewGroup) page.findViewById(R.id.cj_fly_container).getParent();
        int layouts = 0;
        for (int i = 0; i < root.getChildCount(); i++) {
            if (root.getChildAt(i).getId() == R.id.cj_fly_container) layouts++;
        }
        // A second configAuthPage call clears the first one's widgets, so the fly container
        // appears once and keeps three children instead of doubling.
        assertEquals(1, layouts);
        ViewGroup fly = page.findViewById(R.id.cj_fly_container);
        assertEquals(3, fly.getChildCount());
    }
}
