/*
 * Shared strings for reaching a login-info content provider: its authority, the URI built from it,
 * and an action key and value.
 */
package com.lantevik.plugin.demo;

public class ProviderConstants {
    public static String authority = "com.ixtatec.assistant.account.provider.LoginInfoProvider";
    /**
     * Built once at class load, so reassigning the non-final authority later leaves this URI
     * unchanged.
     */
    public static String loginInfoUri = "content://" + authority + "/LoginInfo";
    public static String actionKey = "action";
    public static String loginByGgAction = "login_by_gg";
}
