// Stand-in for DedicatedServerModInitializer (Fabric Loader); only what Brivarix uses.
package net.fabricmc.api;

@FunctionalInterface
public interface DedicatedServerModInitializer {
    void onInitializeServer();
}
