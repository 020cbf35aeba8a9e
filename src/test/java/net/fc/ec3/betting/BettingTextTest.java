/*
 * Pins the money and clock text of Betting: fmt with its signed and tag forms, parseAmount on
 * server and typed input, and fmtClock.
 */
package net.fc.ec3.betting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The money text every notice, command and HUD line uses: what {@code fmt} shows, {@code parseAmount} reads back. */
class BettingTextTest {

    @Test
    void fmtIsCompactAndReadsBackAsThePaidAmount() {
        assertEquals("950", Betting.fmt(950));
        assertEquals("46.9K", Betting.fmt(46_900));
        assertEquals("1.23B", Betting.fmt(1_234_567_890));
        assertEquals("1M", Betting.fmt(999_999));
        assertEquals("-2.5M", Betting.fmt(-2_500_000));
        assertEquals("+1.5K", Betting.fmtSigned(1_500));
        assertEquals("0.3M", Betting.fmtTag(300_000));
        // a payout is rounded to what fmt shows, so the /pay and its notice agree
        for (long v = 1_000; v < 50_000_000_000_000L; v = v * 13 / 7 + 17) {
            // v climbs by about 13/7 per step, from 1K to just under 50T, so every suffix band and
            // many digit counts are covered; parsing fmt's text in either case must give
            // roundEven(v), the value a payout is rounded to.
            String shown = Betting.fmt(v);
            assertEquals(Betting.roundEven(v), Betting.parseAmount(shown.toLowerCase()), v + " shown as " + shown);
            assertEquals(Betting.roundEven(v), Betting.parseAmount(shown), v + " shown as " + shown);
        }
    }

    @Test
    void parseAmountReadsTheServerAndTypedForms() {
        // The suffixes k, m, b and t scale by thousands; spaces, commas and a leading $ are
        // allowed, and null, empty or malformed text gives zero or less.
        assertEquals(2_000_000, Betting.parseAmount("2m"));
        assertEquals(46_900, Betting.parseAmount("46.9 K"));
        // Cents are dropped, so 1,234.50 reads as 1,234, and a bare trailing point is allowed.
        assertEquals(1_234, Betting.parseAmount("1,234.50"));
        assertEquals(1_000, Betting.parseAmount("1,000."));
        assertEquals(3_000_000_000L, Betting.parseAmount("$3B"));
        assertEquals(2_000_000_000_000L, Betting.parseAmount("2t"));
        for (String bad : new String[]{null, "", "abc", "m", "1.2.3", "2x"})
            assertTrue(Betting.parseAmount(bad) <= 0, bad);
    }

    @Test
    void clockIsMinutesAndSecondsRoundedUp() {
        // Negative time shows as 0:00, 60,001 ms rounds up to 1:01, and a full hour adds an hours
        // field.
        assertEquals("0:00", Betting.fmtClock(-5));
        assertEquals("1:01", Betting.fmtClock(60_001));
        assertEquals("1:00:00", Betting.fmtClock(3_600_000));
    }
}
