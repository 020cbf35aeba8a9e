/*
 * Keeps one line of text with a caret index, an optional selection anchor and a horizontal scroll
 * offset, all changed by open, insert, key, click and drag and read back by render. Each edit
 * resets or adjusts the anchor, so the selection is always the range between the anchor and the
 * caret. Mouse positions are turned into indices by indexAt, which measures from the scroll
 * offset, so clicks and drags are read against the window the last render scrolled to. Timestamps
 * of the last edit and the last click drive caret blinking and multi-click detection.
 */
package net.fc.ec3.ui;

import java.util.function.Predicate;

import net.fc.ec3.Theme;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.KeyEvent;

/**
 * A small single-line text editor with selection, clipboard and mouse.
 *
 * Supports: caret anywhere, Shift+arrows/Home/End selection + click drag,
 * Alt+arrow word moves, Ctrl+arrow line start/end, Alt+Backspace/Del word
 * deletes, Ctrl+Backspace/Del delete to start/end, Ctrl+A select all,
 * Ctrl+C/X/V clipboard, double-click word selection, triple-click select all,
 * typing/paste replacing the selection.
 */
public final class TextEdit {

    private String text = "";
    /**
     * Caret index into text; moveTo and delete clamp it to 0..text.length().
     */
    private int cur;
    /** Selection anchor; -1 = no selection, else the fixed end. */
    private int anchor = -1;
    /**
     * Index of the first drawn character; render recomputes it each frame and indexAt measures
     * pixel offsets from it.
     */
    private int first;
    private int max = 32;
    /**
     * Per-character filter consulted by clean; open replaces a null filter with one that accepts
     * everything.
     */
    private Predicate<String> ok = c -> true;
    private long lastClick;
    /**
     * Time of the last edit or caret move; render keeps the caret solid for 500 ms after it.
     */
    private long lastType;
    /**
     * Count of rapid clicks near the same index; drag only extends the selection while it is 1.
     */
    private int clicks;
    private int lastClickIndex = -1;

    public static final int SEL = 0x80FFB84A;

    /** Opens the editor on {@code start}, caret at the end, nothing selected. */
    public TextEdit open(String start, int max, Predicate<String> ok) {
        this.max = max;
        // Set before clean runs below, because clean tests each character against this filter.
        this.ok = ok == null ? c -> true : ok;
        text = clean(start == null ? "" : start);
        if (text.length() > max) text = text.substring(0, max);
        cur = text.length();
        anchor = -1;
        first = 0;
        clicks = 0;
        lastClickIndex = -1;
        lastType = System.currentTimeMillis();
        return this;
    }

    public String text() { return text; }

    /**
     * Unlike open and insert, this neither filters nor truncates to max; it only clamps the caret
     * and drops the selection.
     */
    public void setText(String s) {
        text = s == null ? "" : s;
        cur = Math.min(cur, text.length());
        anchor = -1;
    }

    /**
     * An anchor equal to the caret, as after a shift-click on the caret, counts as no selection.
     */
    private boolean hasSel() { return anchor >= 0 && anchor != cur; }
    private int selStart() { return Math.min(anchor, cur); }
    private int selEnd() { return Math.max(anchor, cur); }

    /**
     * Walks code points, so a surrogate pair is tested and kept as one unit; code points below
     * 0x20, 0x7F and 0xA7 are always dropped.
     */
    private String clean(String s) {
        StringBuilder b = new StringBuilder();
        s.codePoints().forEach(cp -> {
            String c = new String(Character.toChars(cp));
            if (cp >= 0x20 && cp != 0x7F && cp != 0xA7 && ok.test(c)) b.append(c);
        });
        return b.toString();
    }

    /** Inserts (typing or paste); replaces the selection, respects max/ok. */
    public void insert(String s) {
        // Newlines become spaces first, because clean would otherwise drop them and join the words
        // they separate.
        String ins = clean(s.replace("\r", "").replace("\n", " "));
        String base = text;
        int at = cur;
        if (hasSel()) {
            base = text.substring(0, selStart()) + text.substring(selEnd());
            at = selStart();
        }
        // Example: max 32 with base length 30 keeps only 2 characters of a 5-character paste; the
        // Math.max guards a base already over max after setText.
        if (base.length() + ins.length() > max)
            ins = ins.substring(0, Math.max(0, max - base.length()));
        text = base.substring(0, at) + ins + base.substring(at);
        cur = at + ins.length();
        anchor = -1;
        lastType = System.currentTimeMillis();
    }

