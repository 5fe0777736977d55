// Stand-in for Component (Minecraft); only what Brivarix uses.
package net.minecraft.network.chat;

import java.util.List;

public interface Component {

    static MutableComponent literal(String text) { return new MutableComponent(text); }

    static MutableComponent empty() { return new MutableComponent(""); }

    String text();

    Style getStyle();

    List<Component> getSiblings();

    /** The plain text: this component's text followed by its siblings'. */
    default String getString() {
        StringBuilder sb = new StringBuilder(text());
        for (Component sibling : getSiblings()) sb.append(sibling.getString());
        return sb.toString();
    }
}
