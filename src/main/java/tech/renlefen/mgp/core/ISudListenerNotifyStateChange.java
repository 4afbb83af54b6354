/*
 * Gets one state notification's outcome: reply data, or failure code and message.
 */
package tech.renlefen.mgp.core;

/**
 * 状态通知结果的回调
 */
public interface ISudListenerNotifyStateChange {
    void onSuccess(String dataJson);

    void onFailure(int code, String message);
}
