/*
 * Tests DateUtil's list formats on the server's "yyyy-MM-dd HH:mm:ss" strings and on epoch
 * seconds, including what it returns for input it cannot parse.
 */
package com.mirono.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.TimeZone;

import org.junit.Test;

public class DateUtilTest {

	@Test
	public void formatsServerDatesForTheLists() {
		assertEquals("02:07 PM", DateUtil.getTimeString("2014-03-05 14:07:00"));
		// With false the clock is 24-hour, and midnight shows as 24, not 00.
		assertEquals("24:00", DateUtil.getTimeString("2014-03-05 00:00:00", false));
		assertEquals("03/05/14", DateUtil.formatFileListItem("2014-03-05 14:07:00"));
		assertEquals("Mar 05' 14", DateUtil.formatAlertListItem("2014-03-05 14:07:00"));
		// An unparseable string gives null from toDate and -1 from getTimestamp.
		assertNull(DateUtil.toDate("5 March"));
		assertEquals(-1, DateUtil.getTimestamp("5 March"));
	}

	@Test
	public void readsEpochSecondsAndWritesMilliseconds() {
		TimeZone tz = TimeZone.getDefault();
		// Epoch values depend on the zone, so the default zone is pinned to UTC and restored in
		// finally. 1394028420 s is 14:07:00 UTC, and getTimestamp returns it times 1000, in
		// milliseconds.
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		try {
			assertEquals("Mar 05' 14", DateUtil.formatTimelineListItem(1394028420L));
			assertEquals("02:07 PM", DateUtil.getTimeString(1394028420L));
			assertEquals(1394028420000L, DateUtil.getTimestamp("2014-03-05 14:07:00"));
		} finally {
			TimeZone.setDefault(tz);
		}
	}
}
