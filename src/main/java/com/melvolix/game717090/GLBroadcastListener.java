/*
 * Forwards package-added and package-replaced broadcasts to a Handler. registerWithContext stores
 * the Handler and registers this receiver, and onReceive passes each Intent on as a Message's obj.
 */
package com.melvolix.game717090;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;

// 监听应用安装广播，将收到的Intent交给Handler
public class GLBroadcastListener extends BroadcastReceiver {
	protected Handler _handler = null;

	public void registerWithContext(Context context, Handler handler) {
		do {
			// A null context leaves the receiver unregistered and the Handler unchanged.
			if (context == null) {
				break;
			}

			this._handler = handler;

			IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_PACKAGE_ADDED);
			filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
			// Package broadcasts carry a package: data URI, and without this scheme the filter
			// would match none of them.
			filter.addDataScheme("package");

			context.registerReceiver(this, filter);
		} while (false);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		do {
			// A broadcast that arrives while no Handler is set is dropped.
			if (this._handler == null) {
				break;
			}

			Message message = new Message();
			message.obj = intent;
			this._handler.sendMessage(message);
		} while (false);
	}
}
