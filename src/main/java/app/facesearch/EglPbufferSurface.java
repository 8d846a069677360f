/*
 * Creates a 1×1 EGL pbuffer surface on the given EglCore at construction.
 */
package app.facesearch;

public final class EglPbufferSurface extends EglSurfaceBase {
    public EglPbufferSurface(EglCore eglCore) {
        super(eglCore);
        createPbufferSurface();
    }
}
