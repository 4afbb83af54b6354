package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.FrameLayout;

import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import platform.engine.unity.runtime.bridge.fsm.MGStateHandler;
import tech.renlefen.mgp.core.GameInfo;
import tech.renlefen.mgp.engine.hub.real.unity.activity.SudUnityPlayerActivity;
import tech.renlefen.mgp.engine.hub.real.unity.running.UnityGameCustomCommandHandler;

/**
 * Starts the library in its Android host (Robolectric) as an app does, and plays the game's part as
 * Unity's scripts call the handler. Run it with: mvn -q test -Dtest=HostAppExample
 */
@RunWith(RobolectricTestRunner.class)
public class HostAppExample {

    @Test
    public void run() throws Exception {
        // The host's part: a screen with a container, and a handler that answers the game's commands.
        Activity app = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout container = new FrameLayout(app);
        app.setContentView(container);
        MGStateHandler stateHandler = (cmd, param, state, dataJson, callback) -> callback.success("{\"done\":\"" + cmd + "\"}");
        GameInfo gameInfo = new GameInfo();
        gameInfo.unityFrameworkType = 1;
        UnityGameCustomCommandHandler handler = new UnityGameCustomCommandHandler();
        // Robolectric's class loader has no native path list, so the engine folder is one that is not there.
        handler.loadGame(app, container, 1001, gameInfo, "/sdcard/games/1001", "/data/engine-not-here", stateHandler);

        // Android's part: the player activity that loadGame started.
        Robolectric.buildActivity(SudUnityPlayerActivity.class, shadowOf(app).getNextStartedActivity()).create();
        System.out.println("container holds: " + container.getChildAt(0));

        // The game's part: its SudMGSDK object is ready, it answers the load, and sends a command.
        handler.onGameCustomCommand(1, "", "", "m2as-sud-mg-sdk-game-object-ready", "");
        shadowOf(Looper.getMainLooper()).idle();
        long loadCtxId = new JSONObject(UnityPlayer.messages.get(0)[2]).getLong("ctx_id");
        handler.onAppCustomCommandEventCallback(loadCtxId, "a2ms-notify-load-game", "{}");
        handler.onGameCustomCommand(2, "get-coins", "", "mg-custom-state", "{}");
        shadowOf(Looper.getMainLooper()).idle();

        for (String[] message : UnityPlayer.messages) {
            System.out.println("game received: " + String.join(" ", message));
        }
        System.out.println("loaded: " + handler.loaded);
    }
}
