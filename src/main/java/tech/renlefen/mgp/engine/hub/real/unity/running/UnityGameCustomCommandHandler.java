/*
 * Connects an app session to the Unity game. loadGame records the game id and state handler in the
 * shared UnityPlayerHolder session, installs a CommandViewCallback as the activity's hostBridge,
 * and attaches the existing player or starts SudUnityPlayerActivity to create one.
 * notifyStateChange sends the game a JSON message tagged with a new context id and parks the
 * listener under it until onAppCustomCommandEventCallback returns the reply. Game commands are
 * handled on the UI thread and reach the state handler only when the session is ready.
 */
package tech.renlefen.mgp.engine.hub.real.unity.running;

import android.app.Activity;
import android.content.Intent;
import android.widget.FrameLayout;

import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;

import platform.engine.unity.runtime.bridge.fsm.MGStateHandler;

import com.renlefen.unity.bridge.CommandViewCallback;
import com.renlefen.unity.bridge.CustomCommandCallback;
import com.renlefen.unity.bridge.StateChangeLogger;
import com.renlefen.unity.bridge.UnityPlayerHolder;
import com.renlefen.unity.bridge.state.GameSessionState;
import game.sdk.runtime.engine.unity.player.bridge.view.ReadyListener;

import tech.renlefen.logger.LogUtils;
import tech.renlefen.mgp.base.ThreadUtils;
import tech.renlefen.mgp.core.GameInfo;
import tech.renlefen.mgp.core.ISudListenerNotifyStateChange;
import tech.renlefen.mgp.engine.hub.real.unity.activity.SudUnityPlayerActivity;
import tech.renlefen.mgp.logger.SudLogger;

public class UnityGameCustomCommandHandler {

    public static final String TAG = "SudMGP " + UnityGameCustomCommandHandler.class.getSimpleName();
    private static final String FILE_TAG = "UnityGameCustomCommandHandler";

    /**
     * Full-screen mode adds the player at full size, hidden until the game is loaded; else 1x1.
     */
    public static boolean fullScreen;
    /**
     * Context ids of app-to-game notifications, unique across handlers.
     */
    private static long lastCtxId;

    public FrameLayout container;
    public final UnityPlayerHolder unityPlayerHolder = UnityPlayerHolder.INSTANCE;
    public long mgId;
    public String gamePath;
    public int unityFrameworkType;
    public boolean loaded;

    /**
     * Writes straight to the shared session; the game-object-ready command sets the same flag.
     */
    public static void setGameObjectReady(boolean ready) {
        UnityPlayerHolder.INSTANCE.gameState.gameObjectReady = ready;
    }

    /**
     * Loads the game into the container: sets up the session, then attaches the existing player
     * or starts the activity that creates it. engineDir holds the engine's native libraries.
     */
    public void loadGame(Activity activity, FrameLayout container, long mgId, GameInfo gameInfo, String gamePath, String engineDir, MGStateHandler stateHandler) {
        this.container = container;
        this.mgId = mgId;
        // The session lives in the singleton holder, so a second loadGame overwrites the first
        // one's id and handler.
        unityPlayerHolder.gameState.gameId = mgId;
        unityPlayerHolder.gameState.stateHandler = stateHandler;
        CommandViewCallback callback = new CommandViewCallback(this, gameInfo, gamePath, engineDir);
        // Must be set before the activity starts, since its onCreate reads the engine dir from
        // hostBridge and hands the view to it.
        SudUnityPlayerActivity.hostBridge = callback;
        // A player kept by the holder from an earlier activity launch is reused; otherwise the
        // activity builds one and calls back through hostBridge.
        if (unityPlayerHolder.unityPlayer != null) {
            unityPlayerHolder.attachView(callback);
        } else {
            activity.startActivity(new Intent(activity, SudUnityPlayerActivity.class));
        }
    }

