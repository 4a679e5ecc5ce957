// Stand-in for Minecraft's LevelResource: folders of the world save.
package net.minecraft.world.level.storage;

public final class LevelResource {
    public static final LevelResource f_78174_ = new LevelResource("advancements");
    public static final LevelResource f_78175_ = new LevelResource("stats");
    public static final LevelResource f_78176_ = new LevelResource("playerdata");

    private final String id;

    private LevelResource(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }
}
