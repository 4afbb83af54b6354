/*
 * Robolectric tests of the handler's two flows with the game. A game command reaches the app's
 * MGStateHandler after init, and the app's answer returns under that command's ctx_id. An app
 * state notification reaches the game, and its reply reaches the listener once. loadGame starts
 * the player activity the first time and reattaches the existing player afterward. Each test first
 * resets the shared static session.
 */
package tech.renlefen.mgp.engine.hub.real.unity.running;

import static com.renlefen.unity.bridge.TestSession.idle;
import static com.renlefen.unity.bridge.TestSession.lastMessage;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;

import com.renlefen.unity.bridge.TestSession;
import com.renlefen.unity.bridge.UnityPlayerHolder;
import com.renlefen.unity.bridge.state.GameSessionState;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import platform.engine.unity.runtime.bridge.fsm.MGStateHandler;
import tech.renlefen.mgp.core.GameInfo;
import tech.renlefen.mgp.core.ISudListenerNotifyStateChange;
import tech.renlefen.mgp.engine.hub.real.unity.activity.SudUnityPlayerActivity;

@RunWith(RobolectricTestRunner.class)
public class UnityGameCustomCommandHandlerTest {
    private static final String READY = "m2as-sud-mg-sdk-game-object-ready";

    private final UnityGameCustomCommandHandler handler = new UnityGameCustomCommandHandler();
    /**
     * Records each command the app handler gets, as cmd and state or as all four strings.
     */
    private final List<String> handled = new ArrayList<>();
    private final List<String> replies = new ArrayList<>();
    /**
     * Never answers through its callback.
     */
    private final MGStateHandler silentApp = (cmd, param, state, dataJson, callback) -> handled.add(cmd + " " + state);
    private final ISudListenerNotifyStateChange listener = new ISudListenerNotifyStateChange() {
        @Override
        public void onSuccess(String dataJson) {
            replies.add(dataJson);
        }

        @Override
        public void onFailure(int code, String message) {
        }
    };
    private Activity app;
    private FrameLayout container;

    @Before
    public void setUp() {
        TestSession.reset();
        app = Robolectric.buildActivity(Activity.class).setup().get();
        container = new FrameLayout(app);
    }

    /**
     * Every load uses game 42 and an engine folder that does not exist.
     */
    private void load(FrameLayout into, MGStateHandler stateHandler) {
        handler.loadGame(app, into, 42, new GameInfo(), "/games/42", "/missing/engine", stateHandler);
    }

    @Test
    public void loadGameStartsThePlayerActivityThenAttachesTheExistingPlayer() {
        load(container, silentApp);
        // With no player in the holder, the first load starts an intent to SudUnityPlayerActivity.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(SudUnityPlayerActivity.class.getName(), started.getComponent().getClassName());
        // Building that activity from the intent makes the player and puts it in the container.
        Robolectric.buildActivity(SudUnityPlayerActivity.class, started).create();
        View player = UnityPlayerHolder.INSTANCE.unityPlayer;
        assertSame(player, container.getChildAt(0));

        FrameLayout next = new FrameLayout(app);
        // A second handler loading game 43 starts no activity and moves the existing player from
        // the first container to the new one.
        new UnityGameCustomCommandHandler().loadGame(app, next, 43, new GameInfo(), "/games/43", "/missing/engine", silentApp);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertSame(player, next.getChildAt(0));
        assertEquals(0, container.getChildCount());
    }

    @Test
    public void gameCommandReachesTheAppAndOnlyItsOwnResultGoesBack() throws Exception {
        load(container, (cmd, param, state, dataJson, callback) -> {
            handled.add(cmd + " " + param + " " + state + " " + dataJson);
            callback.success("{\"coins\":5}");
        });
        // The object must be reported ready first, or no result reaches the game.
        handler.onGameCustomCommand(1, "", "", READY, "");
        handler.onGameCustomCommand(7, "get", "p", "mg-state", "{}");
        idle();

        assertEquals(Collections.singletonList("get p mg-state {}"), handled);
        // The ready command gets no result of its own; the one message is command 7's answer.
        assertEquals(1, UnityPlayer.messages.size());
        JSONObject result = lastMessage("OnGameCustomCommandCallback");
        assertEquals(7, result.getLong("ctx_id"));
        assertEquals("mg-state", result.getString("state"));
        assertEquals("{\"coins\":5}", result.getString("data_json"));
    }

    @Test
    public void gameCommandIsDroppedBeforeInitThenAnsweredWithEmptyJson() throws Exception {
        // Before loadGame there is no session: the app handler is not called, nothing reaches the
        // game, and the session tag's second log line asks for init.
        handler.onGameCustomCommand(1, "", "", READY, "");
        handler.onGameCustomCommand(7, "get", "", "mg-state", "{}");
        idle();
        assertTrue(handled.isEmpty());
        assertTrue(UnityPlayer.messages.isEmpty());
        assertEquals("please call init", ShadowLog.getLogsForTag(GameSessionState.TAG).get(1).msg);

        load(container, silentApp);
        // After init, a command whose app handler never answers is still answered, with empty JSON
        // data.
        handler.onGameCustomCommand(8, "get", "", "mg-state", "{}");
        idle();
        assertEquals(Collections.singletonList("get mg-state"), handled);
        assertEquals("{}", lastMessage("OnGameCustomCommandCallback").getString("data_json"));
    }

    @Test
    public void appStateReachesTheGameAndItsReplyReachesTheListenerOnce() throws Exception {
        load(container, silentApp);
        // The state goes to the game as an OnAppCustomCommandEvent under its own ctx_id.
        handler.notifyStateChange("app-state", "{\"a\":1}", listener);
        JSONObject sent = lastMessage("OnAppCustomCommandEvent");
        assertEquals("app-state", sent.getString("state"));
        assertEquals("{\"a\":1}", sent.getString("data_json"));

        // Two replies under the same ctx_id; only the first reaches the listener.
        handler.onAppCustomCommandEventCallback(sent.getLong("ctx_id"), "app-state", "{\"ok\":1}");
        handler.onAppCustomCommandEventCallback(sent.getLong("ctx_id"), "app-state", "{\"ok\":2}");
        idle();
        assertEquals(Collections.singletonList("{\"ok\":1}"), replies);
    }

    @Test
    public void replyReachesNobodyBeforeInit() throws Exception {
        // Without loadGame the event is still sent, but its reply finds no listener.
        handler.notifyStateChange("app-state", "{}", listener);
        handler.onAppCustomCommandEventCallback(lastMessage("OnAppCustomCommandEvent").getLong("ctx_id"), "app-state", "{\"ok\":1}");
        idle();
        assertTrue(replies.isEmpty());
    }
}
