package cn.cj.flutter_auth_sdk;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.mobile.auth.gatewayauth.LoginAuthActivity;

import io.flutter.embedding.android.FlutterFragmentActivity;
import io.flutter.embedding.engine.DartSide;

import java.io.PrintStream;
import java.util.List;
import java.util.function.Predicate;

import org.robolectric.Robolectric;

/** The Dart side of the one-tap login plug-in, for the start and the tests. */
public final class AuthSession {
    static final String HOST = "dev.flutter.pigeon.flutter_auth_sdk.AuthSdkHostApi.";
    static final String FLUTTER = "dev.flutter.pigeon.flutter_auth_sdk.AuthSdkFlutterApi.";

    /** getPlatformVersion, openAuthPageIfCan with a key, login on the auth page, the token Dart got. */
    public static void play(DartSide dart, FlutterFragmentActivity activity, PrintStream out) {
        out.println("flutter_auth_sdk getPlatformVersion: " + dart.invokeMethod("flutter_auth_sdk", "getPlatformVersion", null).result());
        List<Object> tokens = onDart(dart, "onTokenResult");
        DartSide.Reply opened = open(dart, "demo-app-key");
        LoginAuthActivity page = showAuthPage(activity);
        out.println("openAuthPageIfCan -> " + opened.result());
        login(page);
        Messages.TokenRetData token = (Messages.TokenRetData) ((List<?>) tokens.get(0)).get(0);
        out.println("onTokenResult: code " + token.getCode() + ", token " + token.getToken() + "; auth page closed: " + page.isFinishing());
    }

    /** Checks the privacy box and presses the login button. */
    static void login(LoginAuthActivity page) {
        ((CheckBox) find(page.getWindow().getDecorView(), CheckBox.class)).setChecked(true);
        find(page.getWindow().getDecorView(), page.getString(R.string.cj_login_btn_text)).performClick();
    }

    /** Records what the app sends to the Flutter API method and answers success. */
    static List<Object> onDart(DartSide dart, String method) {
        return dart.record(FLUTTER + method, Messages.AuthSdkFlutterApi.getCodec(), List.of());
    }

    static DartSide.Reply open(DartSide dart, String appKey) {
        Messages.AuthPageParams params = new Messages.AuthPageParams.Builder().setAppKey(appKey)
                .setServiceUrl("https://example.com/service.html").setPrivacyUrl("https://example.com/privacy.html").build();
        DartSide.Reply reply = dart.send(HOST + "openAuthPageIfCan", Messages.AuthSdkHostApi.getCodec(), List.of(params));
        shadowOf(getMainLooper()).idle();
        return reply;
    }

    /** Creates the auth page that the SDK started from the activity. */
    static LoginAuthActivity showAuthPage(FlutterFragmentActivity activity) {
        Intent started = shadowOf(activity).getNextStartedActivity();
        return Robolectric.buildActivity(LoginAuthActivity.class, started).setup().get();
    }

    /** The first view showing the text, or null. */
    static View find(View view, CharSequence text) {
        return find(view, v -> v instanceof TextView && text.toString().contentEquals(((TextView) v).getText()));
    }

    /** The first view of the type, or null. */
    static View find(View view, Class<? extends View> type) {
        return find(view, type::isInstance);
    }

    private static View find(View view, Predicate<View> test) {
        if (test.test(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), test);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
