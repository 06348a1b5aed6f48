/*
 * Checks the date helpers in Utils against one instant: .NET ticks to Unix milliseconds and back,
 * plus formatting and parsing dates as strings.
 */
package net.brilazo.yottatenant.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    // 2020-03-15T00:00:00Z in .NET ticks and in Unix milliseconds.
    private static final long TICKS = 637198272000000000L;
    /**
     * Ticks count 100 ns from year 1, so 1584230400000 ms × 10000 + 621355968000000000 gives
     * 637198272000000000, the TICKS above.
     */
    private static final long MILLIS = 1584230400000L;

    @Test
    public void ticksAndDatesConvertBothWays() {
        assertEquals(MILLIS, Utils.getDate(TICKS).getTime());
        assertEquals(TICKS, Utils.getTicksFromMilli(MILLIS));
        assertEquals("03/15/2020", Utils.getDateFromTicks(TICKS, true));
        assertEquals("03/15/2020", Utils.getFormatedDate("2020-03-15", "MM/dd/yyyy", "yyyy-MM-dd"));
        // A null date gives an empty string rather than an exception.
        assertEquals("", Utils.getFormatedDate(null, "MM/dd/yyyy", "yyyy-MM-dd"));
        assertEquals(1584230400000L, Utils.getDateFromString("Sun, 15 Mar 2020 00:00:00 +0000",
                "E, dd MMM yyyy HH:mm:ss Z").getTime());
    }
}
