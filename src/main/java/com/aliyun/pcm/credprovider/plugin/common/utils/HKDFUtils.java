/*
 * Derives a 32-byte AES key from a secret ARN with HKDF-SHA256, and encrypts or decrypts text with
 * AES-GCM through Bouncy Castle. The sk value in the ARN is the input keying material, and the ARN
 * with its sk part stripped is the info. Both sides must therefore pass the same ARN and salt to
 * get the same key. concatByteArrays packs salt, nonce and ciphertext into one buffer, and a
 * reader must know the salt and nonce lengths to split it again.
 */
package com.aliyun.pcm.credprovider.plugin.common.utils;

import java.nio.charset.StandardCharsets;

import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.generators.HKDFBytesGenerator;
import org.bouncycastle.crypto.modes.GCMBlockCipher;
import org.bouncycastle.crypto.params.AEADParameters;
import org.bouncycastle.crypto.params.HKDFParameters;
import org.bouncycastle.crypto.params.KeyParameter;

public class HKDFUtils {

  /**
   * GCM tag length in bits. It is public and mutable, and encrypt and decrypt must see the same
   * value or tag checking fails. At 128 bits, 16 bytes are appended to each ciphertext.
   */
  public static int MacBitSize = 128;

  public static byte[] getByteKey(String secretArn, byte[] salt) {
    String sk = JwtUtils.getSkFromSecretArn(secretArn);
    byte[] secret = sk.getBytes(StandardCharsets.UTF_8);
    // Cuts ':sk:' and everything after it, so the secret itself is not fed in again as info.
    secretArn = JwtUtils.removeSkFromSecretArn(secretArn);
    byte[] info = secretArn.getBytes(StandardCharsets.UTF_8);
    HKDFBytesGenerator hkdfGen = new HKDFBytesGenerator(new SHA256Digest());
    HKDFParameters hkdfParams = new HKDFParameters(secret, salt, info);
    hkdfGen.init(hkdfParams);
    // Thirty-two bytes makes the cipher below run as AES-256.
    int keyLength = 32;
    byte[] derivedKey = new byte[keyLength];
    hkdfGen.generateBytes(derivedKey, 0, keyLength);
    return derivedKey;
  }

  public static byte[] encrypt(String text, byte[] key, byte[] nonce) {
    if (text == null || key == null || nonce == null) {
      throw new IllegalArgumentException("Input parameters cannot be null");
    }
    try {
      byte[] plainBytes = text.getBytes(StandardCharsets.UTF_8);
      GCMBlockCipher cipher = new GCMBlockCipher(new AESEngine());
      AEADParameters parameters = new AEADParameters(new KeyParameter(key), HKDFUtils.MacBitSize, nonce, null);
      cipher.init(true, parameters);
      // In encrypt mode the output size is the plaintext length plus the 16-byte tag, for example
      // 10 bytes of text give 26.
      byte[] encryptedBytes = new byte[cipher.getOutputSize(plainBytes.length)];
      int retLen = cipher.processBytes(plainBytes, 0, plainBytes.length, encryptedBytes, 0);
      // doFinal writes any remaining bytes and then the tag after the retLen bytes already
      // produced, filling the buffer sized above.
      cipher.doFinal(encryptedBytes, retLen);
      return encryptedBytes;
    } catch (Exception e) {
      throw new RuntimeException("Encryption failed: " + e.getMessage(), e);
    }
  }

  public static String decrypt(byte[] encryptedBytes, byte[] key, byte[] nonce) {
    if (encryptedBytes == null || key == null || nonce == null) {
      throw new IllegalArgumentException("Input parameters cannot be null");
    }
    try {
      GCMBlockCipher cipher = new GCMBlockCipher(new AESEngine());
      AEADParameters parameters = new AEADParameters(new KeyParameter(key), HKDFUtils.MacBitSize, nonce, null);
      cipher.init(false, parameters);
      // In decrypt mode getOutputSize subtracts the tag length, so 26 input bytes give a 10-byte
      // buffer that holds the plaintext exactly.
      byte[] decryptedBytes = new byte[cipher.getOutputSize(encryptedBytes.length)];
      int retLen = cipher.processBytes(encryptedBytes, 0, encryptedBytes.length, decryptedBytes, 0);
      // doFinal verifies the tag, and a wrong key, a wrong nonce or altered data makes it throw.
      // That error surfaces as the RuntimeException below.
      cipher.doFinal(decryptedBytes, retLen);
      return new String(decryptedBytes, StandardCharsets.UTF_8);
    } catch (Exception e) {
      throw new RuntimeException("Decryption failed: " + e.getMessage(), e);
    }
  }

  /**
   * Layout is salt, then nonce, then ciphertext. For example, 16, 12 and 26 bytes yield 54, with
   * the nonce starting at offset 16 and the ciphertext at 28.
   */
  public static byte[] concatByteArrays(byte[] salt, byte[] nonce, byte[] encryptedData) {
    byte[] result = new byte[salt.length + nonce.length + encryptedData.length];
    System.arraycopy(salt, 0, result, 0, salt.length);
    System.arraycopy(nonce, 0, result, salt.length, nonce.length);
    System.arraycopy(encryptedData, 0, result, salt.length + nonce.length, encryptedData.length);
    return result;
  }
}
