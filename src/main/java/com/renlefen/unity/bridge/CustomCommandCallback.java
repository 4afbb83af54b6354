package com.renlefen.unity.bridge;

/**
 * The app's answer to one game command: its result goes back to the game under the command's
 * context id.
 */
public class CustomCommandCallback {
    private final long ctxId;
    private final String state;

    public CustomCommandCallback(long ctxId, String state) {
        this.ctxId = ctxId;
        this.state = state;
    }

    public void success(String dataJson) {
        UnityPlayerHolder.sendCustomCommandResult(ctxId, true, state, dataJson);
    }
}
