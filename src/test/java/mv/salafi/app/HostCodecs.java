package mv.salafi.app;

import android.media.AudioFormat;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;

import java.nio.ByteBuffer;

import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.MediaCodecInfoBuilder.CodecCapabilitiesBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodec.CodecConfig;
import org.robolectric.shadows.ShadowMediaCodecList;

/**
 * The host's part in tests: a decoder stand-in, since Robolectric has no media codecs. Its AAC
 * decoder turns each access unit into 1024 frames of 16-bit silence, so that the playback clock
 * and the audio output advance at the stream's pace, and reports its PCM output as a decoder does.
 */
final class HostCodecs {
    private static final String AAC = "host.aac.decoder";
    private static final int FRAMES = 1024;
    private static final int MAX_CHANNELS = 8;

    private HostCodecs() {}

    /** Lists and registers the AAC decoder; Robolectric forgets both after each test. */
    static void install() {
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_AUDIO_AAC);
        CodecProfileLevel lc = new CodecProfileLevel();
        lc.profile = CodecProfileLevel.AACObjectLC;
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(AAC).setIsSoftwareOnly(true)
                .setCapabilities(CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format)
                        .setProfileLevels(new CodecProfileLevel[] {lc}).build())
                .build());
        ShadowMediaCodec.addDecoder(AAC, new CodecConfig(16 * 1024, MAX_CHANNELS * 2 * FRAMES, new Silence()));
    }

    /** Decodes to silence; the format it was configured with becomes its output format. */
    private static final class Silence implements CodecConfig.Codec {
        private int channels = 1;

        @Override
        public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
            channels = Math.min(MAX_CHANNELS, format.getInteger(MediaFormat.KEY_CHANNEL_COUNT, 1));
            format.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_AUDIO_RAW);
            format.setInteger(MediaFormat.KEY_PCM_ENCODING, AudioFormat.ENCODING_PCM_16BIT);
            format.removeKey("csd-0");
        }

        @Override
        public void process(ByteBuffer in, ByteBuffer out) {
            // An empty buffer (the end of stream) gives no output.
            if (in.hasRemaining()) out.put(new byte[FRAMES * channels * 2]);
            in.position(in.limit());
        }
    }
}
