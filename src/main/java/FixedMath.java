import java.util.Random;

/**
 * Fixed point arithmetic on longs with 1.0 = 1000000 (six decimal places), as the phone has no
 * floating point.
 */
public class FixedMath {
  static final long ONE = 1000000L;
  private static final Random random = new Random();

  /** 1.5 * 2.0 = 3.0: mul(1500000, 2000000) gives 3000000. */
  static long mul(long a, long b) {
    return a * b / ONE;
  }

  /** 4.5 / 3.0 = 1.5: div(4500000, 3000000) gives 1500000. */
  static long div(long a, long b) {
    return a * ONE / b;
  }

  /** The whole part, cut towards zero: 4.5 gives 4. */
  static long toInt(long a) {
    return a / ONE;
  }

  static long fromInt(long n) {
    return n * ONE;
  }

  static long toFixed(long n) {
    return fromInt(n);
  }

  /** The part after the point: 4.5 gives 0.5. */
  static long frac(long a) {
    return a % ONE;
  }

  /** a/b as a fixed point value: ratio(500, 1000) gives 500000. */
  static long ratio(int a, long b) {
    return (a * ONE) / b;
  }

  /** The value with places decimals, rounded: format(12345600, 3) gives "12.346". */
  static String format(long value, int places) {
    long scale = 1;
    for (int i = places; i < 6; i++)
      scale *= 10;
    boolean negative = value < 0;
    long v = ((negative ? -value : value) + scale / 2) / scale;
    StringBuffer sb = new StringBuffer();
    long unit = ONE / scale;
    sb.append(v / unit);
    if (places > 0) {
      String fraction = String.valueOf(unit + v % unit);
      sb.append('.').append(fraction.substring(1));
    }
    if (negative)
      sb.insert(0, '-');
    return sb.toString();
  }

  /**
   * Writes the whole part of value into the first count chars, right aligned and keeping its
   * last count digits. Leading zeros become blanks when blank is true: 87.9 with 3 gives " 87".
   */
  static void toChars(long value, char[] chars, int count, boolean blank) {
    long n = toInt(value);
    if (n < 0)
      n = -n;
    for (int i = count - 1; i >= 0; i--) {
      chars[i] = (char) ('0' + (int) (n % 10));
      n /= 10;
      if (blank && n == 0) {
        for (int j = i - 1; j >= 0; j--)
          chars[j] = ' ';
        break;
      }
    }
  }

  /** A random fraction from 0 up to, not including, 1.0. */
  static long randomFraction() {
    return random.nextInt((int) ONE);
  }

  /** A random whole number from 0 to n - 1. */
  static int randomInt(int n) {
    return random.nextInt(n);
  }
}
