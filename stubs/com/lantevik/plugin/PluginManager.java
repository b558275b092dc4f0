// Stand-in for the host client's plug-in manager: does the host's part of loading a
// plug-in, and keeps the messages plug-ins hand the host where a runner can read them.
package com.lantevik.plugin;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class PluginManager {
	private final List<Plugin> loadedPlugins = new ArrayList<Plugin>();
	/** Each call a plug-in made to the host: its what and its data. */
	public final BlockingQueue<Message> messages = new LinkedBlockingQueue<Message>();

	public Plugin load(Plugin plugin, Application target, Context pluginContext, String name,
			String label, PackageInfo info) {
		plugin.manager = this;
		plugin.targetApplication = target;
		plugin.context = pluginContext;
		plugin.name = name;
		plugin.label = label;
		plugin.info = info;
		loadedPlugins.add(plugin);
		plugin.OnPluginCreate();
		return plugin;
	}

	public List<Plugin> getLoadedPlugins() {
		return loadedPlugins;
	}

	public Bundle call(Plugin fromPlugin, String fromPluginName, int what, Bundle data) {
		Message message = new Message();
		message.what = what;
		message.setData(data);
		messages.add(message);
		return null;
	}
}
