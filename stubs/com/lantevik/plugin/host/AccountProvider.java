// Stand-in for the host client's account provider (its sign-in and pay service), which a
// runner registers at ProviderConstants.authority. It signs the client's account in at
// the SdkServer stand-in; its billing always answers unpaid.
package com.lantevik.plugin.host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountProvider extends ContentProvider {
	public static final int UNPAID = 1;

	private SdkServer server;
	private String account = "gg_player";
	private String token;

	public void setServer(SdkServer server) {
		this.server = server;
	}

	/** Signs the client's account in, as its user does in the client. */
	public void signIn() {
		token = server.signIn(account);
	}

	@Override
	public Bundle call(String method, String arg, Bundle extras) {
		Bundle ret = new Bundle();
		try {
			switch (extras.getString("action", "")) {
				case "login_by_gg":
					signIn();
					// fall through: answers as getToken does
				case "getToken":
					JSONObject info = new JSONObject().put("devices_info",
							new JSONObject().put("model", Build.MODEL).put("os", Build.VERSION.RELEASE));
					if (token != null) {
						info.put("token", token);
					}
					ret.putString("login_info", info.toString());
					break;
				case "pay_wechat":
					ret.putInt("error_code", UNPAID);
					break;
			}
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		return ret;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return null;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
