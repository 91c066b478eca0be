// Stand-in of Fabric Loader's ClientModInitializer, for running the mod here.
package net.fabricmc.api;

/** A "client" entrypoint: run once at start on the client, after the main ones. */
public interface ClientModInitializer {
    void onInitializeClient();
}
