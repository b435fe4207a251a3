package com.jetbrains.codeWithMe.certpath;

import java.security.cert.X509Certificate;

/**
 * A chain that validated against a trusted root, seen by its end-entity certificate.
 */
public class ChainVerificationResult {
  private final X509Certificate certificate;

  ChainVerificationResult(X509Certificate certificate) {
    this.certificate = certificate;
  }

  public X509Certificate getCertificate() {
    return certificate;
  }
}
