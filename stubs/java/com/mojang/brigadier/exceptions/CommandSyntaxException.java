// Stand-in of Brigadier's CommandSyntaxException, for running the mod here.
package com.mojang.brigadier.exceptions;

/** A command that cannot be parsed or run; its message is shown to the player. */
public class CommandSyntaxException extends Exception {
    private static final long serialVersionUID = 1L;

    public CommandSyntaxException(String message) {
        super(message);
    }
}
