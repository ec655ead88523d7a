package cn.cj.flutter_auth_sdk.utils;

/**
 * Protocol page urls of the current openAuthPageIfCan call; AgreementActivity links to them.
 */
public class AuthConstants {
    public static String PRIVACY_URL = "";
    public static String SERVICE_URL = "";
}
