package com.garrobex.enterprise.p2e.util;

/**
 * Provides various helper functions and utilities for working with "usage information."
 * These only exist to reduce the clutter in other classes when formatting strings.
 *
 *
 */
public class UsageInfoUtils {

  /**
   * Generate a string representing a "usage" of a single summary variable.
   *
   * @param pcnt the "percent full" value
   * @param nonSsl the non-SSL count
   * @param bytes the number of bytes used
   * @param max the size of the queue, in bytes
   * @return the formatted string, utilizing common elements / units
   */
  public static String formatUsage(long pcnt, long nonSsl,long bytes, long max) {
    StringBuilder builder = new StringBuilder();
    builder.append(pcnt);
    builder.append(" (");
    builder.append(String.format("%d", nonSsl));
    builder.append(") [");
    // Example: 42, 3, 512, 1048576 gives "42 (3) [0.5 KB (1024 KB)]".
    builder.append(formatKilobytes(bytes / 1024.0f));
    builder.append(" KB (");
    builder.append(formatKilobytes(max / 1024.0f));
    builder.append(" KB)]");

    return builder.toString();
  }

  public static String formatKilobytes(float kilobytes) {
    if (kilobytes >= 1.0f) {
      // At 1 or more, the value is rounded to a whole number (1.5 becomes 2). Smaller values,
      // including negatives, keep one decimal, written in the default locale's format.
      return String.format("%d", Math.round(kilobytes));
    } else {
      return String.format("%.1f", kilobytes);
    }
  }
}
