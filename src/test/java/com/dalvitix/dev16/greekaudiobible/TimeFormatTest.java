/*
 * Checks that TimeFormat.format turns milliseconds into m:ss, and into h:mm:ss from one hour up.
 */
package com.dalvitix.dev16.greekaudiobible;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimeFormatTest {

    @Test
    public void minutesAndSecondsThenHours() {
        assertEquals("0:00", TimeFormat.format(0));
        // 59999 ms shows as 0:59, so a part second is dropped.
        assertEquals("0:59", TimeFormat.format(59999));
        assertEquals("1:05", TimeFormat.format(65000));
        assertEquals("59:59", TimeFormat.format(3599000));
        assertEquals("1:01:01", TimeFormat.format(3661000));
    }
}
