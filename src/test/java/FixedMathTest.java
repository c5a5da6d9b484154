/*
 * Checks FixedMath's arithmetic, rounding, digit output and random ranges against worked values.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class FixedMathTest {
  @Test
  public void arithmeticKeepsSixDecimalPlaces() {
    assertEquals(3000000L, FixedMath.mul(1500000L, 2000000L));
    // The product -52500000000000 divides back to -52500000, keeping the sign.
    assertEquals(-52500000L, FixedMath.mul(-1000000L, 52500000L));
    assertEquals(1500000L, FixedMath.div(4500000L, 3000000L));
    // the road's scroll: 6.0 * 225.0 / 300.0 is 4.5 px
    assertEquals(4500000L, FixedMath.mul(6000000L, FixedMath.div(225000000L, 300000000L)));
    assertEquals(4L, FixedMath.toInt(4500000L));
    assertEquals(500000L, FixedMath.frac(4500000L));
    assertEquals(3500000000L, FixedMath.toFixed(3500));
    assertEquals(500000L, FixedMath.ratio(500, 1000L));
  }

  @Test
  public void formatRoundsToThePlacesAsked() {
    assertEquals("12.346", FixedMath.format(12345600L, 3));
    // Rounding can carry into the fraction: 49999 plus the half unit 500 is 50499, cut to 50
    // thousandths, and 1000 + 50 printed without its first digit gives 050.
    assertEquals("0.050", FixedMath.format(49999L, 3));
    assertEquals("9.000", FixedMath.format(8999900L, 3));
    assertEquals("-1.500", FixedMath.format(-1500000L, 3));
    // With no places the scale is 1000000, so 12.6 rounds up to 13 and no point is written.
    assertEquals("13", FixedMath.format(12600000L, 0));
  }

  @Test
  public void toCharsRightAlignsTheWholePart() {
    char[] speed = new char[3];
    FixedMath.toChars(87900000L, speed, 3, true);
    assertEquals(" 87", new String(speed));
    FixedMath.toChars(0L, speed, 3, true);
    assertEquals("  0", new String(speed));
    char[] rpm = new char[5];
    FixedMath.toChars(950000000L, rpm, 5, false);
    assertEquals("00950", new String(rpm));
    // Only the last five digits of 123456 fit; the leading 1 is dropped.
    FixedMath.toChars(123456000000L, rpm, 5, true);
    assertEquals("23456", new String(rpm));
  }

  @Test
  public void randomValuesStayInTheirRanges() {
    for (int i = 0; i < 1000; i++) {
      long f = FixedMath.randomFraction();
      assertTrue(f >= 0 && f < 1000000L);
      int n = FixedMath.randomInt(10);
      assertTrue(n >= 0 && n < 10);
    }
  }
}
