/*
 * Entry point for the plugin framework: on creation it records itself as the shared instance and
 * starts CoreLogic with the host and plugin contexts. A call with code 10 stores the host version
 * code, which CoreLogic.getPluginsInfo uses as a fallback.
 */
package com.lantevik.plugin.support;

import android.os.Bundle;
import android.view.View;

import com.lantevik.plugin.Plugin;

public class PluginEntry extends Plugin {
	private static PluginEntry instance;

	public static PluginEntry getInstance() {
		return instance;
	}
	/**
	 * Stays 0 until a code-10 call arrives.
	 */
	public static int ggvercode = 0;
	@Override
	public boolean OnPluginCreate() {
		instance = this;
		CoreLogic.getInstance().init(getTargetApplication(), getContext());
		return false;
	}
	@Override
	public View OnPluginUIShow() {
		return null;
	}

	@Override
	public void OnPluginUIHide() {

	}

	@Override
	public void OnPlguinDestroy() {

	}

	@Override
	public boolean pluginHasUI() {
		return false;
	}

	@Override
	public Bundle pluginCall(Plugin fromPlugin, String fromPluginName, int what, Bundle args) {
		switch (what) {
			case 10:
				ggvercode = args.getInt("versionCode");
				break;
		}
		return super.pluginCall(fromPlugin, fromPluginName, what, args);
	}
}
