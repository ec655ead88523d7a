/*
 * Stand-in for the carrier number-auth SDK (a sign-in service that no registry serves): its auth
 * page. It lays out what the UI config gives (background, logo, number, slogan, login button,
 * privacy check box and text), inflates the registered layouts and hands their views to the
 * delegates, and reports to the helper: 600001 once shown, 600000 on login, 7000xx clicks. With
 * the box unchecked, login shows the privacy alert (with the registered privacy views) if asked to.
 */
package com.mobile.auth.gatewayauth;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginAuthActivity extends Activity {
    private PhoneNumberAuthHelper mHelper;
    private AuthUIConfig mConfig;
    private CheckBox mCheckBox;
    private Dialog mPrivacyAlert;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHelper = PhoneNumberAuthHelper.current();
        mHelper.mAuthPage = this;
        mConfig = mHelper.mUIConfig != null ? mHelper.mUIConfig : new AuthUIConfig.Builder().create();
        setRequestedOrientation(mConfig.screenOrientation);
        if (mHelper.mHideNavigationBar) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
        FrameLayout root = new FrameLayout(this);
        Drawable background = drawable(mConfig.pageBackgroundPath);
        if (background != null) {
            root.setBackground(background);
        }
        if (!mConfig.logoHidden) {
            ImageView logo = new ImageView(this);
            logo.setImageDrawable(drawable(mConfig.logoImgPath));
            root.addView(logo, params(mConfig.logoWidth, mConfig.logoHeight, mConfig.logoOffsetY));
        }
        // The number field always shows this fixed run of asterisks in this stub, unlike the
        // carrier number-auth SDK, whose auth page shows the masked phone number that the carrier
        // returns for the device.
        TextView number = text("***********", mConfig.numberColor, mConfig.numberSizeDp);
        number.setTypeface(mConfig.numberTypeface);
        root.addView(number, params(-1, -1, mConfig.numFieldOffsetY));
        if (!mConfig.sloganHidden) {
            root.addView(text("认证服务由运营商提供", mConfig.sloganTextColor, mConfig.sloganTextSizeDp), params(-1, -1, mConfig.sloganOffsetY));
        }
        Button login = new Button(this);
        login.setText(mConfig.logBtnText);
        login.setTextColor(mConfig.logBtnTextColor);
        login.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mConfig.logBtnTextSizeDp);
        if (mConfig.logBtnBackgroundDrawable != null) {
            login.setBackground(mConfig.logBtnBackgroundDrawable);
        }
        login.setOnClickListener(v -> login());
        root.addView(login, params(mConfig.logBtnWidth, mConfig.logBtnHeight, mConfig.logBtnOffsetY));

        LinearLayout privacy = new LinearLayout(this);
        mCheckBox = new CheckBox(this);
        StateListDrawable box = new StateListDrawable();
        box.addState(new int[]{android.R.attr.state_checked}, drawable(mConfig.checkedImgPath));
        box.addState(new int[0], drawable(mConfig.uncheckedImgPath));
        mCheckBox.setButtonDrawable(box);
        mCheckBox.setChecked(mConfig.privacyState);
        mCheckBox.setOnCheckedChangeListener((b, checked) -> mHelper.reportUIClick("700003", this, json("isChecked", checked)));
        privacy.addView(mCheckBox);
        TextView privacyText = privacyText(mConfig.privacyBefore, mConfig.privacyEnd, mConfig.appPrivacyBaseColor);
        privacyText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mConfig.privacyTextSizeDp);
        privacyText.setGravity(mConfig.protocolGravity);
        privacy.addView(privacyText);
        root.addView(privacy, params(-1, -1, mConfig.privacyOffsetY));

        for (AuthRegisterXmlConfig xmlConfig : mHelper.mXmlConfigs) {
            View view = LayoutInflater.from(this).inflate(xmlConfig.layoutId, root, false);
            root.addView(view);
            xmlConfig.delegate.onViewCreated(view);
        }
        setContentView(root);
        mHelper.reportPageShown();
    }

    boolean isPrivacyChecked() {
        return mCheckBox.isChecked();
    }

    private void login() {
        boolean checked = mCheckBox.isChecked();
        mHelper.reportUIClick("700002", this, json("isChecked", checked));
        if (checked) {
            mHelper.reportLoginToken();
        } else if (mConfig.privacyAlertIsNeedShow) {
            showPrivacyAlert();
        }
    }

    private void showPrivacyAlert() {
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setBackgroundColor(mConfig.privacyAlertBackgroundColor);
        TextView title = text(mConfig.privacyAlertTitleContent, mConfig.privacyAlertTitleColor, mConfig.privacyAlertTitleTextSize);
        content.addView(title);
        content.addView(privacyText(mConfig.privacyAlertBefore, mConfig.privacyAlertEnd, mConfig.privacyAlertContentBaseColor));
        RelativeLayout buttons = new RelativeLayout(this);
        for (AuthRegisterViewConfig viewConfig : mHelper.mPrivacyViewConfigs.values()) {
            viewConfig.view.setOnClickListener(v -> viewConfig.customInterface.onClick(this));
            // The registered views are kept for the next alert: each leaves the last one first.
            if (viewConfig.view.getParent() != null) {
                ((ViewGroup) viewConfig.view.getParent()).removeView(viewConfig.view);
            }
            buttons.addView(viewConfig.view);
        }
        Button confirm = new Button(this);
        confirm.setText(mConfig.privacyAlertBtnContent);
        confirm.setTextColor(mConfig.privacyAlertBtnTextColor);
        if (mConfig.privacyAlertBtnBackgroundImgDrawable != null) {
            confirm.setBackground(mConfig.privacyAlertBtnBackgroundImgDrawable);
        }
        confirm.setOnClickListener(v -> {
            mCheckBox.setChecked(true);
            dismissPrivacyAlert();
            if (mConfig.privacyAlertIsNeedAutoLogin) {
                login();
            }
        });
        RelativeLayout.LayoutParams confirmParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        confirmParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        buttons.addView(confirm, confirmParams);
        content.addView(buttons);
        mPrivacyAlert = new Dialog(this);
        mPrivacyAlert.setContentView(content);
        mPrivacyAlert.setCanceledOnTouchOutside(mConfig.tapPrivacyAlertMaskCloseAlert);
        mPrivacyAlert.show();
    }

    void dismissPrivacyAlert() {
        if (mPrivacyAlert != null) {
            mPrivacyAlert.dismiss();
            mPrivacyAlert = null;
        }
    }

    /** before + privacy one + 和 + privacy two + end; each name opens its page. */
    private TextView privacyText(String before, String end, int baseColor) {
        SpannableStringBuilder text = new SpannableStringBuilder(before);
        link(text, mConfig.appPrivacyOneName, mConfig.appPrivacyOneUrl);
        text.append("和");
        link(text, mConfig.appPrivacyTwoName, mConfig.appPrivacyTwoUrl);
        text.append(end);
        TextView view = new TextView(this);
        view.setTextColor(baseColor);
        view.setText(text);
        view.setMovementMethod(LinkMovementMethod.getInstance());
        return view;
    }

    private void link(SpannableStringBuilder text, String name, String url) {
        int start = text.length();
        text.append(name);
        text.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                openProtocol(name, url);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setColor(mConfig.appPrivacyColor);
            }
        }, start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /** Protocol pages open through the configured action, in the configured package. */
    private void openProtocol(String name, String url) {
        JSONObject details = json("name", name);
        try {
            details.put("url", url);
        } catch (JSONException ignored) {
        }
        mHelper.reportUIClick("700004", this, details);
        if (!TextUtils.isEmpty(mConfig.protocolAction)) {
            Intent intent = new Intent(mConfig.protocolAction);
            intent.setPackage(mConfig.packageName);
            intent.putExtra("name", name);
            intent.putExtra("url", url);
            startActivity(intent);
        }
    }

    @Override
    public void onBackPressed() {
        if (mHelper.mUserControlCancel) {
            mHelper.reportUIClick("700011", this, null);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (mHelper.mActivityResultListener != null) {
            mHelper.mActivityResultListener.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        dismissPrivacyAlert();
        if (mHelper.mAuthPage == this) {
            mHelper.mAuthPage = null;
        }
        super.onDestroy();
    }

    /** Drawables are given by name and resolved in the configured package. */
    private Drawable drawable(String name) {
        if (TextUtils.isEmpty(name)) {
            return null;
        }
        String packageName = mConfig.packageName != null ? mConfig.packageName : getPackageName();
        int id = getResources().getIdentifier(name, "drawable", packageName);
        return id == 0 ? null : getDrawable(id);
    }

    private TextView text(String value, int color, int sizeDp) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextColor(color);
        view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sizeDp);
        return view;
    }

    /** Width and height in dp (-1: wrap), centred horizontally, offsetY dp from the top. */
    private FrameLayout.LayoutParams params(int widthDp, int heightDp, int offsetYDp) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(widthDp < 0 ? ViewGroup.LayoutParams.WRAP_CONTENT : dp(widthDp),
                heightDp < 0 ? ViewGroup.LayoutParams.WRAP_CONTENT : dp(heightDp), Gravity.CENTER_HORIZONTAL);
        params.topMargin = dp(offsetYDp);
        return params;
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    private static JSONObject json(String key, Object value) {
        JSONObject object = new JSONObject();
        try {
            object.put(key, value);
        } catch (JSONException ignored) {
        }
        return object;
    }
}
