/*
 * Carries the game's answer to the load-game notification back to a handler shared with its
 * sender. Success marks the handler loaded and, in full-screen mode, shows its player. Failure is
 * only logged.
 */
package com.renlefen.unity.bridge;

import android.view.View;

import tech.renlefen.logger.LogUtils;
import tech.renlefen.mgp.core.ISudListenerNotifyStateChange;
import tech.renlefen.mgp.engine.hub.real.unity.running.UnityGameCustomCommandHandler;
import tech.renlefen.mgp.logger.SudLogger;

/**
 * 监听 a2ms-notify-load-game 的结果
 */
public class LoadGameStateListener implements ISudListenerNotifyStateChange {
	private final UnityGameCustomCommandHandler handler;
	
	public LoadGameStateListener(UnityGameCustomCommandHandler handler) {
		this.handler = handler;
	}
	
	@Override
	public void onSuccess(String dataJson) {
		// Each outcome is written twice: appended to the shared log file under a fixed tag, and
		// sent to Android's log under the handler's TAG.
		LogUtils.file("UnityGameCustomCommandHandler", "notifyLoadGame onSuccess " + dataJson);
		SudLogger.d(UnityGameCustomCommandHandler.TAG, "notifyLoadGame onSuccess " + dataJson);
		handler.loaded = true;
		// onViewReady adds the player hidden in full-screen mode; it shows once the game is loaded.
		if (UnityGameCustomCommandHandler.fullScreen) {
			handler.unityPlayerHolder.unityPlayer.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public void onFailure(int code, String message) {
		LogUtils.file("UnityGameCustomCommandHandler", "notifyLoadGame onFailure " + code + " " + message);
		SudLogger.e(UnityGameCustomCommandHandler.TAG, "notifyLoadGame onFailure " + code + " " + message);
	}
}
