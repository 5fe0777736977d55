package net.brivarix.common.datapack;

import java.util.List;

/**
 * A fetched datapack payload: the pack {@code version} and the pack {@code files},
 * each a datapack-root-relative {@code path} plus its text {@code content}.
 */
public record DatapackManifest(String version, List<DatapackFile> files) {
    /** One pack file: {@code path} is datapack-root-relative, {@code content} its text. */
    public record DatapackFile(String path, String content) { }
}
