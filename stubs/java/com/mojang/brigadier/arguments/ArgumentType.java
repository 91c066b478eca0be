// Stand-in of Brigadier's ArgumentType, for running the mod here.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** Parses one argument of a typed command. */
public interface ArgumentType<T> {
    T parse(StringReader reader) throws CommandSyntaxException;
}
