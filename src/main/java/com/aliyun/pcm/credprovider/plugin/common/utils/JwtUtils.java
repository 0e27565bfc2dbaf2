/*
 * Issues and checks HMAC-SHA256 JWTs. Their key is the SHA-256 of the ARN's sk value joined with
 * the endpoint host minus its region part. Also parses colon-separated ARN fields. generateToken
 * sets the issuer to the ARN without its sk part, the subject to the app name, the audience to
 * PCM, and a validity window starting now. verifyToken rebuilds the same key and requires no
 * issuer or audience, so both sides must pass the same ARN, endpoint and region.
 */
package com.aliyun.pcm.credprovider.plugin.common.utils;

import com.auth0.jwt.JWT;
import com.auth0.jwt.JWTVerifier;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.interfaces.DecodedJWT;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JwtUtils {
  protected static Logger log = LoggerFactory.getLogger(JwtUtils.class);

  public static String generateToken(String secretArn, String pcmEndpoint, String regionId, String appName, long expirationMilliSeconds) {
    byte[] keyBytes = getKeyBytes(secretArn, pcmEndpoint, regionId);
    Algorithm algorithm = Algorithm.HMAC256(keyBytes);
    String iss = removeSkFromSecretArn(secretArn);
    // The three dates read the clock separately. Expiry is now plus expirationMilliSeconds, and
    // the JWT stores whole seconds.
    return JWT.create()
        .withIssuer(iss)
        .withSubject(appName)
        .withAudience("PCM")
        .withExpiresAt(new Date(System.currentTimeMillis() + expirationMilliSeconds))
        .withNotBefore(new Date(System.currentTimeMillis()))
        .withIssuedAt(new Date(System.currentTimeMillis()))
        .sign(algorithm);
  }

  public static boolean verifyToken(String token, String secretName, String pcmEndpoint, String regionId) {
    try {
      // The value passed as secretName is parsed as an ARN here, so it must carry the sk part for
      // the key to match.
      byte[] secretKey = getKeyBytes(secretName, pcmEndpoint, regionId);
      JWTVerifier verifier = JWT.require(Algorithm.HMAC256(secretKey)).build();
      DecodedJWT jwt = verifier.verify(token);
      log.debug("Subject: {}", jwt.getSubject());
      log.debug("Audience: {}", jwt.getAudience());
      log.debug("Expires At: {}", jwt.getExpiresAt());
      return true;
    } catch (Exception e) {
      log.warn("Invalid token: ", e);
    }
    return false;
  }

  public static byte[] getKeyBytes(String secretArn, String pcmEndpoint, String regionId) {
    String skValue = getSkFromSecretArn(secretArn);
    String pcmPureEndpoint = getPureEndpoint(pcmEndpoint, regionId);
    // Plain concatenation with no separator before hashing.
    String key = skValue + pcmPureEndpoint;
    byte[] keyBytes = null;
    try {
      keyBytes = getSecureKey(key);
    } catch (NoSuchAlgorithmException e) {
      throw new RuntimeException(e);
    }
    return keyBytes;
  }

  protected static String getPureEndpoint(String pcmEndpoint, String regionId) {
    String endpointWithoutScheme = pcmEndpoint.replaceFirst("^https://", "");
    String host = endpointWithoutScheme.split("/")[0];
    String regionStr = "-" + regionId;
    return host.replace(regionStr, "");
  }

  public static String getAkFromSecretArn(String secretArn) {
    // Returns the segment after the first 'akid' segment, for example a:akid:K1:sk:S1 gives K1.
    // The result is empty when 'akid' is absent or is the last segment.
    String[] parts = secretArn.split(":");
    String akValue = "";
    for (int i = 0; i < parts.length; i++) {
      if ("akid".equals(parts[i]) && i + 1 < parts.length) {
        akValue = parts[i + 1];
        break;
      }
    }
    return akValue;
  }

  public static String getSkFromSecretArn(String secretArn) {
    // String.split drops trailing empty strings, so an ARN ending in ':sk:' leaves 'sk' last and
    // yields an empty value.
    String[] parts = secretArn.split(":");
    String skValue = "";
    for (int i = 0; i < parts.length; i++) {
      if ("sk".equals(parts[i]) && i + 1 < parts.length) {
        skValue = parts[i + 1];
        break;
      }
    }
    return skValue;
  }

  public static String removeSkFromSecretArn(String secretArn) {
    // The match needs a colon before sk, so an ARN starting with 'sk:' is returned whole, even
    // though getSkFromSecretArn still finds its value.
    int skIndex = secretArn.indexOf(":sk:");
    if (skIndex != -1) {
      // 截取到 sk: 之前的部分
      return secretArn.substring(0, skIndex);
    }
    // 若不存在 sk:，返回原字符串
    return secretArn;
  }

  /**
   * Always 32 bytes whatever the input length, and this digest is the HMAC key.
   */
  public static byte[] getSecureKey(String secretKey) throws NoSuchAlgorithmException {
    MessageDigest md = MessageDigest.getInstance("SHA-256");
    return md.digest(secretKey.getBytes(StandardCharsets.UTF_8));
  }
}
