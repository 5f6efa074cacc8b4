/*
 * Maps null to an empty string and returns any other string as is.
 */
package com.welbelia.mobile.util;

public class StringUtils {
  public static String nomalizeString(String str) {
    return str == null ? "" : str;
  }
}
