package com.garrobex.enterprise.p2e.util;

import androidx.annotation.Nullable;

/**
 * Utility methods for Strings, otherwise not available on the platform's {@link java.lang}
 * package.
 *
 */
public class StringUtils {

  /**
   * Returns whether the input string is {@code null}, empty or only whitespace.
   *
   * @param str input string, possibly {@code null}
   *
   * @return whether the input string is {@code null}, empty or only whitespace
   */
  public static boolean isBlank(@Nullable String str) {
    // trim() strips only characters up to U+0020, so a string made only of other Unicode spaces
    // counts as not blank.
    return str == null || str.trim().isEmpty();
  }

}
