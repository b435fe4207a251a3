package com.jetbrains.codeWithMe.certpath;

/**
 * A certificate chain or a licence token that does not pass its check.
 */
public class CertPathException extends Exception {
  public CertPathException(String message) {
    super(message);
  }

  public CertPathException(String message, Throwable cause) {
    super(message, cause);
  }
}
