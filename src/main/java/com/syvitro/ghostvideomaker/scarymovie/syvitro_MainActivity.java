/*
 * Picks a video and hands its file path to the editor. onCreate loads the shared font into
 * syvitro_Utils.face and then opens the system picker for any video type. onActivityResult turns
 * the picker's answer into a path and starts syvitro_EditVideoActivity with it under the
 * "videopath" extra. The launcher finishes after every result, so a cancelled pick ends here
 * without opening the editor.
 */
package com.syvitro.ghostvideomaker.scarymovie;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

// The launcher: asks for a video and opens the editor on its file path.
public class syvitro_MainActivity extends Activity {

    private static final int PICK_VIDEO = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loaded before the picker opens, so the editor, which starts only after a pick, always
        // finds the font set.
        syvitro_Utils.face = Typeface.createFromAsset(getAssets(), "fonts/ghost.ttf");

        Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
        pick.setType("video/*");
        startActivityForResult(pick, PICK_VIDEO);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PICK_VIDEO && resultCode == RESULT_OK && data != null) {
            Uri uri = data.getData();
            // A file: URI is used as it is; for example, Uri.fromFile on /sdcard/Movies/clip.mp4
            // gives /sdcard/Movies/clip.mp4.
            String path = uri.getPath();
            // For a content: URI, the provider's DATA column replaces the URI path; with a null
            // cursor or no row, the URI path is kept.
            if ("content".equals(uri.getScheme())) {
                Cursor cursor = getContentResolver().query(uri,
                        new String[]{MediaStore.Video.Media.DATA}, null, null, null);
                if (cursor != null) {
                    if (cursor.moveToFirst())
                        path = cursor.getString(0);
                    cursor.close();
                }
            }
            Intent edit = new Intent(this, syvitro_EditVideoActivity.class);
            edit.putExtra("videopath", path);
            startActivity(edit);
        }
        // Runs for cancelled and foreign results too, so the launcher never stays on screen.
        finish();
    }
}
