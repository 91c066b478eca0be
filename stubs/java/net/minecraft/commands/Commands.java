// Stand-in of the game's Commands helper, for running the mod here.
package net.minecraft.commands;

import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.ArgumentBuilder;

/** Builders for command trees run by a server's dispatcher. */
public final class Commands {
    private Commands() {
    }

    /** Which kind of server the commands are registered for. */
    public enum Selection {
        ALL,
        DEDICATED,
        INTEGRATED
    }

    public static ArgumentBuilder<CommandSourceStack> literal(String name) {
        return ArgumentBuilder.literal(name);
    }

    public static ArgumentBuilder<CommandSourceStack> argument(String name, ArgumentType<?> type) {
        return ArgumentBuilder.argument(name, type);
    }
}
