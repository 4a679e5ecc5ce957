// Stand-in for Minecraft's ResourceKey: one instance per key, compared by identity as in Minecraft.
package net.minecraft.resources;

public class ResourceKey<T> {
    private final String location;

    /**
     * Public and not interned, unlike Minecraft's ResourceKey.create.
     */
    public ResourceKey(String location) {
        this.location = location;
    }

    @Override
    public String toString() {
        return "ResourceKey[" + location + "]";
    }
}
