/*
 * Tests of the shared holder. A command result reaches the game once per registered ctx_id, and
 * only when the object is ready and a session exists. The player moves between containers, takes
 * window focus and detaches. Unity's unload and quit callbacks are logged under the holder's TAG.
 */
package com.renlefen.unity.bridge;

import static com.renlefen.unity.bridge.TestSession.lastMessage;
import static org.junit.Assert.*;

import android.widget.FrameLayout;

import com.renlefen.unity.bridge.state.GameSessionState;
import com.unity3d.player.UnityPlayer;

import game.sdk.runtime.engine.unity.player.bridge.view.UnityPlayerLayout;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

import tech.renlefen.mgp.engine.hub.real.unity.running.UnityGameCustomCommandHandler;

@RunWith(RobolectricTestRunner.class)
public class UnityPlayerHolderTest {
    private final UnityPlayerHolder holder = UnityPlayerHolder.INSTANCE;
    /**
     * The very state object the bridge uses, so tests set its fields directly.
     */
    private final GameSessionState state = holder.gameState;

    @Before
    public void setUp() {
        TestSession.reset();
    }

    /**
     * Fills in the game id and a do-nothing state handler, which the result path needs before it
     * sends.
     */
    private void setUpSession() {
        state.gameId = 42;
        state.stateHandler = (cmd, param, gameState, dataJson, callback) -> {
        };
    }

    @Test
    public void commandResultIsSentOnceForItsId() throws Exception {
        setUpSession();
        UnityGameCustomCommandHandler.setGameObjectReady(true);
        // Registers id 9 as awaiting a result; unregistered ids are never sent.
        state.callbackResults.put(9L, Boolean.TRUE);

        UnityPlayerHolder.sendCustomCommandResult(9, true, "mg-state", "{\"a\":1}");
        // The second result for id 9 is dropped: only one message arrives, carrying the first
        // data, {"a":1}.
        UnityPlayerHolder.sendCustomCommandResult(9, true, "mg-state", "{\"a\":2}");

        assertEquals(1, UnityPlayer.messages.size());
        JSONObject sent = lastMessage("OnGameCustomCommandCallback");
        assertEquals(9, sent.getLong("ctx_id"));
        assertTrue(sent.getBoolean("is_success"));
        assertEquals("mg-state", sent.getString("state"));
        assertEquals("{\"a\":1}", sent.getString("data_json"));
    }

    @Test
    public void resultWaitsForTheReadyObjectAndTheSessionAndNeedsAKnownId() {
        state.callbackResults.put(9L, Boolean.TRUE);
        // Three sends that must all be dropped: first the object is not ready, then no session
        // exists, then id 10 was never registered.
        UnityPlayerHolder.sendCustomCommandResult(9, true, "mg-state", "{}");
        UnityGameCustomCommandHandler.setGameObjectReady(true);
        UnityPlayerHolder.sendCustomCommandResult(9, true, "mg-state", "{}");
        setUpSession();
        UnityPlayerHolder.sendCustomCommandResult(10, true, "mg-state", "{}");
        assertTrue(UnityPlayer.messages.isEmpty());

        // With all three conditions met, id 9, kept through the dropped attempts, now sends.
        UnityPlayerHolder.sendCustomCommandResult(9, true, "mg-state", "{}");
        assertEquals(1, UnityPlayer.messages.size());
    }

    @Test
    public void playerMovesBetweenContainersGetsFocusAndItsLifecycleIsLogged() {
        UnityPlayerLayout player = new UnityPlayerLayout(RuntimeEnvironment.getApplication(), holder);
        holder.unityPlayer = player;
        FrameLayout first = new FrameLayout(RuntimeEnvironment.getApplication());
        FrameLayout second = new FrameLayout(RuntimeEnvironment.getApplication());
        first.addView(player);

        // onViewReady adds the player to second, which ViewGroup.addView refuses while the view
        // still has a parent, so attachView must first take it out of first.
        holder.attachView(new UnityPlayerHolder.ViewListener() {
            @Override
            public void onViewReady(UnityPlayerLayout unityPlayer) {
                second.addView(unityPlayer);
            }

            @Override
            public String getEngineDir() {
                return "/engine";
            }
        });
        assertEquals(0, first.getChildCount());
        assertSame(player, second.getChildAt(0));
        holder.onWindowFocusChanged(true);
        assertTrue(player.windowFocused);
        // detachView must remove the player from its container.
        holder.detachView();
        assertNull(player.getParent());

        holder.onUnityPlayerUnloaded();
        holder.onUnityPlayerQuitted();
        // Entries come in call order: unloaded, then quitted.
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(UnityPlayerHolder.TAG);
        assertEquals("onUnityPlayerUnloaded", logs.get(0).msg);
        assertEquals("onUnityPlayerQuitted", logs.get(1).msg);
    }
}
