// Stand-in of Fabric Loader's ModInitializer, for running the mod here.
package net.fabricmc.api;

/** A "main" entrypoint: run once at start on both sides. */
public interface ModInitializer {
    void onInitialize();
}
