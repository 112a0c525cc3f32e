/*
 * Shared constants: an empty string held as its own String object, and the PEM certificate begin
 * and end markers encoded as UTF-8 byte arrays.
 */
package com.garrobex.enterprise.p2e;

import java.nio.charset.Charset;

public final class Constant {
  public static final String EMPTY = new String();
  private static final byte[] X509CertificateBeginBytes = "-----BEGIN CERTIFICATE-----".getBytes(Charset.forName("UTF-8"));
  private static final byte[] X509CertificateEndBytes = "-----END CERTIFICATE-----".getBytes(Charset.forName("UTF-8"));
}
