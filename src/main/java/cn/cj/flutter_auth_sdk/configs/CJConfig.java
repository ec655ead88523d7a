/*
 * Builds the one-tap phone-number login page: custom layout, privacy dialog, computed sizes and
 * the handlers that send button taps back to Flutter. The constructor stores the auth helper
 * (through the base class), the Flutter API and the page parameters. configAuthPage must run
 * before the page is shown; it clears earlier registrations, then registers the click listener,
 * custom views and the full AuthUIConfig. Taps on custom buttons go through handleCallback, which
 * may first require agreement via AgreementActivity. They then reach runCallbackIfCan, which maps
 * an int type to a Flutter API call.
 */
package cn.cj.flutter_auth_sdk.configs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import cn.cj.flutter_auth_sdk.Messages;
import cn.cj.flutter_auth_sdk.R;
import cn.cj.flutter_auth_sdk.dialogs.AgreementActivity;
import cn.cj.flutter_auth_sdk.utils.CacheManage;
import cn.cj.flutter_auth_sdk.utils.NativeBackgroundAdapter;
import cn.cj.flutter_auth_sdk.utils.SimpleVoidResult;

import com.mobile.auth.gatewayauth.AuthRegisterViewConfig;
import com.mobile.auth.gatewayauth.AuthRegisterXmlConfig;
import com.mobile.auth.gatewayauth.AuthUIConfig;
import com.mobile.auth.gatewayauth.CustomInterface;
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper;
import com.mobile.auth.gatewayauth.ui.AbstractPnsViewDelegate;
import com.nirvana.tools.core.AppUtils;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Layout values are in dp and scaled from the screen size measured on each configAuthPage call, so
 * the page adapts to different device widths and heights.
 */
public class CJConfig extends BaseUIConfig {
    public static final String TAG = "CustomPicConfig";
    /**
     * Dialog button metrics in dp, converted with dp2px where they are applied; the left margin
     * and Y offset only place the cancel view inside the dialog.
     */
    private final int pDialogBtnWidth = 120;
    private final int pDialogBtnHeight = 40;
    private final int pDialogBtnLeftDp = 15;
    private final int pDialogBtnOffsetY = 10;
    private CacheManage mCacheManage;
    /**
     * Executor and cache are built once per instance and handed to the background adapter, so they
     * must exist before it is constructed.
     */
    private ExecutorService mThreadExecutor;
    private NativeBackgroundAdapter nativeBackgroundAdapter;
    private Messages.AuthSdkFlutterApi mAuthSdkFlutterApi;
    private Messages.AuthPageParams mParams;

    public CJConfig(Activity activity, PhoneNumberAuthHelper phoneNumberAuthHelper, Messages.AuthSdkFlutterApi authSdkFlutterApi, Messages.AuthPageParams params) {
        super(activity, phoneNumberAuthHelper);
        mCacheManage = new CacheManage(activity.getApplication());
        // Core and max pool size are both the CPU count, with a bounded queue of 10. When all
        // threads are busy and the queue is full, CallerRunsPolicy runs the task on the submitting
        // thread instead of rejecting it.
        mThreadExecutor = new ThreadPoolExecutor(
                Runtime.getRuntime().availableProcessors(),
                Runtime.getRuntime().availableProcessors(), 0, TimeUnit.SECONDS,
                new ArrayBlockingQueue(10),
                new ThreadPoolExecutor.CallerRunsPolicy());
        // Depends on mCacheManage and mThreadExecutor created just above; reordering these lines
        // would pass nulls.
        nativeBackgroundAdapter = new NativeBackgroundAdapter(mCacheManage, mThreadExecutor, activity, "imagePath", "background_image2.png");
        this.mAuthSdkFlutterApi = authSdkFlutterApi;
        this.mParams = params;
    }

