// Stand-in for StructureManager (Minecraft); only what Brivarix uses.
package net.minecraft.world.level;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

public class StructureManager {

    private final List<StructureStart> starts = new CopyOnWriteArrayList<>();

    public void addStart(StructureStart start) { starts.add(start); }

    public Map<Structure, StructureStart> getAllStructuresAt(BlockPos pos) {
        Map<Structure, StructureStart> out = new LinkedHashMap<>();
        for (StructureStart s : starts) if (s.isInside(pos)) out.putIfAbsent(s.structure(), s);
        return out;
    }

    /**
     * Matches on a cube around each start's origin rather than on its pieces' bounding boxes as
     * Minecraft does, and the first matching start added wins.
     */
    public StructureStart getStructureWithPieceAt(BlockPos pos, Structure structure) {
        for (StructureStart s : starts) if (s.structure() == structure && s.isInside(pos)) return s;
        return StructureStart.INVALID_START;
    }
}
