package com.lantevik.plugin.support;

public final class R$string {
    public static final int app_name = 2130837504;
}
