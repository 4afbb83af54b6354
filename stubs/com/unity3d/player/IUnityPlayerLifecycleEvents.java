// Stand-in for Unity's engine, which is not rebuilt here: the engine brings the real one.
package com.unity3d.player;

/**
 * What the player tells its host about its own lifecycle.
 */
public interface IUnityPlayerLifecycleEvents {
    void onUnityPlayerUnloaded();

    void onUnityPlayerQuitted();
}
