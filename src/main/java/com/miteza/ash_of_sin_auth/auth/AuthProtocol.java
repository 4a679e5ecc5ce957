/*
 * Encodes and decodes the two payloads of the handshake channel: a query carrying a nonce, and an
 * answer carrying a session status and an endpoint string. Every payload starts with VERSION, and
 * the decoders return a neutral result (a null nonce, or Answer.NO_CLIENT) when the buffer is
 * null, empty or carries another version. Status values travel as one byte, written through
 * Status.id and read back through Status.byId.
 */
package com.miteza.ash_of_sin_auth.auth;

import io.netty.buffer.Unpooled;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;

/**
 * 自定义网络通道 {@code ash_of_sin_auth:handshake} 的协议编解码。
 *
 * <p><b>询问</b>：{@code [VAR_INT 协议版本=1][UTF_8 nonce]}。</p>
 *
 * <p><b>应答</b>：{@code [VAR_INT 协议版本=1][BYTE 状态][UTF_8 联机地址]}。
 * 解码时最后一段为可选，缺省为空字符串。</p>
 */
public final class AuthProtocol {
    public static final ResourceLocation CHANNEL = new ResourceLocation("ash_of_sin_auth", "handshake");

    public static final int VERSION = 1;

    // 每个字符串的长度上限（防止无界读取）。
    public static final int MAX_NONCE_LENGTH = 64;
    /**
     * Both caps are passed to the string writes and the string reads, bounding how much a decoder
     * will accept.
     */
    public static final int MAX_ENDPOINT_LENGTH = 512;

    /** 查询官方多人联机会话的结果。 */
    public enum Status {
        /** 没有会话（或应答无效）。 */
        NO_SESSION,
        /** 会话校验通过。 */
        SESSION_OK,
        /** 会话校验失败。 */
        SESSION_FAILED;

        /** 未知编号按 {@link #NO_SESSION} 处理。 */
        static Status byId(int id) {
            // Any byte other than 1 or 2 decodes to NO_SESSION; for example, id 7 or -1 gives
            // NO_SESSION.
            return switch (id) {
                case STATUS_SESSION_OK -> SESSION_OK;
                case STATUS_SESSION_FAILED -> SESSION_FAILED;
                default -> NO_SESSION;
            };
        }

        byte id() {
            return switch (this) {
                case SESSION_OK -> STATUS_SESSION_OK;
                case SESSION_FAILED -> STATUS_SESSION_FAILED;
                case NO_SESSION -> STATUS_NO_SESSION;
            };
        }
    }

    /** 应答的解码结果。 */
    public record Answer(Status status, String endpoint) {
        /** 没有有效应答时的占位结果（无会话 / 无地址）。 */
        public static final Answer NO_CLIENT = new Answer(Status.NO_SESSION, "");
    }

    private AuthProtocol() {
    }

    // ---------- 询问 ----------

    public static FriendlyByteBuf encodeQuery(String nonce) {
        // Unpooled.buffer() gives a growable heap buffer, so the encoder does not need to size it
        // in advance.
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        buf.m_130130_(VERSION);
        buf.m_130072_(nonce, MAX_NONCE_LENGTH);
        return buf;
    }

    /**
     * 从有效载荷读取 nonce；载荷为空、版本不匹配或 nonce 为空白时返回 {@code null}。
     */
    public static String decodeQuery(FriendlyByteBuf buf) {
        if (buf == null || buf.readableBytes() <= 0) {
            return null;
        }
        int version = buf.m_130242_();
        if (version != VERSION) {
            return null;
        }
        // A payload holding only the version yields null instead of attempting a string read on an
        // empty buffer.
        if (buf.readableBytes() <= 0) {
            return null;
        }
        String nonce = buf.m_130136_(MAX_NONCE_LENGTH);
        // Blank nonces such as "  " are turned into null, so callers only receive a usable value.
        return nonce.isBlank() ? null : nonce;
    }

    // ---------- 应答 ----------

    public static FriendlyByteBuf encodeAnswer(Status status, String endpoint) {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        buf.m_130130_(VERSION);
        buf.writeByte(status.id());
        // A null endpoint is written as "", which matches what decodeAnswer returns when the
        // endpoint is absent.
        buf.m_130072_(endpoint == null ? "" : endpoint, MAX_ENDPOINT_LENGTH);
        return buf;
    }

    /**
     * 解析应答有效载荷，版本不匹配 / 载荷缺失返回 {@link Answer#NO_CLIENT}。
     */
    public static Answer decodeAnswer(FriendlyByteBuf buf) {
        if (buf == null || buf.readableBytes() <= 0) {
            return Answer.NO_CLIENT;
        }
        int version = buf.m_130242_();
        if (version != VERSION) {
            return Answer.NO_CLIENT;
        }
        byte status = buf.readByte();
        // The endpoint is optional on the wire: if the buffer ends right after the status byte,
        // the endpoint becomes "" rather than causing a read.
        String endpoint = buf.readableBytes() > 0 ? buf.m_130136_(MAX_ENDPOINT_LENGTH) : "";
        return new Answer(Status.byId(status), endpoint);
    }

    /**
     * These wire values are shared by Status.id and Status.byId, so changing one changes both
     * encoding and decoding.
     */
    private static final byte STATUS_NO_SESSION = 0;
    private static final byte STATUS_SESSION_OK = 1;
    private static final byte STATUS_SESSION_FAILED = 2;
}
