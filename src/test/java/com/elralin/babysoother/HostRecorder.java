package com.elralin.babysoother;

import android.media.MediaRecorder;

import java.io.FileOutputStream;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

/**
 * The host's recorder, which Robolectric does not give: while recording, the microphone's level
 * (HostTest.micLevel) is its peak amplitude, and on stop it writes its output file as AMR-NB, a
 * 6-byte header and one 32-byte frame for each 20 ms recorded. Stopped before its first frame, it
 * throws and writes nothing, as a device's recorder does.
 */
@Implements(MediaRecorder.class)
public class HostRecorder extends ShadowMediaRecorder {
    static final byte[] AMR_HEADER = "#!AMR\n".getBytes();
    private String output;
    private long started;

    /** The length in ms of a file this recorder wrote. */
    static int lengthOf(long fileSize) {
        return (int) ((fileSize - AMR_HEADER.length) / 32 * 20);
    }

    @Override
    @Implementation
    protected void setOutputFile(String path) {
        super.setOutputFile(path);
        output = path;
    }

    @Override
    @Implementation
    protected void start() {
        super.start();
        started = System.currentTimeMillis();
    }

    @Implementation
    protected int getMaxAmplitude() {
        return HostTest.micLevel;
    }

    @Override
    @Implementation
    protected void stop() {
        if (System.currentTimeMillis() - started < 20) throw new RuntimeException("stop failed");
        super.stop();
        try (FileOutputStream file = new FileOutputStream(output)) {
            file.write(AMR_HEADER);
            file.write(new byte[(int) ((System.currentTimeMillis() - started) / 20 * 32)]);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
