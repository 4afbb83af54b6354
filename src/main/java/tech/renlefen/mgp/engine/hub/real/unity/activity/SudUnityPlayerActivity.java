/*
 * Creates the Unity player view the game renders into. On creation, while no layout exists, it
 * adds the engine directory from the static hostBridge to the class loader's native library search
 * path, choosing the method by API level. It then builds a UnityPlayerLayout while
 * appInfo.nativeLibraryDir temporarily points at that directory. The layout is kept in gameLayout
 * and in UnityPlayerHolder.INSTANCE and handed to hostBridge.onViewReady. hostBridge must be set
 * before the activity starts, or nothing is loaded or delivered.
 */
package tech.renlefen.mgp.engine.hub.real.unity.activity;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.view.SurfaceView;

import androidx.annotation.Nullable;

import util.reflect.access.ReflectHelper;

import com.renlefen.unity.bridge.UnityPlayerHolder;
import com.renlefen.unity.bridge.injector.NativeLibraryPathInjector;
import game.sdk.runtime.engine.unity.player.bridge.view.UnityPlayerLayout;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Iterator;
import java.util.List;

import tech.renlefen.logger.LogUtils;
import tech.renlefen.mgp.logger.SudLogger;

/**
 * 游戏所需的 SurfaceView 容器 Activity
 */
public class SudUnityPlayerActivity extends Activity {

    public static final String TAG = "SudMGP " + SudUnityPlayerActivity.class.getSimpleName();
    /**
     * Supplies the engine directory and receives the finished layout; when null, onCreate builds
     * nothing and calls nothing back.
     */
    public static UnityPlayerHolder.ViewListener hostBridge;
    /**
     * Static, so it outlives the activity; once set, later onCreate calls skip loading and only
     * pass this layout to hostBridge.
     */
    public static UnityPlayerLayout gameLayout;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loading runs only while no layout exists; a failure is only logged and leaves gameLayout
        // null, so the check below skips the callback.
        if (gameLayout == null) {
            try {
                this.loadDynamicLibrary();
            } catch (Throwable e) {
                e.printStackTrace();
                LogUtils.file("SudUnityPlayerActivity", "发生了错误：" + LogUtils.getErrorInfo(e));
                SudLogger.e(TAG, "发生了错误：" + e.getMessage());
            }
        }

        if (gameLayout != null && hostBridge != null) {
            hostBridge.onViewReady(gameLayout);
        }

        // Moves this activity's task to the back so the activity does not stay in front after
        // handing off the view.
        this.moveTaskToBack(true);
    }

    public final void loadDynamicLibrary() {
        try {
            if (hostBridge == null) {
                return;
            }
            String engineDir = hostBridge.getEngineDir();
            LogUtils.file("SudUnityPlayerActivity", "init dynamic so");
            SudLogger.d(TAG, "init dynamic so");
            ClassLoader cl = this.getClassLoader();
            File libFile = new File(engineDir);
            // A missing directory skips path injection, but the layout is still built below with
            // nativeLibraryDir set to it.
            if (libFile.exists()) {
                int sdkVersion = Build.VERSION.SDK_INT;
                // && binds tighter than ||, so this means API 25 preview builds or anything above
                // 25; e.g. SDK_INT 26 takes this branch, 24 the next, 21 the final else and 13 the
                // field edits.
                if (sdkVersion == 25 && Build.VERSION.PREVIEW_SDK_INT != 0 || sdkVersion > 25) {
                    try {
                        // If the first injector call throws, the other one is tried; a throw from
                        // that fallback reaches the outer catch.
                        NativeLibraryPathInjector.addNativeLibraryDirLegacy(cl, libFile);
                    } catch (Throwable e) {
                        NativeLibraryPathInjector.refreshNativeLibraryElements(cl, libFile);
                    }
                } else if (sdkVersion >= 23) {
                    try {
                        NativeLibraryPathInjector.refreshNativeLibraryElements(cl, libFile);
                    } catch (Throwable e) {
                        NativeLibraryPathInjector.addNativeLibraryDir(cl, libFile);
                    }
                } else if (sdkVersion < 14) {
                    // Put the library directory first in the class loader's native search paths
                    String path = libFile.getPath();
                    Field _fLibPath = ReflectHelper.Lookup.findField(cl, "libPath");
                    String origPath = (String) _fLibPath.get(cl);
                    // Rebuilds the colon-separated path with the engine dir first and drops its
                    // other copies: path /e with /a:/e:/b gives /e:/a:/b.
                    String[] _origPaths = origPath.split(":");
                    StringBuilder newPath = new StringBuilder(path);
                    String[] paths = _origPaths;
                    int count = _origPaths.length;

                    for (int i = 0; i < count; ++i) {
                        String _path = paths[i];
                        if (_path != null && !path.equals(_path)) {
                            newPath.append(':').append(_path);
                        }
                    }

                    _fLibPath.set(cl, newPath.toString());
                    _fLibPath = ReflectHelper.Lookup.findField(cl, "libraryPathElements");
                    List<String> _origPathElements = (List) _fLibPath.get(cl);
                    Iterator<String> iterator = _origPathElements.iterator();

                    // Only the first matching entry is removed, then the dir goes in at index 0 so
                    // the list also searches it first.
                    while (iterator.hasNext()) {
                        String _path = iterator.next();
                        if (path.equals(_path)) {
                            iterator.remove();
                            break;
                        }
                    }

                    _origPathElements.add(0, path);
                    _fLibPath.set(cl, _origPathElements);
                } else {
                    NativeLibraryPathInjector.addNativeLibraryDir(cl, libFile);
                }
            }

            // Point nativeLibraryDir at the dynamic library directory only while the player layout is created
            ApplicationInfo appInfo = this.getApplicationInfo();
            String applicationLib = appInfo.nativeLibraryDir;
            appInfo.nativeLibraryDir = engineDir;
            try {
                gameLayout = new UnityPlayerLayout(this, UnityPlayerHolder.INSTANCE);
            } finally {
                // Runs even when construction throws, so the application info is never left
                // pointing at the engine dir.
                appInfo.nativeLibraryDir = applicationLib;
            }
            // Storing the layout in the holder lets a later loadGame attach this player instead of
            // starting the activity again.
            UnityPlayerHolder.INSTANCE.unityPlayer = gameLayout;
            // The id is resolved by name at runtime; if no matching view is found, the surface
            // settings are skipped.
            int surfaceViewId = this.getResources().getIdentifier("unitySurfaceView", "id", this.getPackageName());
            SurfaceView surfaceView = gameLayout.findViewById(surfaceViewId);
            if (surfaceView != null) {
                // The surface is translucent and stays below other windows.
                surfaceView.getHolder().setFormat(PixelFormat.TRANSLUCENT);
                surfaceView.setZOrderOnTop(false);
            }
        } catch (Throwable t) {
            // Rethrows the original throwable unchanged, checked or not; onCreate catches it.
            throw sneakyThrow(t);
        }
    }

    /**
     * Rethrows any throwable, checked or not, without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the throwable is thrown as is; the RuntimeException return
        // type only lets callers write throw sneakyThrow(t).
        throw (T) thrown;
    }

}
