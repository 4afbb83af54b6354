/*
 * Unity's player view as the bridge attaches it to host containers; the constructor only forwards
 * to UnityPlayer.
 */
package game.sdk.runtime.engine.unity.player.bridge.view;

import android.content.Context;

import com.unity3d.player.IUnityPlayerLifecycleEvents;
import com.unity3d.player.UnityPlayer;

/**
 * 游戏的播放器视图
 */
public class UnityPlayerLayout extends UnityPlayer {

    public UnityPlayerLayout(Context context, IUnityPlayerLifecycleEvents lifecycleEvents) {
        super(context, lifecycleEvents);
    }
}
