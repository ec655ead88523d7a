/*
 * Stand-in for the carrier number-auth SDK (a sign-in service that no registry serves): the auth
 * page's UI configuration. The builder keeps what it is given; the stand-in auth page
 * (LoginAuthActivity) reads the fields it shows.
 */
package com.mobile.auth.gatewayauth;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

public class AuthUIConfig {
    String appPrivacyOneName = "";
    String appPrivacyOneUrl = "";
    String appPrivacyTwoName = "";
    String appPrivacyTwoUrl = "";
    int appPrivacyBaseColor = 0xFF999999;
    int appPrivacyColor = 0xFF3B7CFF;
    String privacyBefore = "";
    String privacyEnd = "";
    int protocolGravity;
    int privacyTextSizeDp = 12;
    int privacyOffsetY;
    boolean navHidden;
    boolean logoHidden;
    boolean hiddenLoading;
    boolean sloganHidden;
    boolean logBtnToastHidden;
    String protocolAction;
    String packageName;
    boolean switchAccHidden;
    boolean privacyState;
    String uncheckedImgPath;
    String checkedImgPath;
    boolean lightColor;
    int webViewStatusBarColor;
    int statusBarColor;
    int statusBarUIFlag;
    int numberSizeDp = 24;
    int numFieldOffsetY;
    Typeface numberTypeface;
    int numberColor = 0xFF000000;
    int sloganTextColor = 0xFF999999;
    int sloganTextSizeDp = 13;
    int sloganOffsetY;
    String vendorPrivacyPrefix;
    String vendorPrivacySuffix;
    String pageBackgroundPath;
    String logoImgPath;
    int logoWidth = 64;
    int logoHeight = 64;
    int logoOffsetY;
    Drawable logBtnBackgroundDrawable;
    int logBtnOffsetY;
    int logBtnWidth = 300;
    int logBtnHeight = 45;
    String logBtnText = "本机号码一键登录";
    int logBtnTextColor = 0xFFFFFFFF;
    int logBtnTextSizeDp = 16;
    int screenOrientation = -1;
    boolean privacyAlertIsNeedShow;
    boolean privacyAlertIsNeedAutoLogin;
    boolean privacyAlertMaskIsNeedShow;
    int privacyAlertAlignment;
    int privacyAlertBackgroundColor = 0xFFFFFFFF;
    int privacyAlertWidth;
    int privacyAlertHeight;
    int[] privacyAlertCornerRadiusArray;
    int privacyAlertTitleTextSize;
    int privacyAlertTitleColor = 0xFF000000;
    Typeface privacyAlertTitleTypeface;
    int privacyAlertTitleAlignment;
    int privacyAlertContentTextSize;
    int privacyAlertContentColor = 0xFF3B7CFF;
    int privacyAlertContentBaseColor = 0xFF333333;
    int privacyAlertContentAlignment;
    int privacyAlertContentHorizontalMargin;
    int privacyAlertContentVerticalMargin;
    int privacyAlertBtnTextColor = 0xFFFFFFFF;
    int[] privacyAlertBtnGrivaty;
    int privacyAlertBtnVerticalMargin;
    int privacyAlertBtnHorizontalMargin;
    int privacyAlertBtnHeigth;
    int privacyAlertBtnWidth;
    Drawable privacyAlertBtnBackgroundImgDrawable;
    int privacyAlertBtnTextSize;
    Typeface privacyAlertBtnTypeface;
    int privacyAlertCloseImgHeight;
    int privacyAlertCloseImgWidth;
    Drawable privacyAlertCloseImagDrawable;
    boolean privacyAlertCloseBtnShow;
    String privacyAlertTitleContent = "";
    String privacyAlertBtnContent = "同意";
    boolean tapPrivacyAlertMaskCloseAlert;
    int checkBoxMarginTop;
    String privacyAlertBefore = "";
    String privacyAlertEnd = "";

    public static class Builder {
        private final AuthUIConfig config = new AuthUIConfig();

        public Builder setAppPrivacyOne(String name, String url) {
            config.appPrivacyOneName = name;
            config.appPrivacyOneUrl = url;
            return this;
        }

        public Builder setAppPrivacyTwo(String name, String url) {
            config.appPrivacyTwoName = name;
            config.appPrivacyTwoUrl = url;
            return this;
        }

        public Builder setAppPrivacyColor(int baseColor, int color) {
            config.appPrivacyBaseColor = baseColor;
            config.appPrivacyColor = color;
            return this;
        }

        public Builder setPrivacyBefore(String value) {
            config.privacyBefore = value;
            return this;
        }

        public Builder setPrivacyEnd(String value) {
            config.privacyEnd = value;
            return this;
        }

        public Builder setProtocolGravity(int value) {
            config.protocolGravity = value;
            return this;
        }