    /**
     * Clamping lets callers pass cur-1 at 0 or cur+1 at the end; an empty range leaves the text
     * but still collapses the selection.
     */
    private void delete(int a, int b) {
        a = Math.max(0, a);
        b = Math.min(text.length(), b);
        if (a < b) text = text.substring(0, a) + text.substring(b);
        cur = Math.min(a, text.length());
        anchor = -1;
        lastType = System.currentTimeMillis();
    }

    private void moveTo(int to, boolean select) {
        if (select) {
            // The anchor is only set on the first shifted move, so repeated Shift+arrow keeps it
            // at the original caret.
            if (anchor < 0) anchor = cur;
        } else anchor = -1;
        cur = Math.max(0, Math.min(text.length(), to));
        lastType = System.currentTimeMillis();
    }

    private static boolean word(char c) {
        return Character.isLetterOrDigit(c) || c == '_';
    }

    /**
     * Skips separators and then a word; in "foo bar", index 7 gives 4 and index 4 gives 0.
     */
    private int wordLeft(int i) {
        while (i > 0 && !word(text.charAt(i - 1))) i--;
        while (i > 0 && word(text.charAt(i - 1))) i--;
        return i;
    }

    /**
     * Mirror of wordLeft; in "foo bar", index 3 skips the space and stops at 7.
     */
    private int wordRight(int i) {
        int n = text.length();
        while (i < n && !word(text.charAt(i))) i++;
        while (i < n && word(text.charAt(i))) i++;
        return i;
    }

    /**
     * Clipboard failures are swallowed, so copy and cut fail silently.
     */
    private static void copy(String s) {
        try {
            Minecraft.getInstance().keyboardHandler.setClipboard(s);
        } catch (Throwable ignored) {
        }
    }

    /** Returns true if the key was consumed. */
    public boolean key(KeyEvent e) {
        int keyCode = e.key();
        boolean cmd = e.hasControlDownWithQuirk();
        boolean alt = e.hasAltDown();
        boolean shift = e.hasShiftDown();
        // Shortcut checks come before the switch so these keys never reach the unmapped-Ctrl
        // branch.
        if (e.isSelectAll()) {        // Ctrl+A
            anchor = 0;
            cur = text.length();
            return true;
        }
        if (e.isCopy()) {             // Ctrl+C
            if (hasSel()) copy(text.substring(selStart(), selEnd()));
            return true;
        }
        if (e.isCut()) {              // Ctrl+X
            if (hasSel()) {
                copy(text.substring(selStart(), selEnd()));
                delete(selStart(), selEnd());
            }
            return true;
        }
        if (e.isPaste()) {            // Ctrl+V
            try {
                insert(Minecraft.getInstance().keyboardHandler.getClipboard());
            } catch (Throwable ignored) {
            }
            return true;
        }
        switch (keyCode) {
            case 262: // RIGHT
                // A plain arrow with a selection collapses to that edge instead of stepping; Ctrl
                // wins over Alt in the move below.
                if (!shift && hasSel() && !cmd && !alt) moveTo(selEnd(), false);
                else moveTo(cmd ? text.length() : alt ? wordRight(cur) : cur + 1, shift);
                break;
            case 263: // LEFT
                if (!shift && hasSel() && !cmd && !alt) moveTo(selStart(), false);
                else moveTo(cmd ? 0 : alt ? wordLeft(cur) : cur - 1, shift);
                break;
            // With one line, Up and Down act as Home and End.
            case 268: case 265: moveTo(0, shift); break;               // HOME / UP
            case 269: case 264: moveTo(text.length(), shift); break;   // END / DOWN
            case 259: // BACKSPACE
                // A selection wins over any modifier, so Ctrl+Backspace with a selection only
                // deletes the selection.
                if (hasSel()) delete(selStart(), selEnd());
                else if (cmd) delete(0, cur);
                else if (alt) delete(wordLeft(cur), cur);
                else delete(cur - 1, cur);
                break;
            case 261: // DELETE
                if (hasSel()) delete(selStart(), selEnd());
                else if (cmd) delete(cur, text.length());
                else if (alt) delete(cur, wordRight(cur));
                else delete(cur, cur + 1);
                break;
            // Without Ctrl, any unmapped key returns false.
            default:
                // unmapped Ctrl+key: swallowed, except Enter / keypad Enter /
                // Escape, which must reach the host handlers
                return cmd && keyCode != 257 && keyCode != 335 && keyCode != 256;
        }
        return true;
    }

