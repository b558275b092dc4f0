package com.lantevik.plugin.support;

public final class R {
}