        public Builder setPrivacyTextSizeDp(int value) {
            config.privacyTextSizeDp = value;
            return this;
        }

        public Builder setPrivacyOffsetY(int value) {
            config.privacyOffsetY = value;
            return this;
        }

        public Builder setNavHidden(boolean value) {
            config.navHidden = value;
            return this;
        }

        public Builder setLogoHidden(boolean value) {
            config.logoHidden = value;
            return this;
        }

        public Builder setHiddenLoading(boolean value) {
            config.hiddenLoading = value;
            return this;
        }

        public Builder setSloganHidden(boolean value) {
            config.sloganHidden = value;
            return this;
        }

        public Builder setLogBtnToastHidden(boolean value) {
            config.logBtnToastHidden = value;
            return this;
        }

        public Builder setProtocolAction(String value) {
            config.protocolAction = value;
            return this;
        }

        public Builder setPackageName(String value) {
            config.packageName = value;
            return this;
        }

        public Builder setSwitchAccHidden(boolean value) {
            config.switchAccHidden = value;
            return this;
        }

        public Builder setPrivacyState(boolean value) {
            config.privacyState = value;
            return this;
        }

        public Builder setUncheckedImgPath(String value) {
            config.uncheckedImgPath = value;
            return this;
        }

        public Builder setCheckedImgPath(String value) {
            config.checkedImgPath = value;
            return this;
        }

        public Builder setLightColor(boolean value) {
            config.lightColor = value;
            return this;
        }

        public Builder setWebViewStatusBarColor(int value) {
            config.webViewStatusBarColor = value;
            return this;
        }

        public Builder setStatusBarColor(int value) {
            config.statusBarColor = value;
            return this;
        }

        public Builder setStatusBarUIFlag(int value) {
            config.statusBarUIFlag = value;
            return this;
        }

        public Builder setNumberSizeDp(int value) {
            config.numberSizeDp = value;
            return this;
        }

        public Builder setNumFieldOffsetY(int value) {
            config.numFieldOffsetY = value;
            return this;
        }

        public Builder setNumberTypeface(Typeface value) {
            config.numberTypeface = value;
            return this;
        }

        public Builder setNumberColor(int value) {
            config.numberColor = value;
            return this;
        }

        public Builder setSloganTextColor(int value) {
            config.sloganTextColor = value;
            return this;
        }

        public Builder setSloganTextSizeDp(int value) {
            config.sloganTextSizeDp = value;
            return this;
        }

        public Builder setSloganOffsetY(int value) {
            config.sloganOffsetY = value;
            return this;
        }

        public Builder setVendorPrivacyPrefix(String value) {
            config.vendorPrivacyPrefix = value;
            return this;
        }

        public Builder setVendorPrivacySuffix(String value) {
            config.vendorPrivacySuffix = value;
            return this;
        }

        public Builder setPageBackgroundPath(String value) {
            config.pageBackgroundPath = value;
            return this;
        }

        public Builder setLogoImgPath(String value) {
            config.logoImgPath = value;
            return this;
        }

        public Builder setLogoWidth(int value) {
            config.logoWidth = value;
            return this;
        }

        public Builder setLogoHeight(int value) {
            config.logoHeight = value;
            return this;
        }

        public Builder setLogoOffsetY(int value) {
            config.logoOffsetY = value;
            return this;
        }

        public Builder setLogBtnBackgroundDrawable(Drawable value) {
            config.logBtnBackgroundDrawable = value;
            return this;
        }

        public Builder setLogBtnOffsetY(int value) {
            config.logBtnOffsetY = value;
            return this;
        }

        public Builder setLogBtnWidth(int value) {
            config.logBtnWidth = value;
            return this;
        }

        public Builder setLogBtnHeight(int value) {
            config.logBtnHeight = value;
            return this;
        }

        public Builder setLogBtnText(String value) {
            config.logBtnText = value;
            return this;
        }

        public Builder setLogBtnTextColor(int value) {
            config.logBtnTextColor = value;
            return this;
        }

        public Builder setLogBtnTextSizeDp(int value) {
            config.logBtnTextSizeDp = value;
            return this;
        }

        public Builder setScreenOrientation(int value) {
            config.screenOrientation = value;
            return this;
        }

        public Builder setPrivacyAlertIsNeedShow(boolean value) {
            config.privacyAlertIsNeedShow = value;
            return this;
        }

        public Builder setPrivacyAlertIsNeedAutoLogin(boolean value) {
            config.privacyAlertIsNeedAutoLogin = value;
            return this;
        }

        public Builder setPrivacyAlertMaskIsNeedShow(boolean value) {
            config.privacyAlertMaskIsNeedShow = value;
            return this;
        }

