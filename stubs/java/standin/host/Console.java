// Part of the host that runs the mod here: everything printed goes to stdout and the transcript.
package standin.host;

/** The console output and its transcript. */
public final class Console {
    private static final StringBuilder TRANSCRIPT = new StringBuilder();

    private Console() {
    }

    public static synchronized void print(String line) {
        System.out.println(line);
        System.out.flush();
        TRANSCRIPT.append(line).append('\n');
    }

    /** A chat line: "[Name] text" with § formatting codes removed. */
    public static void chat(String name, String text) {
        print("[" + name + "] " + strip(text));
    }

    /** Prints a failure in one line; the stack trace goes to stderr. */
    public static void error(String where, Throwable failure) {
        print("!! error in " + where + ": " + failure);
        failure.printStackTrace();
    }

    /** Removes formatting codes: § and the character after it. */
    public static String strip(String text) {
        return text.replaceAll("(?s)§.", "");
    }

    public static synchronized String transcript() {
        return TRANSCRIPT.toString();
    }

    static synchronized int mark() {
        return TRANSCRIPT.length();
    }

    static synchronized String since(int mark) {
        return TRANSCRIPT.substring(mark);
    }
}
