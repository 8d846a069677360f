/*
 * Stand-in for the device camera (a device is not rebuilt here): it hands out, in order, the
 * frames of image files named by the run, so a person's own pictures go through the real
 * pipeline.
 *
 * Usage, in an activity:
 *     CameraFrames camera = new CameraFrames(getIntent());
 *     for (Bitmap frame = camera.next(); frame != null; frame = camera.next()) { ... }
 * The files are listed, separated by commas, in the Intent extra CameraFrames.EXTRA_FRAMES, or
 * else in the system property CameraFrames.PROPERTY (e.g. -Dfaceai.camera.frames=a.jpg,b.png).
 * next() decodes the next file and answers null after the last one (or when none is named); a
 * file that does not decode is skipped.
 */
package com.faceAI.demo.camera;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public final class CameraFrames {
    public static final String EXTRA_FRAMES = "camera_frames";
    public static final String PROPERTY = "faceai.camera.frames";

    private final String[] paths;
    private int index;

    public CameraFrames(Intent intent) {
        String list = intent == null ? null : intent.getStringExtra(EXTRA_FRAMES);
        if (list == null) list = System.getProperty(PROPERTY, "");
        paths = list.trim().isEmpty() ? new String[0] : list.split(",");
    }

    /** The next frame, or null once every named file has been handed out. */
    public synchronized Bitmap next() {
        while (index < paths.length) {
            Bitmap frame = BitmapFactory.decodeFile(paths[index++].trim());
            if (frame != null) return frame;
        }
        return null;
    }
}
