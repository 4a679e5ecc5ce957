// Stand-in for Forge's ArrowLooseEvent.
package net.minecraftforge.event.entity.player;

import net.minecraft.world.entity.player.Player;

public class ArrowLooseEvent extends PlayerEvent {
    public ArrowLooseEvent(Player player) {
        super(player);
    }
}
