package com.renlefen.unity.bridge;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.renlefen.unity.bridge.state.GameSessionState;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

import tech.renlefen.mgp.engine.hub.real.unity.activity.SudUnityPlayerActivity;
import tech.renlefen.mgp.engine.hub.real.unity.running.UnityGameCustomCommandHandler;

/**
 * The bridge keeps its session in static fields, which outlive a test: each test starts from none.
 */
public final class TestSession {

    public static void reset() {
        UnityPlayerHolder.INSTANCE.unityPlayer = null;
        GameSessionState state = UnityPlayerHolder.INSTANCE.gameState;
        state.gameId = 0;
        state.stateHandler = null;
        state.gameObjectReady = false;
        state.readyListener = null;
        state.pendingCallbacks.clear();
        state.callbackResults.clear();
        SudUnityPlayerActivity.hostBridge = null;
        SudUnityPlayerActivity.gameLayout = null;
        UnityGameCustomCommandHandler.fullScreen = false;
        UnityPlayer.messages.clear();
    }

    /**
     * Runs what was posted to the main looper, as the UI thread would.
     */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The JSON of the last message that the game received, which must go to method on SudMGSDK.
     */
    public static JSONObject lastMessage(String method) throws JSONException {
        String[] message = UnityPlayer.messages.get(UnityPlayer.messages.size() - 1);
        assertEquals("SudMGSDK", message[0]);
        assertEquals(method, message[1]);
        return new JSONObject(message[2]);
    }
}
