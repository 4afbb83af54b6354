/*
 * Logs the outcome of a state-change notification: success data goes to both the debug log and the
 * file log, and failures go only to the error log.
 */
package com.renlefen.unity.bridge;

import tech.renlefen.logger.LogUtils;
import tech.renlefen.mgp.core.ISudListenerNotifyStateChange;
import tech.renlefen.mgp.engine.hub.real.unity.running.UnityGameCustomCommandHandler;
import tech.renlefen.mgp.logger.SudLogger;

/**
 * 记录状态通知结果的回调
 */
public class StateChangeLogger implements ISudListenerNotifyStateChange {
	
	/**
	 * The handler argument is not stored. Only the static UnityGameCustomCommandHandler.TAG is used.
	 */
	public StateChangeLogger(UnityGameCustomCommandHandler handler) {
	}
	
	@Override
	public void onSuccess(String data) {
		SudLogger.d(UnityGameCustomCommandHandler.TAG, data);
		LogUtils.file("UnityGameCustomCommandHandler", data);
	}
	
	@Override
	public void onFailure(int code, String message) {
		// Only the message is logged; the failure code is dropped.
		SudLogger.e(UnityGameCustomCommandHandler.TAG, message);
	}
}
