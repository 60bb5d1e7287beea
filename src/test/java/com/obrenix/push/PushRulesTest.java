/*
 * Plain JUnit tests of the payload and cadence rules. PushPayload.parse and PushPayload.text are
 * checked with a fixed clock, and PushCadence.admit is checked with explicit hours and send
 * history. Each parse case starts from a valid payload and changes or removes one key, so a null
 * result points to that single field.
 */
package com.obrenix.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;

/** The payload and cadence rules that a received push passes. */
public class PushRulesTest {
  /**
   * A fixed clock, so expiry and cadence bounds are exact rather than tied to the real time.
   */
  private static final long NOW = 1_800_000_000_000L;
  private static final long DAY = 86_400_000L;

  private static Map<String, String> data(String key, String value) {
    final Map<String, String> data = Host.push("0123456789abcdef0123456789abcdef", "news");
    // The expiry is reset to one hour after NOW, because Host.push bases it on the real clock.
    data.put("ps_exp", Long.toString(NOW + 3_600_000L));
    if (value == null) {
      data.remove(key);
    } else {
      data.put(key, value);
    }
    return data;
  }

  private static PushPayload parse(String key, String value) {
    return PushPayload.parse(data(key, value), NOW);
  }

  @Test
  public void parseChecksVersionIdScopeAndCategory() {
    assertNotNull(parse("ps_v", "1"));
    assertNull(parse("ps_v", "2"));
    assertNull(parse("ps_id", "0123456789ABCDEF0123456789ABCDEF"));
    assertNull(parse("ps_scope", "5c".repeat(31)));
    assertNull(parse("ps_category", "ads"));
    assertNull(PushPayload.parse(null, NOW));
  }

  @Test
  public void parseAcceptsOnlyAnExpiryWithinTheWindow() {
    assertNull(parse("ps_exp", Long.toString(NOW)));
    // The accepted expiry runs from just after NOW up to and including NOW + 21,900,000 ms, which
    // is 6 hours 5 minutes. An expiry at NOW is refused, and so is one a millisecond past the
    // bound.
    assertNotNull(parse("ps_exp", Long.toString(NOW + 21_900_000L)));
    assertNull(parse("ps_exp", Long.toString(NOW + 21_900_001L)));
    assertNull(parse("ps_exp", "-1"));
  }

  @Test
  public void parseChecksRouteTabAndIndex() {
    final Map<String, String> home = data("ps_route", "home");
    home.remove("ps_tab");
    home.remove("ps_index");
    final PushPayload payload = PushPayload.parse(home, NOW);
    assertEquals("", payload.tab);
    assertEquals(0, payload.index);
    home.put("ps_index", "1");
    assertNull(PushPayload.parse(home, NOW));
    assertNull(parse("ps_route", "shop"));
    assertNull(parse("ps_tab", "calendar"));
    assertNotNull(parse("ps_index", "5"));
    assertNull(parse("ps_index", "6"));
    final Map<String, String> attendance = data("ps_tab", "attendance");
    attendance.put("ps_index", "28");
    assertNotNull(PushPayload.parse(attendance, NOW));
    attendance.put("ps_index", "29");
    assertNull(PushPayload.parse(attendance, NOW));
    // A value beyond int range is refused rather than wrapped.
    attendance.put("ps_index", "9999999999");
    assertNull(PushPayload.parse(attendance, NOW));
  }

  @Test
  public void textRefusesEmptyLongAndControlCharacters() {
    assertEquals("Hello", PushPayload.text("Hello", 5));
    assertNull(PushPayload.text("Hello!", 5));
    assertNull(PushPayload.text("", 5));
    assertNull(PushPayload.text(null, 5));
    assertNull(PushPayload.text("a\nb", 5));
  }

  @Test
  public void admitKeepsHoursDailyGapAndWeeklyLimit() {
    assertTrue(PushCadence.admit(NOW, 0L, 10, null));
    assertTrue(PushCadence.admit(NOW, 0L, 20, new long[0]));
    assertFalse(PushCadence.admit(NOW, 0L, 9, null));
    assertFalse(PushCadence.admit(NOW, 0L, 21, null));
    // The daily gap is at least 24 hours: exactly one day after the last send is admitted, and one
    // millisecond less is refused.
    assertFalse(PushCadence.admit(NOW, NOW - DAY + 1, 12, null));
    assertTrue(PushCadence.admit(NOW, NOW - DAY, 12, null));
    assertFalse(PushCadence.admit(NOW, NOW + 1, 12, null));
    // Two sends within the week plus one exactly seven days old is admitted, but three sends
    // within three days is refused. A future timestamp in the history also refuses.
    assertTrue(PushCadence.admit(NOW, 0L, 12, new long[] {NOW - DAY, NOW - 2 * DAY, NOW - 7 * DAY}));
    assertFalse(PushCadence.admit(NOW, 0L, 12, new long[] {NOW - DAY, NOW - 2 * DAY, NOW - 3 * DAY}));
    assertFalse(PushCadence.admit(NOW, 0L, 12, new long[] {NOW + 1}));
  }
}
