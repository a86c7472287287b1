/*
 * Drives the "zome/particles" channel through the app. create answers a texture id for a named
 * effect, and isFinished answers false until the effect has run its course. dispose then frees it
 * and prints one line, after which that id answers unknownTexture. Ids that were never created
 * answer unknownTexture whether given as an Integer or a Long, and methods other than these answer
 * not implemented.
 */
package com.pelvotec.zome.particles;

import static org.junit.Assert.assertEquals;

import com.pelvotec.zome.AppTest;
import com.pelvotec.zome.launcher.Reply;

import org.junit.Before;
import org.junit.Test;

import java.util.Map;

public class ParticlesChannelTest extends AppTest {
    private static final String PARTICLES = "zome/particles";

    @Before
    public void start() throws Exception {
        app.start(null);
    }

    @Test
    public void anEffectIsDrawnUntilFinishedThenDisposed() {
        Object textureId = ok(PARTICLES, "create", Map.of("width", 64, "height", 32, "effectId", "confetti"));
        Map<String, Object> texture = Map.of("textureId", textureId);
        assertEquals(false, ok(PARTICLES, "isFinished", texture));
        // 120 frames at 16 ms.
        app.settleUntil(() -> ok(PARTICLES, "isFinished", texture).equals(true), 10000);
        assertEquals(true, ok(PARTICLES, "isFinished", texture));

        // printed captures what dispose writes, and the expected text embeds the texture id that
        // create returned.
        String printed = printed(() -> ok(PARTICLES, "dispose", texture));
        assertEquals("zomenative: particles " + textureId + ": disposed\n", printed);
        assertEquals("unknownTexture", app.call(PARTICLES, "isFinished", texture).errorCode);
    }

    @Test
    public void unknownTexturesAnswerAnErrorAndOtherMethodsAreNotImplemented() {
        assertEquals("unknownTexture", app.call(PARTICLES, "dispose", Map.of("textureId", 41)).errorCode);
        assertEquals("unknownTexture", app.call(PARTICLES, "isFinished", Map.of("textureId", 41L)).errorCode);
        assertEquals(Reply.Kind.NOT_IMPLEMENTED, app.call(PARTICLES, "pause", null).kind);
    }
}
