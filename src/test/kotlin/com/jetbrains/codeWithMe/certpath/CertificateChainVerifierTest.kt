/*
 * Builds a three-level chain of root, intermediate and leaf at test time, using freshly generated
 * RSA keys and a small hand-written DER encoder, then checks what CertificateChainVerifier accepts
 * and why it refuses. Each certificate is created when the test instance is constructed and,
 * unless from and to are given, is valid from one day before creation to one day after. A chain is
 * passed as the DER certificates concatenated leaf first. refusal takes the
 * CertPathValidatorException reason wrapped inside the CertPathException, so each refused case is
 * identified by its reason and not just by the throw. The last test wraps the same chain in a
 * ServiceToken string and expects it to be refused.
 */
package com.jetbrains.codeWithMe.certpath

import java.io.ByteArrayInputStream
import java.math.BigInteger
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.Signature
import java.security.cert.CertPathValidatorException
import java.security.cert.CertPathValidatorException.BasicReason
import java.security.cert.CertificateFactory
import java.security.cert.PKIXReason
import java.security.cert.X509Certificate
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.TimeZone
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class CertificateChainVerifierTest {
  // Minimal DER writer for test-made X.509 v3 certificates signed with SHA256withRSA.
  private fun der(tag: Int, vararg parts: ByteArray): ByteArray {
    val body = parts.fold(ByteArray(0)) { a, b -> a + b }
    val n = body.size
    // DER lengths: below 0x80 in one byte, up to 0xFF as 0x81 plus one byte, otherwise 0x82 plus
    // two bytes. This covers bodies up to 65535 bytes; for example, a 300-byte body gets 0x82 0x01
    // 0x2C.
    val length = when {
      n < 0x80 -> byteArrayOf(n.toByte())
      n < 0x100 -> byteArrayOf(0x81.toByte(), n.toByte())
      else -> byteArrayOf(0x82.toByte(), (n shr 8).toByte(), n.toByte())
    }
    return byteArrayOf(tag.toByte()) + length + body
  }

  private fun bytes(vararg b: Int) = ByteArray(b.size) { b[it].toByte() }
  /**
   * A name with a single attribute holding cn as a UTF8String, tag 0x0c.
   */
  private fun name(cn: String) = der(0x30, der(0x31, der(0x30, der(0x06, bytes(0x55, 4, 3)), der(0x0c, cn.toByteArray()))))
  /**
   * A UTCTime with a two-digit year, formatted in UTC as the trailing Z requires.
   */
  private fun time(millis: Long) = der(0x17, SimpleDateFormat("yyMMddHHmmss'Z'").apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date(millis)).toByteArray())
  private val sha256WithRsa = der(0x30, der(0x06, bytes(0x2a, 0x86, 0x48, 0x86, 0xf7, 0x0d, 1, 1, 11)), der(0x05))
  /**
   * Context tag [3] holds the v3 extensions; this one marks the certificate as a CA and is added
   * only when ca is true.
   */
  private val caExtension = der(0xa3, der(0x30, der(0x30, der(0x06, bytes(0x55, 0x1d, 0x13)), der(0x01, bytes(0xff)), der(0x04, der(0x30, der(0x01, bytes(0xff)))))))

  private fun certificate(cn: String, key: KeyPair, issuer: String, issuerKey: KeyPair, ca: Boolean, from: Long = -DAY, to: Long = DAY): ByteArray {
    val now = System.currentTimeMillis()
    // Version [0] with value 2 means X.509 v3, and the serial number is the creation time in
    // milliseconds. key.public.encoded is already a DER SubjectPublicKeyInfo, so it goes in as is.
    val tbs = der(0x30, der(0xa0, der(0x02, bytes(2))), der(0x02, BigInteger.valueOf(now).toByteArray()), sha256WithRsa,
                  name(issuer), der(0x30, time(now + from), time(now + to)), name(cn), key.public.encoded,
                  if (ca) caExtension else ByteArray(0))
    // Signed with the issuer's private key; for the root, issuer and subject key are the same
    // pair, which makes it self-signed.
    val signature = Signature.getInstance("SHA256withRSA").run { initSign(issuerKey.private); update(tbs); sign() }
    // The first byte of the BIT STRING content is the count of unused bits, here 0.
    return der(0x30, tbs, sha256WithRsa, der(0x03, byteArrayOf(0) + signature))
  }

  private fun x509(der: ByteArray) = CertificateFactory.getInstance("X.509").generateCertificate(ByteArrayInputStream(der)) as X509Certificate

  private fun refusal(verifier: CertificateChainVerifier, chain: ByteArray) =
    (assertThrows<CertPathException> { verifier.verifyFull(chain, emptySet(), false) }.cause as CertPathValidatorException).reason

  @Test
  fun `verifier with a test-made root accepts a chain signed in order and gives its leaf`() {
    // The only trusted certificate is the test root; the result's certificate is the leaf, the
    // first one in the chain.
    val verified = CertificateChainVerifier(setOf(x509(root)), false).verifyFull(leaf + intermediate + root, emptySet(), false)
    assertEquals(x509(leaf), verified.certificate)
  }

  @Test
  fun `chains from another root, with a broken signature or expired are refused`() {
    val verifier = CertificateChainVerifier(setOf(x509(root)), false)
    val otherRoot = certificate("Other Root", otherKey, "Other Root", otherKey, true)
    // Same subject name and key as the real intermediate, so the leaf's signature still checks;
    // only the root differs, which gives NO_TRUST_ANCHOR.
    val otherIntermediate = certificate("Test Intermediate", intermediateKey, "Other Root", otherKey, true)
    assertEquals(PKIXReason.NO_TRUST_ANCHOR, refusal(verifier, leaf + otherIntermediate + otherRoot))

    // The last DER byte is the last byte of the leaf's signature, so the certificate still parses
    // but its signature fails to verify.
    val broken = leaf.copyOf().also { it[it.size - 1] = (it[it.size - 1] + 1).toByte() }
    assertEquals(BasicReason.INVALID_SIGNATURE, refusal(verifier, broken + intermediate + root))

    // Valid from three days ago to one day ago: the date is the only check that fails, giving
    // EXPIRED.
    val expired = certificate("Test Leaf", leafKey, "Test Intermediate", intermediateKey, false, -3 * DAY, -DAY)
    assertEquals(BasicReason.EXPIRED, refusal(verifier, expired + intermediate + root))
  }

  @Test
  fun `a licence token made outside the product maker's roots is refused`() {
    val payload = "{}".toByteArray()
    // The payload is signed with the leaf key, so the token's signature matches its chain and the
    // refusal has to come from the chain itself.
    val signature = Signature.getInstance("SHA256withRSA").run { initSign(leafKey.private); update(payload); sign() }
    val b64 = Base64.getEncoder()
    // Four parts joined by '-': standard Base64 never produces '-', so the parts can be split back
    // apart without ambiguity.
    val token = "LIC-${b64.encodeToString(payload)}-${b64.encodeToString(signature)}-${b64.encodeToString(leaf + intermediate + root)}"
    assertThrows<CertPathException> { ServiceToken(token) }

    // A token without its chain part is still refused with CertPathException.
    assertThrows<CertPathException> { ServiceToken(token.substringBeforeLast('-')) }
    // A chain part that is not Base64 fails earlier, with IllegalArgumentException.
    assertThrows<IllegalArgumentException> { ServiceToken(token.substringBeforeLast('-') + "-not*base64") }
  }

  companion object {
    private const val DAY = 24 * 3600 * 1000L
    /**
     * 1024-bit keys keep generation quick; the four key pairs are generated once per class, in the
     * companion.
     */
    private fun rsa() = KeyPairGenerator.getInstance("RSA").apply { initialize(1024) }.generateKeyPair()
    private val rootKey = rsa()
    private val intermediateKey = rsa()
    private val leafKey = rsa()
    private val otherKey = rsa()
  }

  /**
   * These are declared after sha256WithRsa and caExtension because certificate() reads those
   * fields; declared above them, they would run while those fields were still null.
   */
  private val root = certificate("Test Root", rootKey, "Test Root", rootKey, true)
  private val intermediate = certificate("Test Intermediate", intermediateKey, "Test Root", rootKey, true)
  private val leaf = certificate("Test Leaf", leafKey, "Test Intermediate", intermediateKey, false)
}
