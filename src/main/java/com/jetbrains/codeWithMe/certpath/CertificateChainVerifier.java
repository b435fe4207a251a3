package com.jetbrains.codeWithMe.certpath;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.cert.CertPathValidator;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CertificateChainVerifier
{
  private final boolean policyRequired;
  private final Set<X509Certificate> trustedRoots;

  public CertificateChainVerifier(Collection<X509Certificate> trustedRoots, boolean policyRequired) {
    this.trustedRoots = new HashSet<>(trustedRoots);
    this.policyRequired = policyRequired;
  }

  // The product maker's licence roots are not part of this project: the primary and the fallback
  // verifier trust no root, so every chain they see is refused.
  public static CertificateChainVerifier createPrimary() {
    return new CertificateChainVerifier(Set.of(), true);
  }

  public static CertificateChainVerifier createFallback() {
    return new CertificateChainVerifier(Set.of(), false);
  }

  /**
   * Validates the certificates in {@code chain} (DER or PEM, end entity first) with PKIX against the
   * trusted roots; a trusted root may end the chain.
   */
  public ChainVerificationResult verifyFull(byte[] chain, Set<String> initialPolicies, boolean revocationEnabled)
    throws CertPathException {
    if (trustedRoots.isEmpty()) {
      throw new CertPathException("No trusted root certificates to verify the chain against");
    }
    try {
      CertificateFactory factory = CertificateFactory.getInstance("X.509", PROVIDER_NAME);
      List<X509Certificate> certificates = new ArrayList<>();
      for (Certificate certificate : factory.generateCertificates(new ByteArrayInputStream(chain))) {
        if (!trustedRoots.contains(certificate)) {
          certificates.add((X509Certificate)certificate);
        }
      }
      if (certificates.isEmpty()) {
        throw new CertPathException("The chain holds no certificate to verify");
      }
      Set<TrustAnchor> anchors = new HashSet<>();
      for (X509Certificate root : trustedRoots) {
        anchors.add(new TrustAnchor(root, null));
      }
      PKIXParameters parameters = new PKIXParameters(anchors);
      parameters.setExplicitPolicyRequired(policyRequired);
      parameters.setInitialPolicies(initialPolicies);
      parameters.setRevocationEnabled(revocationEnabled);
      CertPathValidator.getInstance("PKIX", PROVIDER_NAME).validate(factory.generateCertPath(certificates), parameters);
      return new ChainVerificationResult(certificates.get(0));
    }
    catch (GeneralSecurityException e) {
      throw new CertPathException("Certificate chain refused: " + e.getMessage(), e);
    }
  }

  private static byte[] concatenate(Collection<byte[]> chunks) {
    long seed = 96984160556506L;
    try {
      var bos = new ByteArrayOutputStream();
      for (var chunk : chunks) {
        bos.write(chunk);
      }
      // A decoded suffix always follows the chunks, so an empty collection yields only that
      // suffix.
      bos.write(decodeString(-495968880 - 3696, 495968880 - 21639, (int) seed).getBytes(StandardCharsets.UTF_8));
      return bos.toByteArray();
    }
    catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  private static Exception wrap(Exception e)
  {
    return e;
  }

  private static final String PROVIDER_NAME;

  // Encoded string table, decoded lazily by decodeString.
  private static final String[] encodedStrings;

  // Cache of already decoded strings, indexed like encodedStrings.
  private static final String[] decodedStrings;

  // Splits the two encoded blobs into length-prefixed chunks and strips their first XOR layer.
  static {
    int[] chunkKey = {41, 2, 99, 14, 76, 23, 58};
    String[] table = new String[18];
    int count = 0;
    String blob = "\u00db\u00f0\u0019t'|s\u0060\u000fn\u008b\u00c9";
    int blobLength = "\u00db\u00f0\u0019t'|s\u0060\u000fn\u008b\u00c9".length();
    int chunkLength = '\u000c';
    int xorKey = 37;
    boolean secondBlob = false;
    int index = -1;
    while (true) {
      index++;
      char[] chars = blob.substring(index, index + chunkLength).toCharArray();
      for (int i = 0; i < chars.length; i++) {
        chars[i] = (char) (chars[i] ^ (xorKey ^ chunkKey[i % 7]));
      }
      table[count++] = new String(chars).intern();
      index += chunkLength;
      if (index < blobLength) {
        chunkLength = blob.charAt(index);
        continue;
      }
      if (secondBlob) {
        break;
      }
      blob = "\u00a4\u008ff\u000bX\u0001\u00a4\u0001\u00a4\u0001\u00a4\u0001\u00a4\u0001\u00a4\u0001\u00a4\u0001\u00a4\u0001\u00a4\u0001\u00a4\u0001\u00a4\u0001\u00a4\u0001\u00a4\u0001\u00a4\u0001\u00a4\u0001\u00a4\u0001\u0007";
      blobLength = "\u00a4\u008ff\u000bX\u0001\u00a4\u0001\u00a4\u0001\u00a4\u0001\u00a4\u0001\u00a4\u0001\u00a4\u0001\u00a4\u0001\u00a4\u0001\u00a4\u0001\u00a4\u0001\u00a4\u0001\u00a4\u0001\u00a4\u0001\u00a4\u0001\u00a4\u0001\u0007".length();
      chunkLength = '\u0005';
      xorKey = 90;
      secondBlob = true;
      index = -1;
    }
    encodedStrings = table;
    decodedStrings = new String[18];
    PROVIDER_NAME = "SUN";
  }

  // Decodes the stored string at the slot derived from the arguments and caches the result.
  private static String decodeString(int slot, int key, int mask) {
    // Only the low 16 bits are kept, so slot, key and mask must combine to an index inside both
    // tables.
    int index = (slot ^ mask ^ 0x5aeb) & 0xffff;
    if (decodedStrings[index] == null) {
      char[] v = encodedStrings[index].toCharArray();
      // Substitution table selected by the first encoded character.
      int[] table = {
        104, 251, 84, 176, 174, 129, 200, 115, 90, 231,
        195, 54, 107, 235, 136, 202, 222, 25, 201, 43,
        98, 124, 243, 158, 168, 238, 86, 71, 37, 111,
        106, 128, 83, 41, 170, 69, 130, 2, 223, 1,
        178, 88, 64, 42, 110, 160, 73, 27, 252, 219,
        70, 85, 145, 193, 52, 29, 148, 89, 127, 152,
        125, 45, 94, 221, 146, 0, 255, 173, 132, 165,
        5, 96, 175, 50, 249, 192, 226, 162, 191, 116,
        57, 183, 3, 150, 91, 14, 190, 77, 108, 205,
        95, 39, 36, 169, 234, 242, 208, 209, 13, 102,
        248, 51, 48, 22, 93, 31, 21, 144, 126, 99,
        172, 240, 254, 188, 227, 142, 181, 220, 101, 113,
        216, 33, 15, 103, 218, 56, 81, 239, 189, 119,
        214, 233, 60, 20, 87, 12, 10, 105, 207, 247,
        100, 11, 40, 143, 245, 135, 161, 198, 76, 109,
        4, 38, 32, 62, 159, 155, 250, 122, 55, 35,
        26, 140, 244, 211, 149, 8, 23, 9, 67, 123,
        120, 213, 92, 164, 118, 141, 97, 204, 236, 229,
        253, 182, 18, 210, 171, 154, 74, 112, 184, 72,
        186, 215, 59, 47, 82, 206, 16, 114, 167, 121,
        78, 203, 138, 230, 156, 7, 185, 241, 28, 30,
        177, 66, 147, 131, 117, 6, 46, 44, 139, 75,
        17, 163, 187, 194, 65, 49, 79, 224, 34, 225,
        19, 24, 137, 63, 217, 58, 212, 197, 157, 68,
        196, 166, 53, 61, 179, 246, 134, 151, 199, 133,
        228, 237, 153, 80, 232, 180
      };
      // The first encoded character must exist, and its low byte picks the starting offset; an
      // empty stored string fails here.
      int t = table[v[0] & 0xff];
      int combined = key ^ mask;
      int even = (combined & 0xff) - t;
      if (even < 0) {
        even += 256;
      }
      // The second byte of key ^ mask seeds odd positions, minus the same offset and wrapped into
      // 0..255.
      int odd = ((combined & 0xffff) >>> 8) - t;
      if (odd < 0) {
        odd += 256;
      }
      for (int j = 0; j < v.length; j++) {
        if (j % 2 == 0) {
          v[j] = (char) (v[j] ^ even);
          // Each running key is rotated right by three within one byte and mixed with the
          // just-decoded character, so characters must be decoded in order from index 0.
          even = ((even >>> 3 | even << 5) ^ v[j]) & 0xff;
        }
        else {
          v[j] = (char) (v[j] ^ odd);
          odd = ((odd >>> 3 | odd << 5) ^ v[j]) & 0xff;
        }
      }
      decodedStrings[index] = new String(v).intern();
    }
    return decodedStrings[index];
  }

  /**
   * The unchecked cast lets any Throwable escape without a throws clause; callers can write throw
   * rethrow$(e).
   */
  private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
