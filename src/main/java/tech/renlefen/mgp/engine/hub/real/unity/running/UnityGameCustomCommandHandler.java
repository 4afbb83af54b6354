package tech.renlefen.mgp.engine.hub.real.unity.running;

import platform.engine.unity.runtime.bridge.fsm.MGStateHandler;

import com.renlefen.unity.bridge.CustomCommandCallback;
import com.renlefen.unity.bridge.ExecutableTask;
import com.renlefen.unity.bridge.UnityPlayerHolder;
import com.renlefen.unity.bridge.state.GameSessionState;
import platform.engine.unity.runtime.bridge.player.host.view.ReadyListener;

import tech.renlefen.logger.LogUtils;
import tech.renlefen.mgp.base.ThreadUtils;
import tech.renlefen.mgp.core.ISudListenerNotifyStateChange;
import tech.renlefen.mgp.logger.SudLogger;

public class UnityGameCustomCommandHandler {

    private static final String _TAG = "SudMGP " + UnityGameCustomCommandHandler.class.getSimpleName();
    private static final String FILE_TAG = "UnityGameCustomCommandHandler";

    /**
     * Handles a game-to-app custom command on the UI thread; it is dropped when no player holder
     * exists.
     */
    public void onGameCustomCommand(final long ctxId, final String cmd, final String param, final String state, final String dataJson) {
        // All session fields are read and written on the UI thread.
        ThreadUtils.postUITask(new Runnable() {
            @Override
            public void run() {
                String log = String.format("onGameCustomCommand ctxId = %s, cmd = %s, param = %s, state = %s, dataJson = %s", ctxId, cmd, param, state, dataJson);
                LogUtils.file(FILE_TAG, log);
                SudLogger.d(_TAG, log);

                UnityPlayerHolder instance = UnityPlayerHolder.instance;
                if (instance != null) {
                    GameSessionState session = instance.sessionState;
                    LogUtils.file("SudCPPBridge",
                            "onGameCustomCommand" + LogUtils.buildField("ctxId", Long.valueOf(ctxId))
                            + LogUtils.buildField("cmd", cmd) + LogUtils.buildField("param", param)
                            + LogUtils.buildField("state", state) + LogUtils.buildField("dataJson", dataJson));
                    // The ready signal is accepted even before checkMG passes, since it only marks
                    // readiness.
                    if ("m2as-sud-mg-sdk-game-object-ready".equals(state)) {
                        LogUtils.file("SudCPPBridge", "notifySudMGSDKGameObjectReady");
                        SudLogger.d(GameSessionState.TAG, "notifySudMGSDKGameObjectReady");
                        session.gameObjectReady = true;
                        ReadyListener readyListener = session.readyListener;
                        // The pending ready task runs once and is cleared, so a repeated ready
                        // signal does not run it again.
                        if (readyListener != null) {
                            ((ExecutableTask) readyListener).execute();
                            session.readyListener = null;
                        }
                    } else if (!session.checkMG()) {
                        LogUtils.file("SudCPPBridge",
                                "error onGameCustomCommand checkMG _mgId:" + session.mgId + "  _fsmMGStateHandler:"
                                + session.fsmMGStateHandler + "  ctxId:" + ctxId);
                        SudLogger.w(GameSessionState.TAG, "please call init");
                    } else {
                        // The context id is recorded before dispatch, so the handler and callback
                        // can find it.
                        session.commandContexts.put(ctxId, Boolean.TRUE);
                        CustomCommandCallback callback = new CustomCommandCallback(ctxId, state);
                        ((MGStateHandler) session.fsmMGStateHandler).handleCustomCommand(cmd, param, state, dataJson, callback);
                        // Success with an empty JSON object is reported once handleCustomCommand
                        // returns.
                        callback.success("{}");
                    }
                }
            }
        });
    }

    /**
     * Delivers the app's reply for ctxId to its registered listener, only while checkMG passes.
     */
    public void onAppCustomCommandEventCallback(final long ctxId, final String state, final String dataJson) {
        ThreadUtils.postUITask(new Runnable() {
            @Override
            public void run() {
                String log = String.format("onAppCustomCommandEventCallback ctxId = %s, state = %s, dataJson = %s", ctxId, state, dataJson);
                LogUtils.file(FILE_TAG, log);
                SudLogger.d(_TAG, log);

                UnityPlayerHolder instance = UnityPlayerHolder.instance;
                GameSessionState session;
                if (instance != null && (session = instance.sessionState).checkMG()) {
                    ISudListenerNotifyStateChange listener = session.notifyStateChangeListeners.get(ctxId);
                    // Listeners are one-shot: removed on first reply, so a second reply for the
                    // same ctxId reaches nobody.
                    session.notifyStateChangeListeners.remove(Long.valueOf(ctxId));
                    if (listener != null) {
                        listener.onSuccess(dataJson);
                    }
                }
            }
        });
    }
}
