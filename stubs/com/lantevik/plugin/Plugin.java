// Stand-in for the host client's plug-in framework, which no registry serves:
// the base class a plug-in extends, with only what this plug-in calls.
package com.lantevik.plugin;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.View;

import java.util.List;

public abstract class Plugin {
	PluginManager manager;
	Application targetApplication;
	Context context;
	String name;
	String label;
	PackageInfo info;

	public abstract boolean OnPluginCreate();

	public abstract View OnPluginUIShow();

	public abstract void OnPluginUIHide();

	public abstract void OnPlguinDestroy();

	public abstract boolean pluginHasUI();

	/** What another plug-in, or the host, asks of this one. */
	public Bundle pluginCall(Plugin fromPlugin, String fromPluginName, int what, Bundle args) {
		return null;
	}

	public Application getTargetApplication() {
		return targetApplication;
	}

	public Context getContext() {
		return context;
	}

	public List<Plugin> getLoadedPlugins() {
		return manager.getLoadedPlugins();
	}

	public PackageInfo getPluginInfo() {
		return info;
	}

	public String getPluginLabel() {
		return label;
	}

	public String getPluginName() {
		return name;
	}

	public PluginManager getPluginManager() {
		return manager;
	}
}
