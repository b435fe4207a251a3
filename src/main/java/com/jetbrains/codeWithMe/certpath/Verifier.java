package com.jetbrains.codeWithMe.certpath;

import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.Signature;

/**
 * Checks a SHA-256 RSA signature of data against the public key of a verified certificate.
 */
public class Verifier {
  private final Signature signature;

  public Verifier() throws GeneralSecurityException {
    signature = Signature.getInstance("SHA256withRSA");
  }

  public void initVerify(PublicKey key) throws GeneralSecurityException {
    signature.initVerify(key);
  }

  public void update(byte[] data, int offset, int length) throws GeneralSecurityException {
    signature.update(data, offset, length);
  }

  public boolean verify(byte[] signatureBytes) throws GeneralSecurityException {
    return signature.verify(signatureBytes);
  }
}
