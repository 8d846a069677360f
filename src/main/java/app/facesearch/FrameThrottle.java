/*
 * No-face and sampling clocks of one face-capture session, guarded by its own monitor: noFaceSince
 * is the elapsed-realtime start of the current run without a face (-1 while a face is seen) and
 * nextSampleTime the earliest time the next face-less frame is taken.
 */
package app.facesearch;

public final class FrameThrottle {
    public long noFaceSince = -1;
    public long nextSampleTime = 0;

    public void reset() {
        noFaceSince = -1;
        nextSampleTime = 0;
    }
}
