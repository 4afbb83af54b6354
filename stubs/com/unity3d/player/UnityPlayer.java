// Stand-in for Unity's engine, which is not rebuilt here: the engine brings the real one. It runs no
// game: it holds the surface, records what the host does to it, and keeps each message sent to the game.
package com.unity3d.player;

import android.content.Context;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer extends FrameLayout {

    /**
     * Each message sent to the game, as {gameObject, method, message}, in the order sent.
     */
    public static final List<String[]> messages = new ArrayList<>();

    public final IUnityPlayerLifecycleEvents lifecycleEvents;
    /**
     * The folder that the engine's libraries would be loaded from when the player was made.
     */
    public final String libraryDir;
    public boolean resumed;
    public boolean windowFocused;

    public UnityPlayer(Context context, IUnityPlayerLifecycleEvents lifecycleEvents) {
        super(context);
        this.lifecycleEvents = lifecycleEvents;
        this.libraryDir = context.getApplicationInfo().nativeLibraryDir;
        SurfaceView surface = new SurfaceView(context);
        surface.setId(context.getResources().getIdentifier("unitySurfaceView", "id", context.getPackageName()));
        addView(surface);
    }

    public void resume() {
        resumed = true;
    }

    public void windowFocusChanged(boolean hasFocus) {
        windowFocused = hasFocus;
    }

    public static void UnitySendMessage(String gameObject, String method, String message) {
        messages.add(new String[]{gameObject, method, message});
    }
}
