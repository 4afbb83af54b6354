package platform.engine.unity.runtime.bridge.fsm;

import com.renlefen.unity.bridge.CustomCommandCallback;

/**
 * The host app's handler for the game's custom commands; the app answers through the callback.
 */
public interface MGStateHandler {
    void handleCustomCommand(String cmd, String param, String state, String dataJson, CustomCommandCallback callback);
}
