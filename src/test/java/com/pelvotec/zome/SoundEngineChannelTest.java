/*
 * Drives zome/soundEngine. Playback lasts as long as its byte count and format take, recording
 * hands out silent samples, and encoding and decoding sessions are numbered from one counter and
 * pass their bytes through.
 */
package com.pelvotec.zome;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.pelvotec.zome.launcher.Reply;

import org.junit.Before;
import org.junit.Test;

import java.util.Map;

public class SoundEngineChannelTest extends AppTest {
    private static final String SOUND = "zome/soundEngine";

    @Before
    public void start() throws Exception {
        app.start(null);
    }

    @Test
    public void playsForTheTimeItsBytesTakeOrUntilStopped() {
        // The length comes from bufferLength, not from the 4-byte array: 88200 bytes of 44100 Hz
        // 16-bit mono is one second, so the sound is still playing when checked right away.
        ok(SOUND, "startPlaying", Map.of("buffer", new byte[4], "bufferLength", 88200,
                "sampleRate", 44100, "channels", 1, "bitsPerSample", 16));
        assertEquals(true, ok(SOUND, "isPlaying", null));
        ok(SOUND, "stopPlaying", null);
        assertEquals(false, ok(SOUND, "isPlaying", null));

        // 800 bytes of 8 kHz 16-bit mono last 50 ms.
        ok(SOUND, "startPlaying", Map.of("buffer", new byte[4], "bufferLength", 800,
                "sampleRate", 8000, "channels", 1, "bitsPerSample", 16));
        // At 16000 bytes a second, 800 bytes end after 50 ms, and settling for 150 ms leaves a
        // margin.
        app.settle(150);
        assertEquals(false, ok(SOUND, "isPlaying", null));
    }

    @Test
    public void recordingGivesSamplesOnlyWhileRecording() {
        // With no recording running, the answer is null rather than an empty array.
        assertNull(ok(SOUND, "readRecordingBuffer", Map.of("maxSamples", 10)));
        ok(SOUND, "startRecording", Map.of("sampleRate", 8000, "channels", 1, "bitsPerSample", 16));
        app.settle(50);
        // 10 samples of 16-bit mono make 20 bytes, and all of them are zero here.
        assertArrayEquals(new byte[20], (byte[]) ok(SOUND, "readRecordingBuffer", Map.of("maxSamples", 10)));
        ok(SOUND, "stopRecording", null);
        assertNull(ok(SOUND, "readRecordingBuffer", Map.of("maxSamples", 10)));
    }

    @Test
    public void encodingAndDecodingSessionsGiveBackTheBytes() {
        int encoding = (int) ok(SOUND, "startEncoding", Map.of("sampleRate", 44100, "channels", 2));
        ok(SOUND, "encodeChunk", Map.of("sessionId", encoding, "chunk", new byte[]{1, 2, 3}, "chunkLength", 3));
        ok(SOUND, "encodeChunk", Map.of("sessionId", encoding, "chunk", new byte[]{4, 5}, "chunkLength", 2));
        assertArrayEquals(new byte[]{1, 2, 3, 4, 5}, (byte[]) ok(SOUND, "readEncodingOutput", Map.of("sessionId", encoding)));
        // Output is handed out once: a second read with nothing new answers null.
        assertNull(ok(SOUND, "readEncodingOutput", Map.of("sessionId", encoding)));
        ok(SOUND, "stopEncoding", Map.of("sessionId", encoding));

        int decoding = (int) ok(SOUND, "startDecoding", Map.of("sampleRate", 44100, "channels", 2));
        // Encoding and decoding share one counter for session ids.
        assertEquals(encoding + 1, decoding);
        // encodedDataLength 2 limits decoding to the first two bytes.
        assertArrayEquals(new byte[]{7, 8}, (byte[]) ok(SOUND, "decodeData",
                Map.of("sessionId", decoding, "encodedData", new byte[]{7, 8, 9}, "encodedDataLength", 2)));
        ok(SOUND, "stopDecoding", Map.of("sessionId", decoding));
    }

    @Test
    public void missingOrMistypedArgumentsAnswerAnError() {
        // A missing channels value, a sessionId sent as a Long and no arguments at all each answer
        // an error rather than crashing.
        assertEquals(Reply.Kind.ERROR, app.call(SOUND, "startEncoding", Map.of("sampleRate", 44100)).kind);
        assertEquals(Reply.Kind.ERROR, app.call(SOUND, "stopDecoding", Map.of("sessionId", 5L)).kind);
        assertEquals(Reply.Kind.ERROR, app.call(SOUND, "readRecordingBuffer", null).kind);
        assertEquals(Reply.Kind.NOT_IMPLEMENTED, app.call(SOUND, "setVolume", null).kind);
    }
}
