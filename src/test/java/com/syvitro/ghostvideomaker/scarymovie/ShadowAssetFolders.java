/*
 * Replaces AssetManager's native listing from SDK 34 on. It takes Robolectric's recursive list and
 * keeps each entry's first path segment, dropping repeats. For example, "ghost1/01.png",
 * "ghost1/02.png" and "ghost2/01.png" become "ghost1" and "ghost2".
 */
package com.syvitro.ghostvideomaker.scarymovie;

import android.content.res.AssetManager;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowArscAssetManager10;
import org.robolectric.shadows.ShadowArscAssetManager14;

/**
 * Part of the host: Robolectric lists every file below an asset folder ("ghost1/01.png"), where
 * Android lists only the folder's own entries ("ghost1"). This gives Android's listing.
 */
@Implements(value = AssetManager.class, minSdk = 34)
public class ShadowAssetFolders extends ShadowArscAssetManager14 {

    @Implementation
    protected static String[] nativeList(long ptr, String path) throws IOException {
        // A LinkedHashSet keeps first-seen order and drops the repeats that several files in one
        // folder produce.
        Set<String> entries = new LinkedHashSet<>();
        for (String name : ShadowArscAssetManager10.nativeList(ptr, path))
            entries.add(name.split("/")[0]);
        return entries.toArray(new String[0]);
    }
}
