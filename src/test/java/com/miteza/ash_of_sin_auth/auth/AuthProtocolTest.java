/*
 * Tests AuthProtocol's encoding of queries and answers. Values must survive a round trip. A query
 * with the wrong version or no nonce, or a null buffer, must decode to null. An answer with the
 * wrong version must decode to Answer.NO_CLIENT, and an unknown status byte to NO_SESSION with an
 * empty endpoint.
 */
package com.miteza.ash_of_sin_auth.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import io.netty.buffer.Unpooled;

import net.minecraft.network.FriendlyByteBuf;

import org.junit.jupiter.api.Test;

class AuthProtocolTest {

    @Test
    void queryAndAnswerRoundTrip() {
        assertEquals("abc123", AuthProtocol.decodeQuery(AuthProtocol.encodeQuery("abc123")));
        AuthProtocol.Answer answer = AuthProtocol.decodeAnswer(AuthProtocol.encodeAnswer(AuthProtocol.Status.SESSION_FAILED, "host"));
        assertEquals(new AuthProtocol.Answer(AuthProtocol.Status.SESSION_FAILED, "host"), answer);
    }

    @Test
    void versionMismatchAndMissingNonceAreRejected() {
        // Built with 2 where the second query below uses AuthProtocol.VERSION; the mismatch alone
        // makes it decode to null.
        FriendlyByteBuf otherVersion = new FriendlyByteBuf(Unpooled.buffer()).m_130130_(2).m_130072_("nonce", AuthProtocol.MAX_NONCE_LENGTH);
        assertNull(AuthProtocol.decodeQuery(otherVersion));
        // Carries the current version but nothing after it, so the missing nonce is rejected.
        assertNull(AuthProtocol.decodeQuery(new FriendlyByteBuf(Unpooled.buffer()).m_130130_(AuthProtocol.VERSION)));
        assertNull(AuthProtocol.decodeQuery(null));
        FriendlyByteBuf answer = new FriendlyByteBuf(Unpooled.buffer()).m_130130_(2);
        answer.writeByte(1);
        // An answer with the wrong version does not decode to null but to the shared NO_CLIENT
        // answer.
        assertEquals(AuthProtocol.Answer.NO_CLIENT, AuthProtocol.decodeAnswer(answer));
    }

    @Test
    void unknownStatusByteIsNoSessionAndEndpointIsOptional() {
        FriendlyByteBuf answer = new FriendlyByteBuf(Unpooled.buffer()).m_130130_(AuthProtocol.VERSION);
        // Byte 7 is not a known status and nothing follows it. The status falls back to NO_SESSION
        // and the missing endpoint reads as "".
        answer.writeByte(7);
        assertEquals(new AuthProtocol.Answer(AuthProtocol.Status.NO_SESSION, ""), AuthProtocol.decodeAnswer(answer));
    }
}