    @SuppressLint("ResourceAsColor")
    @Override
    public void configAuthPage() {
        // The SDK reports UI events as a string code plus an optional JSON payload; only the
        // back-related codes change state here, the rest only log.
        mAuthHelper.setUIClickListener((code, context, jsonString) -> {
            JSONObject jsonObj;
            try {
                // An empty payload gives a null object, while malformed JSON gives an empty
                // object, so optBoolean and optString return their defaults (false, "") rather
                // than throwing.
                if (!TextUtils.isEmpty(jsonString)) {
                    jsonObj = new JSONObject(jsonString);
                } else {
                    jsonObj = null;
                }
            } catch (JSONException e) {
                jsonObj = new JSONObject();
            }

            switch (code) {
                case "700001":
                    Log.e(TAG, "点击了授权页默认切换其他登录方式");
                    break;
                case "700002":
                    if (jsonObj != null) {
                        jsonObj.optBoolean("isChecked");
                    }
                    break;
                case "700003":
                    Log.e(TAG, "checkbox状态变为" + jsonObj.optBoolean("isChecked"));
                    break;
                case "700004":
                    Log.e(TAG, "点击协议，name: " + jsonObj.optString("name") + ", url: " + jsonObj.optString("url"));
                    break;
                // Codes 700000, 700010 and 700011 all close the login page, covering the default
                // back button and both back paths left to the integrator.
                case "700000":
                    Log.e(TAG, "点击了授权页默认返回按钮");
                    mAuthHelper.quitLoginPage();
                    break;
                case "700010":
                    Log.e(TAG, "用户调用userControlAuthPageCancel后使用左上角返回按钮返回交由sdk接入方控制");
                    mAuthHelper.quitLoginPage();
                    break;
                case "700011":
                    Log.e(TAG, "用户调用userControlAuthPageCancel后使用物理返回键返回交由sdk接入方控制");
                    mAuthHelper.quitLoginPage();
                    break;
            }
        });
        // Removing every earlier XML, view and privacy registration first keeps a repeated
        // configAuthPage call from stacking duplicate custom views on the page.
        mAuthHelper.removeAuthRegisterXmlConfig();
        mAuthHelper.removeAuthRegisterViewConfig();
        mAuthHelper.removePrivacyAuthRegisterViewConfig();
        mAuthHelper.removePrivacyRegisterXmlConfig();
        // Only API 26 gets SCREEN_ORIENTATION_BEHIND; every other Android level is locked to
        // sensor portrait.
        int orientation = Build.VERSION.SDK_INT == Build.VERSION_CODES.O ? ActivityInfo.SCREEN_ORIENTATION_BEHIND : ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
        String packageName = AppUtils.getPackageName(mContext);

        // Widths and heights are read in pixels and converted to dp, because the AuthUIConfig
        // offsets and sizes below are given in dp.
        int screenWidth = cn.cj.flutter_auth_sdk.utils.AppUtils.getPhoneWidthPixels(mContext);
        int screenWidthDp = cn.cj.flutter_auth_sdk.utils.AppUtils.px2dp(mContext, screenWidth);
        int screenHeight = cn.cj.flutter_auth_sdk.utils.AppUtils.getPhoneHeightPixels(mContext);
        int screenHeightDp = cn.cj.flutter_auth_sdk.utils.AppUtils.px2dp(mContext, screenHeight);

        // logo高度宽度
        int logoWidth = (int) ((64 * screenWidthDp) / 375F);
        // The logo keeps a fixed aspect ratio. On a 360×800 dp screen: width (int)(64×360/375)=61,
        // height (int)(61×1.40625)=85, top offset (int)(800×0.18226601)=145.
        int logoHeight = (int) (logoWidth * 1.40625F);
        // logo距顶部的距离
        int logoOffsetY = (int) (screenHeightDp * 0.18226601F);

        // dialog宽度
        int pDialogWidth = screenWidthDp - 80;

        // 调试参数
        Log.i("CJConfig", "screenWidth: " + screenWidth + " screenWidthDp: " + screenWidthDp + " logoWidth: " + logoWidth + " logoHeight: " + logoHeight);

        // 号码颜色大小和偏移量
        final int numberColor = Color.parseColor("#FF1A1A1A");
        // Each element is stacked below the previous one plus a height-scaled gap; with the
        // numbers above: 145+85+(int)19.7 = 249.
        final int numberOffsetY = logoOffsetY + logoHeight + (int) (screenHeightDp * 0.024630541F);

        // slogan
        final int sloganColor = Color.parseColor("#979797");
        // The fixed 42 dp leaves room for the number text. Example: 249+42+(int)3.94 = 294.
        final int sloganOffsetY = numberOffsetY + 42 + (int) (screenHeightDp * 0.0049261083F);

        // 登录按钮背景图
        Drawable loginBtnBackground = ContextCompat.getDrawable(mContext, R.drawable.ic_cj_login_background);
        // 登陆按钮高度宽度y轴偏移
        final int logBtnOffsetY = sloganOffsetY + 20 + (int) (screenHeightDp * 0.049261082F);
        // The login button spans the width minus 30 dp, with height at a fixed ratio. At 360 dp:
        // width 330, height (int)(330×0.13913043)=45, and top 294+20+39=353, so the other-login
        // row starts at 353+45+15=413.
        int logBtnWidth = screenWidthDp - 30;
        int logBtnHeight = (int) (logBtnWidth * 0.13913043F);
        // 登陆按钮文字颜色和字号
        String loginButtonText = ContextCompat.getString(mContext, R.string.cj_login_btn_text);
        int loginButtonColor = ContextCompat.getColor(mContext, R.color.loginBtnTextColor);
        int loginButtonSize = mContext.getResources().getInteger(R.integer.loginTextSize);

        // 其他登录方式按钮偏移量及协议颜色
        final int otherLoginBtnOffsetY = logBtnOffsetY + logBtnHeight + 15;
        // Two colours are passed to setAppPrivacyColor, one for the plain privacy text and one for
        // the linked protocol names.
        int protocolOneColor = ContextCompat.getColor(mContext, R.color.privacyTextColor);
        int protocolTwoColor = ContextCompat.getColor(mContext, R.color.privacyTextColor2);

        // The custom layout is inflated by the SDK, and onViewCreated wires its buttons; the view
        // IDs must exist in cj_authsdk_widget_custom_layout.
        mAuthHelper.addAuthRegisterXmlConfig(new AuthRegisterXmlConfig.Builder().setLayout(R.layout.cj_authsdk_widget_custom_layout, new AbstractPnsViewDelegate() {

            @SuppressLint("ClickableViewAccessibility")
            @Override
            public void onViewCreated(View contentView) {
                // The WeChat button is added to this container in code rather than declared in the
                // layout, so its position follows the computed offsets.
                final FrameLayout flyContainer = contentView.findViewById(R.id.cj_fly_container);
                // 返回按钮
                contentView.findViewById(R.id.cj_back).setOnClickListener(v -> {
                    if (mAuthHelper != null) mAuthHelper.quitLoginPage();
                });

                // The WeChat button goes through handleCallback, so it respects the privacy
                // checkbox before calling Flutter.
                final ImageView wechatBtn = new ImageView(mContext);
                wechatBtn.setImageResource(R.drawable.ic_cj_login_wechat);
                // Sizes are converted from dp to pixels here because FrameLayout.LayoutParams
                // takes pixels. Example: 305 dp wide (330−25) and 45 dp tall.
                FrameLayout.LayoutParams pLayout = new FrameLayout.LayoutParams(cn.cj.flutter_auth_sdk.utils.AppUtils.dp2px(mContext, logBtnWidth - 25),
                        cn.cj.flutter_auth_sdk.utils.AppUtils.dp2px(mContext, logBtnHeight));
                // The top margin is 48 dp below the other-login row, e.g. 413+48 = 461 dp, with 30
                // dp on the left and right.
                pLayout.setMargins(cn.cj.flutter_auth_sdk.utils.AppUtils.dp2px(mContext, 30), cn.cj.flutter_auth_sdk.utils.AppUtils.dp2px(mContext, otherLoginBtnOffsetY + 48), cn.cj.flutter_auth_sdk.utils.AppUtils.dp2px(mContext, 30), 0);
                wechatBtn.setOnClickListener(v -> {
                    handleCallback(0);
                });
                flyContainer.addView(wechatBtn, pLayout);

                // Type 1 reaches Flutter as onClickOtherEvent(0), after the same checkbox gate as
                // WeChat.
                contentView.findViewById(R.id.cj_zfb).setOnClickListener(v -> {
                    handleCallback(1);
                });

                // Unlike the other two buttons this calls runCallbackIfCan directly, so it reaches
                // Flutter as onClickOtherEvent(1) whether or not the checkbox is ticked.
                contentView.findViewById(R.id.cj_sj).setOnClickListener(v -> {
                    runCallbackIfCan(2);
                });
            }
        }).build());

        // 协议弹框取消按钮
        mAuthHelper.addPrivacyAuthRegistViewConfig("cancel_dialog", new AuthRegisterViewConfig.Builder().setView(initCancelView()).setRootViewId(2).setCustomInterface(new CustomInterface() {
            // Closes only the privacy dialog; the login page underneath stays open.
            @Override
            public void onClick(Context context) {
                mAuthHelper.quitPrivacyPage();
            }
        }).build());

        // Privacy text is placed 16 dp below a login-button-height band under the other-login row,
        // e.g. 413+45+16 = 474 dp. Service and privacy URLs come from the Flutter page parameters.
        mAuthHelper.setAuthUIConfig(new AuthUIConfig.Builder().setAppPrivacyOne(mContext.getString(R.string.cj_service_name), mParams.getServiceUrl()).setAppPrivacyColor(protocolOneColor, protocolTwoColor).setAppPrivacyTwo(mContext.getString(R.string.cj_privacy_name), mParams.getPrivacyUrl()).setPrivacyBefore("我已阅读并同意").setPrivacyEnd("，未注册的手机号验证后将创建账号").setProtocolGravity(Gravity.START).setPrivacyTextSizeDp(14).setPrivacyOffsetY(otherLoginBtnOffsetY + logBtnHeight + 16)
                .setNavHidden(true).setLogoHidden(false).setHiddenLoading(true).setSloganHidden(false).setLogBtnToastHidden(true).setProtocolAction("cn.cj.flutter_auth_sdk.protocolWeb")
                .setPackageName(packageName)

                // 隐藏切换按钮
                .setSwitchAccHidden(true)

                // 协议及按钮样式
                // 设置协议默认是否选中
                .setPrivacyState(false)
                // 协议勾选框图片
                .setUncheckedImgPath("ic_cj_unchecked").setCheckedImgPath("ic_cj_checked")

                .setLightColor(false).setWebViewStatusBarColor(Color.TRANSPARENT).setStatusBarColor(Color.TRANSPARENT).setStatusBarUIFlag(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
                // 认证号码部分
                .setNumberSizeDp(30).setNumFieldOffsetY(numberOffsetY).setNumberTypeface(Typeface.MONOSPACE).setNumberColor(numberColor)
                // 认证页面标语部分
                .setSloganTextColor(sloganColor).setSloganTextSizeDp(14).setSloganOffsetY(sloganOffsetY)
                // 认证页面服务协议部分
                // 第一协议前缀
                .setVendorPrivacyPrefix("《")
                // 第一协议后缀
                .setVendorPrivacySuffix("》")
                // 设置页面背景图
                .setPageBackgroundPath("ic_cj_background")
                // 设置logo
                .setLogoImgPath("ic_cj_logo").setLogoWidth(logoWidth).setLogoHeight(logoHeight).setLogoOffsetY(logoOffsetY)
                // 设置登陆按钮样式
                .setLogBtnBackgroundDrawable(loginBtnBackground).setLogBtnOffsetY(logBtnOffsetY).setLogBtnWidth(logBtnWidth).setLogBtnHeight(logBtnHeight).setLogBtnText(loginButtonText).setLogBtnTextColor(loginButtonColor).setLogBtnTextSizeDp(loginButtonSize)

                // 设置授权页屏幕方向
                .setScreenOrientation(orientation)

                // ----------dialog 弹框UI定制 ------------------- //
                // 协议弹框
                .setPrivacyAlertIsNeedShow(true) // 是否需要显示弹窗
                .setPrivacyAlertIsNeedAutoLogin(true) // 是否需要自动登录
                .setPrivacyAlertMaskIsNeedShow(true) // 是否需要显示遮罩
                .setPrivacyAlertAlignment(Gravity.START) // 弹窗位置
                .setPrivacyAlertBackgroundColor(Color.WHITE) // 弹窗背景色
                .setPrivacyAlertWidth(pDialogWidth) // 弹窗宽度
                .setPrivacyAlertHeight(175) // dialog高度
                .setPrivacyAlertCornerRadiusArray(new int[]{15, 15, 15, 15}) // dialog四角圆角大小
                // 标题
                .setPrivacyAlertTitleTextSize(16).setPrivacyAlertTitleColor(Color.BLACK).setPrivacyAlertTitleTypeface(Typeface.DEFAULT_BOLD).setPrivacyAlertTitleAlignment(Gravity.START)
                // 内容
                .setPrivacyAlertContentTextSize(14)
                // 内容颜色及对齐方式
                .setPrivacyAlertContentColor(mContext.getResources().getColor(R.color.colorTheme, null)).setPrivacyAlertContentBaseColor(Color.parseColor("#FF333333")).setPrivacyAlertContentAlignment(Gravity.START)
                .setPrivacyAlertContentHorizontalMargin(15).setPrivacyAlertContentVerticalMargin(0)
                // 提示页一键登录按钮TextColor
                .setPrivacyAlertBtnTextColor(Color.WHITE)
                // 提示页一键登录按钮布局属性
                .setPrivacyAlertBtnGrivaty(new int[]{RelativeLayout.CENTER_VERTICAL, RelativeLayout.CENTER_IN_PARENT})
                // 提示页一键登录按钮UI垂直边距
                .setPrivacyAlertBtnVerticalMargin(cn.cj.flutter_auth_sdk.utils.AppUtils.dp2px(mContext, 15))
                // 提示页一键登录按钮UI水平边距
                .setPrivacyAlertBtnHorizontalMargin(0)
                // 提示页一键登录按钮UI高度
                .setPrivacyAlertBtnHeigth(pDialogBtnHeight)
                // 提示页一键登录按钮UI宽度
                .setPrivacyAlertBtnWidth(pDialogBtnWidth)
                // 提示页一键登录按钮背景样式
                .setPrivacyAlertBtnBackgroundImgDrawable(mContext.getResources().getDrawable(R.drawable.btn_agree_bg))
                // 提示页关闭按钮图片高度
                .setPrivacyAlertCloseImgHeight(24)
                // 提示页关闭按钮图片宽度
                .setPrivacyAlertCloseImgWidth(24)
                // 提示页关闭按钮图片Drawable
                .setPrivacyAlertCloseImagDrawable(mContext.getResources().getDrawable(R.drawable.ic_cj_close_p))
                // 提示页关闭按钮是否隐藏
                .setPrivacyAlertCloseBtnShow(false)
                // 提示页一键登录按钮字体大小
                .setPrivacyAlertBtnTextSize(14).setPrivacyAlertBtnTextColor(Color.WHITE).setPrivacyAlertBtnTypeface(Typeface.DEFAULT_BOLD)

                // 标题内容可自定义
                .setPrivacyAlertTitleContent(mContext.getString(R.string.cj_dialog_title))
                // 登录按钮内容可自定义
                .setPrivacyAlertBtnContent(mContext.getString(R.string.cj_dialog_confirm))

                // 点击弹框蒙层是否关闭弹窗
                .setTapPrivacyAlertMaskCloseAlert(false).setCheckBoxMarginTop(0).setPrivacyAlertBefore("我已阅读并同意").setPrivacyAlertEnd(" ").create());
    }

    /**
     * 处理各种登录按钮回调
     */
    private void handleCallback(final int type) {
        // When the box is unticked, the tap is deferred: AgreementActivity is opened with request
        // code 99, and the stored type is replayed only if it returns RESULT_OK.
        if (!mAuthHelper.queryCheckBoxIsChecked()) {
            // The listener captures the type of this particular tap, so a later tap replaces it
            // with its own type before the next agreement screen opens.
            mAuthHelper.setActivityResultListener((requestCode, resultCode, intent) -> {
                Log.i("CJConfig", "wechatBtn click onActivityResult resultCode: " + resultCode + " requestCode: " + requestCode);
                if (resultCode == Activity.RESULT_OK) {
                    runCallbackIfCan(type);
                }
                // Cleared after any result, including cancel, so a later activity result cannot
                // fire this tap's callback again.
                mAuthHelper.setActivityResultListener(null);
            });
            // The listener is registered before the page is opened so the result cannot arrive
            // while no listener is set.
            mAuthHelper.openUserPage(AgreementActivity.class, 99, Intent.FLAG_ACTIVITY_SINGLE_TOP);
        } else {
            // Checkbox already ticked: the Flutter callback runs immediately without showing the
            // agreement screen.
            runCallbackIfCan(type);
        }
    }

    /**
     * 按需执行回调
     */
    private void runCallbackIfCan(final int type) {
        // A null Flutter API makes every tap a no-op; any type other than 0, 1 or 2 is also
        // ignored.
        if (mAuthSdkFlutterApi != null) {
            // Type 0 maps to the WeChat call, while types 1 and 2 share onClickOtherEvent with ids
            // 0 and 1. Each call gets a SimpleVoidResult labelled by its source and given the auth
            // helper.
            if (type == 0) {
                mAuthSdkFlutterApi.onClickWechatAuth(new SimpleVoidResult("onClickWechatAuth", mAuthHelper));
            } else if (type == 1) {
                mAuthSdkFlutterApi.onClickOtherEvent(0L, new SimpleVoidResult("cjZfb-onClickOtherEvent", mAuthHelper));
            } else if (type == 2) {
                mAuthSdkFlutterApi.onClickOtherEvent(1L, new SimpleVoidResult("cjSj-onClickOtherEvent", mAuthHelper));
            }
        }
    }

    /**
     * 初始化取消登录按钮
     */
    protected View initCancelView() {
        // This view is sized from pDialogBtnWidth and pDialogBtnHeight, the same constants that
        // size the dialog's confirm button, so the two buttons stay the same size.
        TextView textView = new TextView(mContext);
        // Width and height use mActivity for dp conversion while the margins use mContext.
        RelativeLayout.LayoutParams layoutParam = new RelativeLayout.LayoutParams(cn.cj.flutter_auth_sdk.utils.AppUtils.dp2px(mActivity, pDialogBtnWidth), cn.cj.flutter_auth_sdk.utils.AppUtils.dp2px(mActivity, pDialogBtnHeight));
        layoutParam.setMargins(cn.cj.flutter_auth_sdk.utils.AppUtils.dp2px(mContext, pDialogBtnLeftDp), cn.cj.flutter_auth_sdk.utils.AppUtils.dp2px(mContext, pDialogBtnOffsetY), 0, 0);
        // Left alignment plus the left and top margins fix the cancel view at 15 dp from the
        // dialog's left edge and 10 dp from its top.
        layoutParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        textView.setTypeface(Typeface.DEFAULT_BOLD);
        textView.setText(R.string.cj_dialog_cancel);
        textView.setTextColor(Color.parseColor("#979797"));
        textView.setGravity(Gravity.CENTER);
        textView.setBackgroundResource(R.drawable.btn_cancel_bg);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        textView.setLayoutParams(layoutParam);
        return textView;
    }

}
