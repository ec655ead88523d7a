/*
 * Shows a dialog-styled screen asking the user to agree to a service agreement and a privacy
 * policy. Each agreement name in the sentence is a clickable span that opens CustomWebViewActivity
 * with that name and its url. The agree button returns RESULT_OK, while the close icon and cancel
 * button finish without setting a result, so the caller sees RESULT_CANCELED. Callers build the
 * launch intent with the static getIntent and read the result.
 */
package cn.cj.flutter_auth_sdk.dialogs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import cn.cj.flutter_auth_sdk.R;
import cn.cj.flutter_auth_sdk.configs.CustomWebViewActivity;
import cn.cj.flutter_auth_sdk.utils.AuthConstants;

public class AgreementActivity extends AppCompatActivity {
    private static final String PROTOCOL_WEB_SERVICE_URL = "protocol_web_service_url";
    private static final String PROTOCOL_WEB_PRIVACY_URL = "protocol_web_privacy_url";

    /**
     * Even a null url is stored under its key, so onCreate falls back to the AuthConstants
     * defaults only when an extra is absent entirely.
     */
    public static Intent getIntent(AppCompatActivity activity, String protocolWebServiceUrl, String protocolWebPrivacyUrl) {
        Intent intent = new Intent(activity, AgreementActivity.class);
        intent.putExtra(PROTOCOL_WEB_SERVICE_URL, protocolWebServiceUrl);
        intent.putExtra(PROTOCOL_WEB_PRIVACY_URL, protocolWebPrivacyUrl);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window shows only the dialog_bg drawable because the content frame is made
        // transparent below.
        getWindow().setBackgroundDrawableResource(R.drawable.dialog_bg);
        // This call must stay before setContentView, because the window rejects feature requests
        // once content has been added.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_agreement);
        View frameLayout = findViewById(android.R.id.content);
        frameLayout.setBackgroundResource(android.R.color.transparent);

        ImageView iv_close = findViewById(R.id.iv_close);
        iv_close.setOnClickListener(v -> finish());

        TextView tv_content = findViewById(R.id.tv_content);
        // The spans are found by searching this exact sentence, so both agreement names must
        // appear in it.
        String contentText = "我已阅读并同意" + getString(R.string.cj_service_name) + "和" + getString(R.string.cj_privacy_name);
        SpannableString sb = new SpannableString(contentText);
        // Urls given through getIntent come first; the SDK opens this page without them.
        String serviceUrl = getIntent().hasExtra(PROTOCOL_WEB_SERVICE_URL) ? getIntent().getStringExtra(PROTOCOL_WEB_SERVICE_URL) : AuthConstants.SERVICE_URL;
        String privacyUrl = getIntent().hasExtra(PROTOCOL_WEB_PRIVACY_URL) ? getIntent().getStringExtra(PROTOCOL_WEB_PRIVACY_URL) : AuthConstants.PRIVACY_URL;
        // 处理服务协议
        setClickableSpan(sb, contentText, getString(R.string.cj_service_name), serviceUrl);
        // 处理隐私政策
        setClickableSpan(sb, contentText, getString(R.string.cj_privacy_name), privacyUrl);
        tv_content.setText(sb);
        // Without LinkMovementMethod, taps on the ClickableSpans would not call onClick.
        tv_content.setMovementMethod(LinkMovementMethod.getInstance());

        Button btn_agree = findViewById(R.id.btn_agree);
        TextView btn_cancel = findViewById(R.id.btn_cancel);
        btn_agree.setOnClickListener(v -> {
            // Agree is the only path that sets RESULT_OK.
            setResult(Activity.RESULT_OK);
            finish();
        });
        btn_cancel.setOnClickListener(v -> finish());
    }

    /**
     * Trims the string, then drops at most one leading 《 and one trailing 》. For example, " 《服务协议》
     * " becomes "服务协议". Null or empty input is returned unchanged.
     */
    public static String removeBookQuotes(String str) {
        if (str == null || str.isEmpty()) {
            return str;
        }
        str = str.trim();
        // 检查并去掉开头的《
        if (str.startsWith("《")) {
            str = str.substring(1);  // 去掉开头的《
        }
        // 检查并去掉结尾的》
        if (str.endsWith("》")) {
            str = str.substring(0, str.length() - 1);  // 去掉结尾的》
        }
        return str;
    }

    /**
     * The span covers the first occurrence of targetText, which must be present in contentText;
     * otherwise start is -1 and setSpan gets a negative range.
     */
    private void setClickableSpan(SpannableString sb, String contentText, String targetText, String targetUrl) {
        int start = contentText.indexOf(targetText);
        int end = start + targetText.length();
        sb.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                Intent intent = new Intent(AgreementActivity.this, CustomWebViewActivity.class);
                // The name is passed without its title marks, while the url is passed as given.
                intent.putExtra("name", removeBookQuotes(targetText));
                intent.putExtra("url", targetUrl);
                startActivity(intent);
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(getColor(R.color.colorTheme));
                ds.setUnderlineText(false);
                // Zero clears the highlight background, so links differ only by colour and have no
                // underline.
                ds.bgColor = 0;
            }
        }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
}
