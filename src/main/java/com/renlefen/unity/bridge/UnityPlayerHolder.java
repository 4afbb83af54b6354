/*
 * Holds the Unity player view and the game session state shared with the rest of the bridge.
 * attachView hands the view to a ViewListener after first removing it from any previous parent.
 * Focus and resume calls are forwarded to the view when one is set and ignored while it is null.
 * sendCustomCommandResult reads the shared state to decide whether a command result may go back to
 * Unity.
 */
package com.renlefen.unity.bridge;

import android.util.Log;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.unity3d.player.IUnityPlayerLifecycleEvents;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;

import com.renlefen.unity.bridge.state.GameSessionState;
import game.sdk.runtime.engine.unity.player.bridge.view.UnityPlayerLayout;

import tech.renlefen.mgp.base.ThreadUtils;
import tech.renlefen.mgp.logger.SudLogger;

/**
 * 封装 UnityPlayer 的持有与生命周期管理
 */
public class UnityPlayerHolder implements IUnityPlayerLifecycleEvents, ViewTreeObserver.OnWindowFocusChangeListener {
    public static final String TAG = "SudMGP " + UnityPlayerHolder.class.getSimpleName();

    /**
     * Eagerly created singleton; sendCustomCommandResult reaches the shared state only through
     * this instance.
     */
    public static final UnityPlayerHolder INSTANCE = new UnityPlayerHolder();

    public UnityPlayerLayout unityPlayer = null;

    // 游戏会话状态
	
	public final GameSessionState gameState = new GameSessionState();

    @Override
    public void onUnityPlayerUnloaded() {
        SudLogger.w(TAG, "onUnityPlayerUnloaded");
    }

    @Override
    public void onUnityPlayerQuitted() {
        SudLogger.w(TAG, "onUnityPlayerQuitted");
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (unityPlayer != null) {
            unityPlayer.windowFocusChanged(hasFocus);
        }
    }

    /**
     * 把自定义命令的执行结果发回 Unity 侧，仅对仍在等待的回调发送一次
     */
    public static void sendCustomCommandResult(long callbackId, boolean result, String data, String extData) {
        UnityPlayerHolder instance = UnityPlayerHolder.INSTANCE;
        if (null != instance) {
            GameSessionState state = instance.gameState;
            // Calling off the main thread is only logged; the method carries on regardless.
            if (!ThreadUtils.checkUIThread()) {
                Log.e(GameSessionState.TAG, "sendAppCustomCommandEvent, please call in UI/Main Thread");
            }
            // Both the game object flag and isReady must hold. Otherwise a warning is logged and
            // the callback entry stays in the map.
            if (!state.gameObjectReady) {
                SudLogger.w(GameSessionState.TAG, "SudMGSDK GameObject not ready");
            } else if (!state.isReady()) {
                SudLogger.w(GameSessionState.TAG, "please call init");
            } else {
                // The entry is removed whether or not a result is sent. For example, if id 7 maps
                // to true, the first call sends and removes it, and a second call finds null and
                // sends nothing. An entry mapped to false is dropped silently.
                Boolean pending = state.callbackResults.get(callbackId);
                state.callbackResults.remove(Long.valueOf(callbackId));
                if (pending != null && pending) {
                    String json = "";
                    try {
                        JSONObject object = new JSONObject();
                        object.put("ctx_id", callbackId);
                        object.put("is_success", result);
                        object.put("state", data);
                        object.put("data_json", extData);
                        json = object.toString();
                    } catch (Exception e) {
                        // 构造失败时发送空串
                    }
                    // Unity's UnitySendMessage delivers the JSON to the
                    // OnGameCustomCommandCallback method of the game object named SudMGSDK.
                    UnityPlayer.UnitySendMessage("SudMGSDK", "OnGameCustomCommandCallback", json);
                }
            }
        }
    }

    /*
     * 将 UnityPlayer 附加到容器
     */
    public final void attachView(ViewListener listener) {
        // The view is detached first because Android rejects adding a view that still has a
        // parent. With a null listener or no view, the listener is never called.
        if (listener != null && unityPlayer != null) {
            detachView();
            listener.onViewReady(unityPlayer);
        }
    }

    /*
     * 将 UnityPlayer 从容器移除
     */
    public final void detachView() {
        if (unityPlayer != null && unityPlayer.getParent() != null) {
            ViewGroup parent = (ViewGroup) unityPlayer.getParent();
            if (parent != null) {
                parent.removeView(unityPlayer);
            }
        }
    }

    /**
     * 恢复播放
     */
    public final void resumePlayer() {
        if (unityPlayer != null) {
            unityPlayer.resume();
        }
    }

    /**
     * 窗口焦点改变
     */
    public final void setWindowFocus(boolean hasFocus) {
        if (unityPlayer != null) {
            unityPlayer.windowFocusChanged(hasFocus);
        }
    }

    /**
     * 用于接收 UnityPlayer 视图就绪
     */
    public interface ViewListener {
        void onViewReady(UnityPlayerLayout unityPlayer);

        String getEngineDir();
    }
}
