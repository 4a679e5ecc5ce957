// Stand-in for Forge's EntityMountEvent.
package net.minecraftforge.event.entity;

import net.minecraft.world.entity.Entity;
import net.minecraftforge.eventbus.api.Event;

public class EntityMountEvent extends Event {
    private final Entity entity;
    private final boolean mounting;

    public EntityMountEvent(Entity entity, boolean mounting) {
        this.entity = entity;
        this.mounting = mounting;
    }

    public Entity getEntity() {
        return entity;
    }

    public boolean isMounting() {
        return mounting;
    }
}
