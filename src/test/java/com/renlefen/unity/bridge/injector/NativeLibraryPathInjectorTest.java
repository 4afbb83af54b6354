/*
 * Tests that the injector puts an engine folder first in a class loader's native library path. One
 * test uses a real PathClassLoader. Others fake older pathList shapes with small classes found by
 * field name. A loader with no pathList must throw.
 */
package com.renlefen.unity.bridge.injector;

import static org.junit.Assert.*;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import dalvik.system.PathClassLoader;
import util.reflect.access.ReflectHelper;

@RunWith(RobolectricTestRunner.class)
public class NativeLibraryPathInjectorTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private static final File ENGINE = new File("/engine");
    private static final File APP_LIB = new File("/app/lib");

    /**
     * pathList as API 14 to 22 has it.
     */
    static class ArrayPathList {
        /**
         * Engine starts last, so the test sees it moved to the front rather than added twice.
         */
        File[] nativeLibraryDirectories = {APP_LIB, ENGINE};
    }

    /**
     * pathList as API 23 to 25 has it.
     */
    static class ListPathList {
        List<File> nativeLibraryDirectories = new ArrayList<>(Arrays.asList(APP_LIB, ENGINE));
        List<File> systemNativeLibraryDirectories = new ArrayList<>(Arrays.asList(new File("/system/lib")));
        /**
         * Starts null; refreshNativeLibraryElements must fill it.
         */
        Object[] nativeLibraryPathElements;

        /**
         * Returns the files unchanged, so the expected elements are the library list followed by
         * the system list.
         */
        static Object[] makePathElements(List<File> files, File optimizedDirectory, List<IOException> suppressedExceptions) {
            return files.toArray();
        }
    }

    /**
     * Gives the injector a pathList field to find by name on a plain ClassLoader.
     */
    static class PathListLoader extends ClassLoader {
        final Object pathList;

        PathListLoader(Object pathList) {
            this.pathList = pathList;
        }
    }

    private static Object field(Object owner, String name) throws Exception {
        return ReflectHelper.Lookup.findField(owner, name).get(owner);
    }

    @Test
    public void legacyPutsTheFolderFirstOnceAndRebuildsTheElements() throws Exception {
        // makePathElements keeps only folders that exist
        File appLib = temp.newFolder("lib");
        File engine = temp.newFolder("engine");
        // Both folders go on the library path, engine second, separated by a colon.
        PathClassLoader loader = new PathClassLoader("", appLib + ":" + engine, getClass().getClassLoader());
        Object pathList = field(loader, "pathList");
        // Count before the change; moving engine to the front must not add an element.
        int elementCount = ((Object[]) field(pathList, "nativeLibraryPathElements")).length;

        NativeLibraryPathInjector.addNativeLibraryDirLegacy(loader, engine);

        // Engine first, appLib after it, and no duplicate.
        assertEquals(Arrays.asList(engine, appLib), field(pathList, "nativeLibraryDirectories"));
        Object[] elements = (Object[]) field(pathList, "nativeLibraryPathElements");
        assertEquals(elementCount, elements.length);
        assertEquals("directory \"" + engine + "\"", elements[0].toString());
    }

    @Test
    public void olderPathListShapesPutTheFolderFirst() throws Exception {
        ArrayPathList api22 = new ArrayPathList();
        NativeLibraryPathInjector.addNativeLibraryDir(new PathListLoader(api22), ENGINE);
        assertArrayEquals(new File[]{ENGINE, APP_LIB}, api22.nativeLibraryDirectories);

        ListPathList api25 = new ListPathList();
        NativeLibraryPathInjector.refreshNativeLibraryElements(new PathListLoader(api25), ENGINE);
        assertArrayEquals(new Object[]{ENGINE, APP_LIB, new File("/system/lib")}, api25.nativeLibraryPathElements);
    }

    @Test(expected = NoSuchFieldException.class)
    public void loaderWithoutPathListThrows() throws Exception {
        // An anonymous ClassLoader has no pathList anywhere in its class chain.
        NativeLibraryPathInjector.addNativeLibraryDirLegacy(new ClassLoader() {
        }, ENGINE);
    }
}