    /**
     * Sends an app state to the game; its reply reaches the listener through
     * onAppCustomCommandEventCallback.
     */
    public void notifyStateChange(String state, String dataJson, ISudListenerNotifyStateChange listener) {
        // Pre-increment, so the first id is 1; the counter is static and never reset, so ids are
        // not reused within the process.
        long ctxId = ++lastCtxId;
        // Registered before sending so the reply can find it; a null listener is replaced by a
        // StateChangeLogger.
        unityPlayerHolder.gameState.pendingCallbacks.put(ctxId, listener != null ? listener : new StateChangeLogger(this));
        // If building the JSON throws, the error is logged and the message is still sent with this
        // initial value.
        String json = "";
        try {
            JSONObject object = new JSONObject();
            object.put("ctx_id", ctxId);
            object.put("state", state);
            object.put("data_json", dataJson);
            json = object.toString();
        } catch (Exception e) {
            SudLogger.e(TAG, e.toString());
        }
        // Sent whether or not the session is ready.
        UnityPlayer.UnitySendMessage("SudMGSDK", "OnAppCustomCommandEvent", json);
    }

    public void onGameCustomCommand(final long ctxId, final String cmd, final String param, final String state, final String dataJson) {
        // Runs later on the UI thread, so session reads and state-handler calls happen there,
        // after this method returns.
        ThreadUtils.postUITask(new Runnable() {
            @Override
            public void run() {
                String log = String.format("onGameCustomCommand ctxId = %s, cmd = %s, param = %s, state = %s, dataJson = %s", ctxId, cmd, param, state, dataJson);
                LogUtils.file(FILE_TAG, log);
                SudLogger.d(TAG, log);

                UnityPlayerHolder instance = UnityPlayerHolder.INSTANCE;
                if (instance != null) {
                    GameSessionState session = instance.gameState;
                    LogUtils.file("SudCPPBridge",
                            "onGameCustomCommand" + LogUtils.buildField("ctxId", Long.valueOf(ctxId))
                            + LogUtils.buildField("cmd", cmd) + LogUtils.buildField("param", param)
                            + LogUtils.buildField("state", state) + LogUtils.buildField("dataJson", dataJson));
                    // Checked before readiness, so this state is accepted even when isReady() is
                    // false; the ready listener fires once and is then cleared.
                    if ("m2as-sud-mg-sdk-game-object-ready".equals(state)) {
                        LogUtils.file("SudCPPBridge", "notifySudMGSDKGameObjectReady");
                        SudLogger.d(GameSessionState.TAG, "notifySudMGSDKGameObjectReady");
                        session.gameObjectReady = true;
                        ReadyListener readyListener = session.readyListener;
                        if (readyListener != null) {
                            readyListener.onGameObjectReady();
                            session.readyListener = null;
                        }
                    } else if (!session.isReady()) {
                        LogUtils.file("SudCPPBridge",
                                "error onGameCustomCommand checkMG _mgId:" + session.gameId + "  _fsmMGStateHandler:"
                                + session.stateHandler + "  ctxId:" + ctxId);
                        SudLogger.w(GameSessionState.TAG, "please call init");
                    } else {
                        session.callbackResults.put(ctxId, Boolean.TRUE);
                        CustomCommandCallback callback = new CustomCommandCallback(ctxId, state);
                        session.stateHandler.handleCustomCommand(cmd, param, state, dataJson, callback);
                        // success("{}") is called as soon as handleCustomCommand returns, whatever
                        // the handler did with the callback.
                        callback.success("{}");
                    }
                }
            }
        });
    }

    public void onAppCustomCommandEventCallback(final long ctxId, final String state, final String dataJson) {
        ThreadUtils.postUITask(new Runnable() {
            @Override
            public void run() {
                String log = String.format("onAppCustomCommandEventCallback ctxId = %s, state = %s, dataJson = %s", ctxId, state, dataJson);
                LogUtils.file(FILE_TAG, log);
                SudLogger.d(TAG, log);

                UnityPlayerHolder instance = UnityPlayerHolder.INSTANCE;
                GameSessionState session;
                // Replies that arrive while the session is not ready are ignored and leave their
                // listener pending.
                if (instance != null && (session = instance.gameState).isReady()) {
                    ISudListenerNotifyStateChange listener = session.pendingCallbacks.get(ctxId);
                    // Get then remove means each ctx id is answered once; a repeated reply finds
                    // no listener and does nothing.
                    session.pendingCallbacks.remove(Long.valueOf(ctxId));
                    if (listener != null) {
                        listener.onSuccess(dataJson);
                    }
                }
            }
        });
    }
}
