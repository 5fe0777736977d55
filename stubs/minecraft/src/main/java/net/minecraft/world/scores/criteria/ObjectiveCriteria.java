// Stand-in for ObjectiveCriteria (Minecraft); only what Brivarix uses.
package net.minecraft.world.scores.criteria;

public final class ObjectiveCriteria {

    public static final ObjectiveCriteria DUMMY = new ObjectiveCriteria(false);
    public static final ObjectiveCriteria TRIGGER = new ObjectiveCriteria(false);

    private final boolean readOnly;

    private ObjectiveCriteria(boolean readOnly) { this.readOnly = readOnly; }

    public boolean isReadOnly() { return readOnly; }
}
