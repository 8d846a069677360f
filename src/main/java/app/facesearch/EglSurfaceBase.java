/*
 * Owns one EGL surface tied to an EglCore's display and config. createPbufferSurface makes a 1×1
 * off-screen surface and refuses a second creation until releaseSurface has reset the field to
 * EGL_NO_SURFACE.
 */
package app.facesearch;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;

public abstract class EglSurfaceBase {
    public EGLSurface eglSurface = EGL14.EGL_NO_SURFACE;
    public final EglCore eglCore;

    public EglSurfaceBase(EglCore core) {
        this.eglCore = core;
    }

    public final void releaseSurface() {
        EGL14.eglDestroySurface(eglCore.display, eglSurface);
        this.eglSurface = EGL14.EGL_NO_SURFACE;
    }

    public final void createPbufferSurface() {
        if (this.eglSurface != EGL14.EGL_NO_SURFACE) {
            throw new IllegalStateException("surface already created");
        }
        EglCore core = this.eglCore;
        EGLConfig config = core.config;
        int[] attribList = {EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE};
        EGLDisplay display = core.display;
        EGLSurface surface = EGL14.eglCreatePbufferSurface(display, config, attribList, 0);
        // The error is read straight after the call so that it reflects this call; any code other
        // than success throws with its hex form, e.g. 12291 is printed as 0x3003.
        int eglError = EGL14.eglGetError();
        if (eglError != EGL14.EGL_SUCCESS) {
            throw new RuntimeException("eglCreatePbufferSurface: EGL error: 0x" + Integer.toHexString(eglError));
        } else if (surface != null) {
            this.eglSurface = surface;
        } else {
            throw new RuntimeException("surface was null");
        }
    }
}
