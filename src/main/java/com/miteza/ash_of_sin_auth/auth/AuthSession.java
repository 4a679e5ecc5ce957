/*
 * Holds the mutable state of one player who has not finished authenticating. The identity and the
 * frozen dimension, position and rotation are fixed when the session is created. The public tick
 * counters and flags are left for callers to read and update in place.
 */
package com.miteza.ash_of_sin_auth.auth;

import java.util.UUID;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/**
 * 一名尚未完成认证的离线玩家的会话：冻结位置、提醒与超时的 tick、进行中的密码校验。
 */
public final class AuthSession {
    public final UUID playerId;
    public final String name;
    public final boolean registered;

    /** 冻结位置。 */
    public final ResourceKey<Level> dimension;
    public final double x;
    public final double y;
    public final double z;
    public final float yRot;
    public final float xRot;

    /**
     * Callers fill in these tick values after construction; until then all three hold the Java
     * default of zero.
     */
    public long startTick;
    public long deadlineTick;
    public long nextReminderTick;
    /** 上次提示"动作被拒绝"的 tick；初值让第一次提示立即发出。 */
    public long lastDenyTick = -40L;
    public boolean warnedFrozen;
    /**
     * Plain mutable flags with no synchronization here, so any thread coordination is up to the
     * code that sets them.
     */
    public boolean verificationInFlight;

    public AuthSession(UUID playerId, String name, boolean registered, ResourceKey<Level> dimension,
                       double x, double y, double z, float yRot, float xRot) {
        this.playerId = playerId;
        this.name = name;
        this.registered = registered;
        this.dimension = dimension;
        this.x = x;
        this.y = y;
        this.z = z;
        this.yRot = yRot;
        this.xRot = xRot;
    }
}
