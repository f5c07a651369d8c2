// Stands in for the device's media decoders (the AAC and H.264 MediaCodecs a phone has), which
// Robolectric lacks: without them ExoPlayer finds no renderer for either track.
package com.nornenix.player.stubs

import android.media.MediaCodecInfo.CodecProfileLevel
import android.media.MediaFormat
import android.view.Surface
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import java.nio.ByteBuffer

/**
 * Registers two decoders with Robolectric's MediaCodecList and MediaCodec shadows: AAC gives
 * 1024 frames of PCM16 silence per access unit (so the audio sink, and with it the clock, gets
 * real frames to play), H.264 gives no picture.
 */
object DecoderStub {
    private const val AAC_NAME = "stub.aac.decoder"
    private const val AVC_NAME = "stub.avc.decoder"
    /** Frames an AAC-LC access unit decodes to. */
    private const val AAC_FRAMES = 1024

    fun install() {
        ShadowMediaCodecList.addCodec(
            MediaCodecInfoBuilder.newBuilder()
                .setName(AAC_NAME)
                .setCapabilities(
                    MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat().apply { setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_AUDIO_AAC) })
                        .build(),
                )
                .build(),
        )
        ShadowMediaCodec.addDecoder(AAC_NAME, ShadowMediaCodec.CodecConfig(64 * 1024, AAC_FRAMES * 8 * 2, AacSilence()))

        ShadowMediaCodecList.addCodec(
            MediaCodecInfoBuilder.newBuilder()
                .setName(AVC_NAME)
                .setCapabilities(
                    MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat().apply { setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_VIDEO_AVC) })
                        .setProfileLevels(
                            arrayOf(CodecProfileLevel.AVCProfileBaseline, CodecProfileLevel.AVCProfileMain, CodecProfileLevel.AVCProfileHigh)
                                .map { profile -> CodecProfileLevel().apply { this.profile = profile; level = CodecProfileLevel.AVCLevel51 } }
                                .toTypedArray(),
                        )
                        .setColorFormats(intArrayOf(android.media.MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible))
                        .build(),
                )
                .build(),
        )
        ShadowMediaCodec.addDecoder(AVC_NAME, ShadowMediaCodec.CodecConfig(256 * 1024, 16, ShadowMediaCodec.CodecConfig.Codec { input, _ -> input.position(input.limit()) }))
    }

    /** One access unit in, [AAC_FRAMES] frames of 16-bit silence out, in the configured channel count. */
    private class AacSilence : ShadowMediaCodec.CodecConfig.Codec {
        private var channels = 2

        override fun onConfigured(format: MediaFormat, surface: Surface?, crypto: android.media.MediaCrypto?, flags: Int) {
            if (format.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
        }

        override fun process(input: ByteBuffer, output: ByteBuffer) {
            // An empty input is the end-of-stream marker: nothing to decode.
            if (!input.hasRemaining()) return
            input.position(input.limit())
            repeat(AAC_FRAMES * channels) { output.putShort(0) }
        }
    }
}
