package game.sdk.runtime.engine.unity.player.bridge.view;

/**
 * 游戏侧 SudMGSDK GameObject 就绪的回调
 */
public interface ReadyListener {
    void onGameObjectReady();
}
