/*
 * Replaces AudioTrack's output with a model that counts frames written and frames played. While
 * playing, the played count grows with elapsed uptime times the sample rate, never past what was
 * written. Writes take only as many whole frames as the free buffer room allows.
 */
package mv.salafi.app;

import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.SystemClock;

import java.nio.ByteBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * The host's audio output in tests: the track plays what was written to it at the pace of the
 * clock, as a device's speaker does, and takes no more than its buffer holds.
 */
@Implements(AudioTrack.class)
public class RealTimeAudioTrack extends ShadowAudioTrack {
    @RealObject private AudioTrack track;
    private long written;
    private long played;
    /**
     * Uptime in ms when played was last brought up to date; -1 while paused or stopped, which
     * freezes played.
     */
    private long since = -1;

    /** Counts the frames played up to now, and from now on while playing. */
    private long played() {
        long now = SystemClock.uptimeMillis();
        if (since >= 0) {
            // For example, 20 ms at 48 000 Hz adds 960 frames.
            played = Math.min(written, played + (now - since) * track.getSampleRate() / 1000);
            since = now;
        }
        return played;
    }

    @Override
    @Implementation
    protected int getPlaybackHeadPosition() {
        return (int) played();
    }

    @Override
    @Implementation
    protected void play() {
        super.play();
        played();
        // Only a paused track takes a new start time, so a second play call keeps the running one.
        if (since < 0) since = SystemClock.uptimeMillis();
    }

    @Implementation
    protected void native_pause() {
        played();
        since = -1;
    }

    @Implementation
    protected void native_stop() {
        native_pause();
    }

    @Override
    @Implementation
    protected void flush() {
        super.flush();
        written = 0;
        played = 0;
    }

    @Override
    @Implementation
    protected int native_write_byte(byte[] data, int offset, int size, int format, boolean blocking) {
        return accept(size);
    }

    @Override
    @Implementation
    protected int native_write_native_bytes(ByteBuffer data, int position, int size, int format,
            boolean blocking) {
        return accept(size);
    }

    @Override
    @Implementation
    protected int native_write_native_bytes(Object data, int position, int size, int format,
            boolean blocking) {
        return accept(size);
    }

    private int accept(int bytes) {
        int sample = track.getAudioFormat() == AudioFormat.ENCODING_PCM_FLOAT ? 4
                : track.getAudioFormat() == AudioFormat.ENCODING_PCM_8BIT ? 1 : 2;
        int frame = track.getChannelCount() * sample;
        long room = track.getBufferSizeInFrames() - (written - played());
        // Only whole frames are taken, capped by the free room; stereo 16-bit has 4-byte frames,
        // so 4 098 bytes offered with ample room accept 1 024 frames, or 4 096 bytes, and a full
        // buffer accepts 0.
        long frames = Math.max(0, Math.min(bytes / frame, room));
        written += frames;
        return (int) frames * frame;
    }
}
