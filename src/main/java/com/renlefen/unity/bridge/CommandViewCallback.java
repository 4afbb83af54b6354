/*
 * Implements the holder's view listener: when the Unity player view is handed over, it puts the
 * view into the handler's container, gives it window focus and resumes it. It then waits for the
 * Unity-side game object to report ready, and sends a load-game notification carrying the
 * mini-game id, framework type and game path. Readiness is read from the holder's shared
 * GameSessionState. If that state is already flagged, the notification goes out at once; otherwise
 * the listener is parked in that state. The handler's loaded flag gates both the view insertion
 * and the notification.
 */
package com.renlefen.unity.bridge;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.json.JSONObject;

import game.sdk.runtime.engine.unity.player.bridge.view.UnityPlayerLayout;
import game.sdk.runtime.engine.unity.player.bridge.view.ReadyListener;

import com.renlefen.unity.bridge.state.GameSessionState;

import tech.renlefen.logger.LogUtils;
import tech.renlefen.mgp.core.GameInfo;
import tech.renlefen.mgp.engine.hub.real.unity.running.UnityGameCustomCommandHandler;
import tech.renlefen.mgp.logger.SudLogger;

/**
 * 为了监听 View 创建并处理游戏视图初始化
 */
public class CommandViewCallback implements UnityPlayerHolder.ViewListener {
	public final GameInfo gameInfo;
	public final String gamePath;
	public final String engineDir;
	public final UnityGameCustomCommandHandler handler;
	
	/**
	 * Keeps the game info, path and engine directory until later, because the load notification is
	 * built from them only once the Unity game object reports ready.
	 */
	public CommandViewCallback(UnityGameCustomCommandHandler handler, GameInfo gameInfo, String gamePath, String engineDir) {
		this.handler = handler;
		this.gameInfo = gameInfo;
		this.gamePath = gamePath;
		this.engineDir = engineDir;
	}
	
	@Override
	public void onViewReady(UnityPlayerLayout unityPlayer) {
		LogUtils.file("UnityGameCustomCommandHandler", "onUnityViewCreated");
		SudLogger.d(UnityGameCustomCommandHandler.TAG, "onUnityViewCreated");
		
		// Once the handler is loaded, a repeated handover of the view changes nothing in the
		// container.
		if (!handler.loaded) {
			// fullScreen 模式下以全屏尺寸加入并先隐藏，否则以 1x1 加入
			if (UnityGameCustomCommandHandler.fullScreen) {
				// Index 0 places the player beneath the container's other children. In full-screen
				// mode it starts GONE at full size; in the other mode a 1x1 size keeps it attached
				// but tiny.
				handler.container.addView(unityPlayer, 0, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				unityPlayer.setVisibility(View.GONE);
			} else {
				handler.container.addView(unityPlayer, 0, new FrameLayout.LayoutParams(1, 1));
			}
			
			// The holder forwards window focus changes to the player view; after registering it,
			// the view requests focus and the player is resumed with focus set to true.
			handler.container.getViewTreeObserver().addOnWindowFocusChangeListener(handler.unityPlayerHolder);
			unityPlayer.requestFocus();
			
			handler.unityPlayerHolder.resumePlayer();
			handler.unityPlayerHolder.setWindowFocus(true);
			
			// GameObject 就绪后通知加载游戏
			GameSessionState state = handler.unityPlayerHolder.gameState;
			ReadyListener readyListener = new ReadyListener() {
				@Override
				public void onGameObjectReady() {
					LogUtils.file("UnityGameCustomCommandHandler", "onSudMGSDKGameObjectReady");
					SudLogger.d(UnityGameCustomCommandHandler.TAG, "onSudMGSDKGameObjectReady");
					
					// The static ready flag is set on every call, even when the handler is already
					// loaded and no load is sent.
					UnityGameCustomCommandHandler.setGameObjectReady(true);
					
					// Checked again because this callback may run after onViewReady has returned,
					// by which time loading may have finished.
					if (!handler.loaded) {
						String logStr = "notifyLoadGame";
						LogUtils.file("UnityGameCustomCommandHandler", logStr);
						SudLogger.d(UnityGameCustomCommandHandler.TAG, logStr);
						
						handler.unityFrameworkType = gameInfo.unityFrameworkType;
						handler.gamePath = gamePath;
						// If building the JSON throws, the notification still goes out, with an
						// empty string as its payload.
						String json = "";
						try {
							JSONObject paramJson = new JSONObject();
							paramJson.put("mgId", handler.mgId);
							paramJson.put("unityFrameworkType", handler.unityFrameworkType);
							paramJson.put("gamePath", handler.gamePath);
							json = paramJson.toString();
						} catch (Exception e) {
							SudLogger.e(UnityGameCustomCommandHandler.TAG, e.toString());
						}
						handler.notifyStateChange("a2ms-notify-load-game", json, new LoadGameStateListener(handler));
					}
				}
			};
			// 已就绪则立即回调，否则挂起等待
			if (state.gameObjectReady) {
				// When the object is already ready, the listener runs synchronously and the stored
				// slot is cleared. Otherwise this listener replaces whatever was stored before.
				readyListener.onGameObjectReady();
				state.readyListener = null;
			} else {
				state.readyListener = readyListener;
			}
		}
	}
	
	/**
	 * Returns the engine directory given to the constructor, unchanged.
	 */
	@Override
	public String getEngineDir() {
		return engineDir;
	}
	
}
