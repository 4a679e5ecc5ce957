// Stand-in for Minecraft's Entity: identity, level, position, rotation and motion.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class Entity {
    public float f_19789_;
    public boolean f_19864_;
    protected Level level;
    protected final UUID uuid;
    protected double x;
    protected double y;
    protected double z;
    protected float yRot;
    protected float xRot;
    private Vec3 deltaMovement = Vec3.f_82478_;

    public Entity(Level level, UUID uuid) {
        this.level = level;
        this.uuid = uuid;
    }

    /**
     * Minecraft's Entity names itself by its custom name or entity type; this stub uses the UUID
     * text.
     */
    public Component m_7755_() {
        return Component.m_237113_(uuid.toString());
    }

    public UUID m_20148_() {
        return uuid;
    }

    public Level m_9236_() {
        return level;
    }

    public final double m_20185_() {
        return x;
    }

    public final double m_20186_() {
        return y;
    }

    public final double m_20189_() {
        return z;
    }

    public float m_146908_() {
        return yRot;
    }

    public float m_146909_() {
        return xRot;
    }

    public double m_20275_(double x, double y, double z) {
        double dx = this.x - x, dy = this.y - y, dz = this.z - z;
        return dx * dx + dy * dy + dz * dz;
    }

    public Vec3 m_20184_() {
        return deltaMovement;
    }

    public void m_20256_(Vec3 motion) {
        this.deltaMovement = motion;
    }

    public void m_213846_(Component message) {
    }

    /** Moves the entity, as a client's movement packets do for a player. */
    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }
}
