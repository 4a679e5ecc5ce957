// Stand-in for Minecraft's MutableComponent.
package net.minecraft.network.chat;

public class MutableComponent implements Component {
    private final ComponentContents contents;

    private MutableComponent(ComponentContents contents) {
        this.contents = contents;
    }

    public static MutableComponent m_237204_(ComponentContents contents) {
        return new MutableComponent(contents);
    }

    @Override
    public String getString() {
        return contents.render();
    }

    /**
     * Minecraft's toString also shows the contents' structure and style, not just the rendered
     * text as here.
     */
    @Override
    public String toString() {
        return getString();
    }
}