        public Builder setPrivacyAlertAlignment(int value) {
            config.privacyAlertAlignment = value;
            return this;
        }

        public Builder setPrivacyAlertBackgroundColor(int value) {
            config.privacyAlertBackgroundColor = value;
            return this;
        }

        public Builder setPrivacyAlertWidth(int value) {
            config.privacyAlertWidth = value;
            return this;
        }

        public Builder setPrivacyAlertHeight(int value) {
            config.privacyAlertHeight = value;
            return this;
        }

        public Builder setPrivacyAlertCornerRadiusArray(int[] value) {
            config.privacyAlertCornerRadiusArray = value;
            return this;
        }

        public Builder setPrivacyAlertTitleTextSize(int value) {
            config.privacyAlertTitleTextSize = value;
            return this;
        }

        public Builder setPrivacyAlertTitleColor(int value) {
            config.privacyAlertTitleColor = value;
            return this;
        }

        public Builder setPrivacyAlertTitleTypeface(Typeface value) {
            config.privacyAlertTitleTypeface = value;
            return this;
        }

        public Builder setPrivacyAlertTitleAlignment(int value) {
            config.privacyAlertTitleAlignment = value;
            return this;
        }

        public Builder setPrivacyAlertContentTextSize(int value) {
            config.privacyAlertContentTextSize = value;
            return this;
        }

        public Builder setPrivacyAlertContentColor(int value) {
            config.privacyAlertContentColor = value;
            return this;
        }

        public Builder setPrivacyAlertContentBaseColor(int value) {
            config.privacyAlertContentBaseColor = value;
            return this;
        }

        public Builder setPrivacyAlertContentAlignment(int value) {
            config.privacyAlertContentAlignment = value;
            return this;
        }

        public Builder setPrivacyAlertContentHorizontalMargin(int value) {
            config.privacyAlertContentHorizontalMargin = value;
            return this;
        }

        public Builder setPrivacyAlertContentVerticalMargin(int value) {
            config.privacyAlertContentVerticalMargin = value;
            return this;
        }

        public Builder setPrivacyAlertBtnTextColor(int value) {
            config.privacyAlertBtnTextColor = value;
            return this;
        }

        public Builder setPrivacyAlertBtnGrivaty(int[] value) {
            config.privacyAlertBtnGrivaty = value;
            return this;
        }

        public Builder setPrivacyAlertBtnVerticalMargin(int value) {
            config.privacyAlertBtnVerticalMargin = value;
            return this;
        }

        public Builder setPrivacyAlertBtnHorizontalMargin(int value) {
            config.privacyAlertBtnHorizontalMargin = value;
            return this;
        }

        public Builder setPrivacyAlertBtnHeigth(int value) {
            config.privacyAlertBtnHeigth = value;
            return this;
        }

        public Builder setPrivacyAlertBtnWidth(int value) {
            config.privacyAlertBtnWidth = value;
            return this;
        }

        public Builder setPrivacyAlertBtnBackgroundImgDrawable(Drawable value) {
            config.privacyAlertBtnBackgroundImgDrawable = value;
            return this;
        }

        public Builder setPrivacyAlertBtnTextSize(int value) {
            config.privacyAlertBtnTextSize = value;
            return this;
        }

        public Builder setPrivacyAlertBtnTypeface(Typeface value) {
            config.privacyAlertBtnTypeface = value;
            return this;
        }

        public Builder setPrivacyAlertCloseImgHeight(int value) {
            config.privacyAlertCloseImgHeight = value;
            return this;
        }

        public Builder setPrivacyAlertCloseImgWidth(int value) {
            config.privacyAlertCloseImgWidth = value;
            return this;
        }

        public Builder setPrivacyAlertCloseImagDrawable(Drawable value) {
            config.privacyAlertCloseImagDrawable = value;
            return this;
        }

        public Builder setPrivacyAlertCloseBtnShow(boolean value) {
            config.privacyAlertCloseBtnShow = value;
            return this;
        }

        public Builder setPrivacyAlertTitleContent(String value) {
            config.privacyAlertTitleContent = value;
            return this;
        }

        public Builder setPrivacyAlertBtnContent(String value) {
            config.privacyAlertBtnContent = value;
            return this;
        }

        public Builder setTapPrivacyAlertMaskCloseAlert(boolean value) {
            config.tapPrivacyAlertMaskCloseAlert = value;
            return this;
        }

        public Builder setCheckBoxMarginTop(int value) {
            config.checkBoxMarginTop = value;
            return this;
        }

        public Builder setPrivacyAlertBefore(String value) {
            config.privacyAlertBefore = value;
            return this;
        }

        public Builder setPrivacyAlertEnd(String value) {
            config.privacyAlertEnd = value;
            return this;
        }

        public AuthUIConfig create() {
            return config;
        }
    }
}
