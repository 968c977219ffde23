/*
 * Exercises FixClassLoader.doFixClassLoader against real loaders under Robolectric, using empty
 * temporary files as dex paths and reading each loader's toString to see where paths ended up. The
 * tests cover ordering of several paths, a list holding no names, and a loader that has no
 * pathList.
 */
package com.ali.preverify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import dalvik.system.PathClassLoader;
import java.net.URL;
import java.net.URLClassLoader;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FixClassLoaderTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Creates an empty file in the per-test temporary folder and returns its path; the tests only
     * need the path to exist.
     */
    private String dex(String name) throws Exception {
        return tmp.newFile(name).getPath();
    }

    /**
     * Returns the offset of the path's entry in the loader's description, or -1 when absent, so
     * comparing two results shows which entry is listed first.
     */
    private static int at(ClassLoader loader, String path) {
        return loader.toString().indexOf("dex file \"" + path + "\"");
    }

    @Test
    public void putsEachDexAheadOfTheLoadersOwnLastListedFirst() throws Exception {
        String base = dex("base.dex");
        String first = dex("first.dex");
        String second = dex("second.dex");
        PathClassLoader loader = new PathClassLoader(base, getClass().getClassLoader());

        FixClassLoader.doFixClassLoader(first + "," + second, tmp.getRoot().getPath(), loader);

        assertTrue(loader.toString(), at(loader, second) >= 0);
        // With "first,second" the expected order is second, first, base: each added path lands
        // ahead of those already present.
        assertTrue(loader.toString(), at(loader, second) < at(loader, first));
        assertTrue(loader.toString(), at(loader, first) < at(loader, base));
    }

    @Test
    public void aListOfOnlyCommasLeavesTheLoaderAsItWas() throws Exception {
        PathClassLoader loader = new PathClassLoader(dex("base.dex"), getClass().getClassLoader());
        String before = loader.toString();

        // The list holds only separators and no names, so the description must match the earlier
        // one character for character.
        FixClassLoader.doFixClassLoader(",,", tmp.getRoot().getPath(), loader);

        assertEquals(before, loader.toString());
    }

    @Test
    public void aLoaderWithoutPathListFailsNamingItsClass() throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[0]);

        RuntimeException e = assertThrows(RuntimeException.class,
                () -> FixClassLoader.doFixClassLoader(dex("first.dex"), tmp.getRoot().getPath(), loader));

        // The message is read from the cause, not from the thrown exception, so the lookup failure
        // is expected to arrive wrapped in a RuntimeException.
        assertTrue(e.toString(), e.getCause().getMessage().contains("not found in " + URLClassLoader.class));
    }
}
