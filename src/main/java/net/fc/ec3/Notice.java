package net.fc.ec3;

/**
 * The transient result notice: a message split into two halves plus an expiry deadline. Fields are volatile so it can
 * be shown from any thread.
 */
public final class Notice {
    /** Last message's halves + deadline. */
    private static volatile String left = "", right = "";
    private static volatile long until = 0;
    /** Bumped on every show, so readers can act once per message. */
    private static volatile long seq = 0;
    /** Optional listener that hears every notice as it is shown. Null = off. */
    public static volatile java.util.function.BiConsumer<String, Integer> hook;

    /** Show {@code message} for {@code seconds} (at least 1). A " §8· " separator splits it into left and right
     *  halves. Null or empty messages are ignored. */
    public static void show(String message, int seconds) {
        if (message == null || message.isEmpty()) return;
        // The hook gets the unsplit message and the raw seconds, before the minimum of 1 is
        // applied.
        if (hook != null) hook.accept(message, seconds);
        String l = message, r = "";
        // Only the first separator splits, and a separator at index 0 does not. It is 5 characters
        // long, so "Won §8· x2" gives "Won" and "x2".
        int cut = message.indexOf(" \u00A78\u00B7 ");
        if (cut > 0) { l = message.substring(0, cut); r = message.substring(cut + 5); }
        synchronized (Notice.class) {
            left = l;
            right = r;
            // Long multiplication avoids int overflow for large values. A value of 0 or less shows for
            // 1 s.
            until = System.currentTimeMillis() + Math.max(1, seconds) * 1000L;
            // The counter is bumped last, so a reader seeing the new value also sees the new text and
            // deadline.
            seq++;
        }
    }

    /**
     * until starts at 0, so nothing is live before the first show.
     */
    public static boolean live() { return System.currentTimeMillis() < until; }
    public static long seq() { return seq; }
    public static String left() { return left; }
    public static String right() { return right; }
    /** 1 until the last second, then fades linearly to zero. */
    public static float fade() {
        long remaining = until - System.currentTimeMillis();
        if (remaining <= 0) return 0f;
        // For example, 500 ms left gives 0.5.
        return remaining >= 1000 ? 1f : remaining / 1000f;
    }

    private Notice() {}
}
