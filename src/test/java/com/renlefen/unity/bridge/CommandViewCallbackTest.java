/*
 * Robolectric tests of how the handler shows a player that already exists and tells the game to
 * load. loadGame adds the player to the container at once, but the load-game message waits until
 * the game reports its SudMGSDK object ready. Because the bridge state is static, setUp resets it
 * and puts a fresh player into the holder.
 */
package com.renlefen.unity.bridge;

import static com.renlefen.unity.bridge.TestSession.idle;
import static com.renlefen.unity.bridge.TestSession.lastMessage;
import static org.junit.Assert.*;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.unity3d.player.UnityPlayer;

import game.sdk.runtime.engine.unity.player.bridge.view.UnityPlayerLayout;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import tech.renlefen.mgp.core.GameInfo;
import tech.renlefen.mgp.engine.hub.real.unity.activity.SudUnityPlayerActivity;
import tech.renlefen.mgp.engine.hub.real.unity.running.UnityGameCustomCommandHandler;
import util.reflect.access.ReflectHelper;

@RunWith(RobolectricTestRunner.class)
public class CommandViewCallbackTest {
    /**
     * State string of the game's ready command; sending it twice must still yield a single load
     * message.
     */
    private static final String READY = "m2as-sud-mg-sdk-game-object-ready";

    private final UnityGameCustomCommandHandler handler = new UnityGameCustomCommandHandler();
    private Activity app;
    private FrameLayout container;
    private UnityPlayerLayout player;

    @Before
    public void setUp() {
        TestSession.reset();
        app = Robolectric.buildActivity(Activity.class).setup().get();
        container = new FrameLayout(app);
        player = new UnityPlayerLayout(app, UnityPlayerHolder.INSTANCE);
        UnityPlayerHolder.INSTANCE.unityPlayer = player;
    }

    /**
     * Loads the game with the player already made, so that onViewReady runs at once.
     */
    private void load() {
        GameInfo gameInfo = new GameInfo();
        gameInfo.unityFrameworkType = 2;
        handler.loadGame(app, container, 42, gameInfo, "/games/42", "/missing/engine", (cmd, param, state, dataJson, callback) -> {
        });
    }

    private void replyToLoadGame() throws Exception {
        // Answers the last OnAppCustomCommandEvent under its own ctx_id, the id by which the
        // handler matches the reply to the load request; idle then runs what was posted to the
        // main looper.
        handler.onAppCustomCommandEventCallback(lastMessage("OnAppCustomCommandEvent").getLong("ctx_id"), "a2ms-notify-load-game", "{}");
        idle();
    }

    @Test
    public void viewReadyAddsThePlayerThenLoadsTheGameOnceWhenItsObjectIsReady() throws Exception {
        load();
        assertSame(player, container.getChildAt(0));
        // Outside full-screen mode the player is expected one pixel wide and visible.
        assertEquals(1, player.getLayoutParams().width);
        assertEquals(View.VISIBLE, player.getVisibility());
        assertTrue(player.resumed);
        assertTrue(player.windowFocused);
        ViewTreeObserver observer = container.getViewTreeObserver();
        // Fires a window focus loss through the container's observer by reflection; the player's
        // flag turning false shows the handler listens on that observer.
        ReflectHelper.Lookup.findMethod(observer, "dispatchOnWindowFocusChange", boolean.class).invoke(observer, false);
        assertFalse(player.windowFocused);
        assertTrue(UnityPlayer.messages.isEmpty());

        // Two ready commands, with ctx ids 1 and 2, must produce only one load message.
        handler.onGameCustomCommand(1, "", "", READY, "");
        handler.onGameCustomCommand(2, "", "", READY, "");
        idle();
        assertEquals(1, UnityPlayer.messages.size());
        JSONObject load = lastMessage("OnAppCustomCommandEvent");
        assertEquals("a2ms-notify-load-game", load.getString("state"));
        JSONObject params = new JSONObject(load.getString("data_json"));
        assertEquals(42, params.getLong("mgId"));
        assertEquals(2, params.getInt("unityFrameworkType"));
        assertEquals("/games/42", params.getString("gamePath"));
        // Sending the load message is not enough; loaded waits for the game's reply.
        assertFalse(handler.loaded);

        replyToLoadGame();
        assertTrue(handler.loaded);
    }

    @Test
    public void fullScreenPlayerOfAReadyGameFillsTheContainerHiddenUntilLoaded() throws Exception {
        // Both static flags are set before load, so the load message goes out inside loadGame and
        // no ready listener is left waiting.
        UnityGameCustomCommandHandler.fullScreen = true;
        UnityGameCustomCommandHandler.setGameObjectReady(true);
        load();
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, player.getLayoutParams().width);
        // Full-screen fills the container but keeps the player gone until the success reply.
        assertEquals(View.GONE, player.getVisibility());
        assertNull(UnityPlayerHolder.INSTANCE.gameState.readyListener);
        assertEquals(1, UnityPlayer.messages.size());

        replyToLoadGame();
        assertEquals(View.VISIBLE, player.getVisibility());
    }

    @Test
    public void loadedHandlerIgnoresALaterViewReady() throws Exception {
        UnityGameCustomCommandHandler.setGameObjectReady(true);
        load();
        replyToLoadGame();
        // A later attach must neither re-add the player nor send a second load message.
        UnityPlayerHolder.INSTANCE.attachView(SudUnityPlayerActivity.hostBridge);
        assertEquals(0, container.getChildCount());
        assertEquals(1, UnityPlayer.messages.size());
    }
}
