package com.renlefen.unity.bridge.state;

import game.sdk.runtime.support.EngineHelper;
import game.sdk.runtime.engine.unity.player.bridge.view.ReadyListener;

import java.util.HashMap;

import platform.engine.unity.runtime.bridge.fsm.MGStateHandler;

import tech.renlefen.mgp.core.ISudListenerNotifyStateChange;

// Unity 游戏会话的共享状态
public class GameSessionState {
    public static final String TAG = "SudMGP " + GameSessionState.class.getSimpleName();

    // session section
    public long gameId = 0;

    // gameId 已设置且 stateHandler 存在时视为已初始化
    public final boolean isReady() {
        // Both conditions must hold. A nonzero gameId without a stateHandler still counts as not
        // ready.
        return gameId != 0 && stateHandler != null;
    }

    public MGStateHandler stateHandler = null;

    public EngineHelper engine = new EngineHelper();

    // callback section
    public final HashMap<Long, ISudListenerNotifyStateChange> pendingCallbacks = new HashMap<>();
    /**
     * Keyed by callback id. An entry is removed when its result is sent, so each id is answered at
     * most once.
     */
    public final HashMap<Long, Boolean> callbackResults = new HashMap<>();

    // gameObjectReady section
    public boolean gameObjectReady = false;
    /**
     * This is set only while gameObjectReady is false, and cleared once the listener has run.
     */
    public ReadyListener readyListener = null;
}
