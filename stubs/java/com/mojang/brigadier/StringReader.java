// Stand-in of Brigadier's StringReader, for running the mod here.
package com.mojang.brigadier;

/** Reads a typed command line from a cursor. */
public final class StringReader {
    private final String string;
    private int cursor;

    public StringReader(String string, int cursor) {
        this.string = string;
        this.cursor = cursor;
    }

    public int getCursor() {
        return cursor;
    }

    /** Reads up to the next space or the end. */
    public String readWord() {
        int end = string.indexOf(' ', cursor);
        if (end < 0) {
            end = string.length();
        }
        String word = string.substring(cursor, end);
        cursor = end;
        return word;
    }

    /** Reads everything that is left. */
    public String readRest() {
        String rest = string.substring(cursor);
        cursor = string.length();
        return rest;
    }
}
