/*
 * Maps result codes to Chinese user messages: 101 asks to upgrade the GG client, 102 to download
 * it, 13 to log in again, and -2 reports a parse error. Any other code falls back to a generic
 * system error.
 */
package com.lantevik.plugin.demo;

public class ErrorMessages {
    public static String getErrorMessage(int code) {
        String message = "系统异常";

        switch (code) {
            case 101:
                message = "请升级GG客户端";
                break;
            case 102:
                message = "请下载GG客户端";
                break;
            case 13:
                message = "您需要重新登录";
                break;
            case -2:
                message = "解析错误";
                break;
        }

        return message;
    }
}