    /** Text index nearest to a pixel x relative to the text origin. */
    private int indexAt(Font font, int relX) {
        // Widths grow with each added character, so the distance falls and then rises; the loop
        // stops at the first rise. An x left of the origin returns first.
        int best = first;
        int bestD = Integer.MAX_VALUE;
        for (int i = first; i <= text.length(); i++) {
            int d = Math.abs(Theme.width(font, text.substring(first, i)) - relX);
            if (d >= bestD) break;
            bestD = d;
            best = i;
        }
        return best;
    }

    /** Click at pixel x (relative to the text origin); double-click = word,
     *  triple = all, shift = extend the selection. */
    public void click(Font font, double relX, boolean shift) {
        int i = indexAt(font, (int) Math.round(relX));
        long now = System.currentTimeMillis();
        // Example: clicks 300 ms apart at indices 5 and 6 raise the count to 2; a fourth rapid
        // click still selects all.
        clicks = (now - lastClick < 350 && Math.abs(i - lastClickIndex) <= 1) ? clicks + 1 : 1;
        lastClick = now;
        lastClickIndex = i;
        if (clicks >= 3) {
            anchor = 0;
            cur = text.length();
        } else if (clicks == 2) {
            // Grows outward over word characters; clicking between two separators gives a == b,
            // which hasSel treats as no selection.
            int a = i, b = i;
            while (a > 0 && word(text.charAt(a - 1))) a--;
            while (b < text.length() && word(text.charAt(b))) b++;
            anchor = a;
            cur = b;
        } else moveTo(i, shift);
        lastType = now;
    }

    /** Drag: extend the selection toward the mouse. */
    public void drag(Font font, double relX) {
        // After a double or triple click, dragging leaves the word or full selection untouched.
        if (clicks != 1) return;
        int i = indexAt(font, (int) Math.round(relX));
        if (anchor < 0) anchor = cur;
        cur = i;
    }

    /**
     * Scrolls the visible window to keep the caret in view, then draws the
     * selection band, text, and caret.
     */
    public void render(GuiGraphicsExtractor g, Font font,
                       int tx, int ty, int top, int bottom, int maxW, int selColor, int caretColor) {
        // Pulls the window left to the caret, pushes it right until the caret fits in maxW, then
        // widens it leftward when the tail leaves spare room, as after deletions.
        if (cur < first) first = cur;
        while (first < cur && Theme.width(font, text.substring(first, cur)) > maxW) first++;
        if (first > 0 && Theme.width(font, text.substring(first)) < maxW) {
            while (first > 0 && Theme.width(font, text.substring(first - 1)) <= maxW) first--;
        }
        // end is the last index whose prefix from first still fits in maxW.
        int end = first;
        while (end < text.length() && Theme.width(font, text.substring(first, end + 1)) <= maxW) end++;
        if (hasSel()) {
            // The selection is clamped to the visible range, so off-screen parts draw no band.
            int a = Math.max(first, Math.min(end, selStart()));
            int b = Math.max(first, Math.min(end, selEnd()));
            int ax = tx + Theme.width(font, text.substring(first, a));
            int bx = tx + Theme.width(font, text.substring(first, b));
            if (bx > ax) g.fill(ax, top, bx, bottom, selColor);
        }
        Theme.text(g, font, "§f" + text.substring(first, end), tx, ty, -1);
        long now = System.currentTimeMillis();
        // caret stays solid right after typing, then blinks
        if (now - lastType < 500 || (now / 530) % 2 == 0) {
            // The caret is clamped to the visible range, so it never draws past the text width.
            int c = tx + Theme.width(font, text.substring(first, Math.max(first, Math.min(end, cur))));
            g.fill(c, top, c + 1, bottom, caretColor);
        }
    }
}
