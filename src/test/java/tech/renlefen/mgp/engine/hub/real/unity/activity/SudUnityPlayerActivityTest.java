/*
 * Robolectric tests of the player activity's onCreate after loadGame has registered a host. It
 * puts the engine folder first in its loader's native path and builds a layout with the holder as
 * lifecycle listener. It hands that layout to the container and moves its task to the back.
 * Without a host no layout is made. A failed path change is logged and leaves none. A later create
 * reuses the existing layout.
 */
package tech.renlefen.mgp.engine.hub.real.unity.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.renlefen.unity.bridge.TestSession;
import com.renlefen.unity.bridge.UnityPlayerHolder;

import game.sdk.runtime.engine.unity.player.bridge.view.UnityPlayerLayout;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.List;

import dalvik.system.PathClassLoader;
import tech.renlefen.mgp.core.GameInfo;
import tech.renlefen.mgp.engine.hub.real.unity.running.UnityGameCustomCommandHandler;
import util.reflect.access.ReflectHelper;

@RunWith(RobolectricTestRunner.class)
public class SudUnityPlayerActivityTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private FrameLayout container;

    /**
     * The player activity on a real PathClassLoader, which Robolectric's own loader is not.
     */
    public static class PathLoaderActivity extends SudUnityPlayerActivity {
        /**
         * Static because Robolectric builds the activity itself, so the loader can only be handed
         * over through the class.
         */
        static PathClassLoader loader;

        @Override
        public ClassLoader getClassLoader() {
            return loader;
        }
    }

    @Before
    public void setUp() {
        TestSession.reset();
        container = new FrameLayout(RuntimeEnvironment.getApplication());
    }

    private void load(String engineDir) {
        Activity app = Robolectric.buildActivity(Activity.class).setup().get();
        new UnityGameCustomCommandHandler().loadGame(app, container, 42, new GameInfo(), "/games/42", engineDir, (cmd, param, state, dataJson, callback) -> {
        });
    }

    @Test
    public void onCreatePutsTheEngineFirstAndHandsATranslucentPlayerToTheHost() throws Exception {
        File engine = temp.newFolder("engine");
        // A real PathClassLoader with only /app/lib on its path, whose pathList the test reads
        // after onCreate.
        PathLoaderActivity.loader = new PathClassLoader("", "/app/lib", getClass().getClassLoader());
        // Read beforehand to check that the activity leaves the app's own nativeLibraryDir as it
        // was.
        String appLibraryDir = RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir;
        load(engine.getPath());

        PathLoaderActivity activity = Robolectric.buildActivity(PathLoaderActivity.class).create().get();

        Object pathList = ReflectHelper.Lookup.findField(PathLoaderActivity.loader, "pathList").get(PathLoaderActivity.loader);
        assertEquals(engine, ((List<?>) ReflectHelper.Lookup.findField(pathList, "nativeLibraryDirectories").get(pathList)).get(0));
        UnityPlayerLayout layout = SudUnityPlayerActivity.gameLayout;
        assertSame(UnityPlayerHolder.INSTANCE, layout.lifecycleEvents);
        // The layout gets the engine folder as its library folder, while the application info
        // keeps its own.
        assertEquals(engine.getPath(), layout.libraryDir);
        assertEquals(appLibraryDir, activity.getApplicationInfo().nativeLibraryDir);
        assertSame(layout, UnityPlayerHolder.INSTANCE.unityPlayer);
        SurfaceView surface = (SurfaceView) layout.getChildAt(0);
        assertEquals(PixelFormat.TRANSLUCENT, shadowOf(surface).getFakeSurfaceHolder().getRequestedFormat());
        assertSame(layout, container.getChildAt(0));
        // After handing the player over, the activity moves its own task to the back.
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }

    @Test
    public void withoutAHostBridgeNoLayoutIsMade() {
        Robolectric.buildActivity(SudUnityPlayerActivity.class).create();
        assertNull(SudUnityPlayerActivity.gameLayout);
    }

    @Test
    public void failedLoadIsLoggedAndRetriedAndALaterCreateReusesTheLayout() throws Exception {
        // An existing folder with Robolectric's own loader, which has no pathList: the change
        // fails, an error naming pathList is logged, and no layout is made.
        load(temp.newFolder("engine").getPath());
        Robolectric.buildActivity(SudUnityPlayerActivity.class).create();
        assertNull(SudUnityPlayerActivity.gameLayout);
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(SudUnityPlayerActivity.TAG);
        assertTrue(logs.get(logs.size() - 1).msg.contains("pathList"));

        // With a folder that does not exist, create succeeds on the same loader, so the path
        // change is expected to be skipped.
        load(new File(temp.getRoot(), "missing").getPath());
        Robolectric.buildActivity(SudUnityPlayerActivity.class).create();
        UnityPlayerLayout layout = SudUnityPlayerActivity.gameLayout;
        assertNotNull(layout);

        // After detaching, a new create must reuse the same layout and put it back in the
        // container.
        UnityPlayerHolder.INSTANCE.detachView();
        Robolectric.buildActivity(SudUnityPlayerActivity.class).create();
        assertSame(layout, SudUnityPlayerActivity.gameLayout);
        assertSame(layout, container.getChildAt(0));
    }
}
