/*
 * Holds one access-key credential and the secret metadata it came from, and carries the lookup
 * outcome back to callers through code and message. response2Cred builds an instance from a server
 * JSON reply. setExpiration derives the expiry from createTime plus rotationInterval, and
 * isPasswordExpired compares that expiry with the current UTC time. toString and the static mask
 * helpers keep only the ends of a secret key for printing, while toJson serializes through
 * fastjson with nothing masked.
 */
package com.aliyun.pcm.credprovider.plugin.common.cred;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.annotation.JSONField;

import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeParseException;
import java.util.Random;

public class PcmCredentials {

    /**
     * Each JSONField name is the PascalCase key that fastjson binds when reading a reply in
     * response2Cred or writing this object in toJson.
     */
    @JSONField(name = "RequestId")
    private String requestId;
    @JSONField(name = "SecretName")
    private String secretName;
    @JSONField(name = "CreateTime")
    private String createTime;
    @JSONField(name = "SecretData")
    private String secretData;
    /**
     * Hours added to createTime by setExpiration; it must be non-null there, since unboxing a null
     * Integer throws NullPointerException.
     */
    @JSONField(name = "RotationInterval")
    private Integer rotationInterval;
    /**
     * ISO-8601 offset date-time string, set by setExpiration, by its setter or from JSON, and
     * parsed by isPasswordExpired.
     */
    @JSONField(name = "Expiration")
    private String expiration;
    @JSONField(name = "AccessKeyId")
    private String accessKeyId;
    @JSONField(name = "AccessKeySecret")
    private String accessKeySecret;
    @JSONField(name = "IsInitCredential")
    private boolean isInitCredential = false;
    @JSONField(name = "Code")
    private String code;
    @JSONField(name = "Message")
    private String message;

    public PcmCredentials(String accessKeyId, String accessKeySecret) {
        this.accessKeyId = accessKeyId;
        this.accessKeySecret = accessKeySecret;
    }

    public PcmCredentials(String requestId, String secretName, String createTime, String secretData,
                          Integer rotationInterval, String accessKeyId, String accessKeySecret) {
        this.requestId = requestId;
        this.secretName = secretName;
        this.createTime = createTime;
        this.secretData = secretData;
        this.rotationInterval = rotationInterval;
        this.accessKeyId = accessKeyId;
        this.accessKeySecret = accessKeySecret;

    }
    /**
     * Returns true only once the current UTC instant is strictly past expiration; isAfter compares
     * instants, so any stored offset works. A malformed value is rethrown as RuntimeException, and
     * a null one fails inside parse.
     */
    public boolean isPasswordExpired() {
        try {
            OffsetDateTime expiredDateTime = OffsetDateTime.parse(this.expiration);
            OffsetDateTime now = OffsetDateTime.now(ZoneOffset.UTC);
            return now.isAfter(expiredDateTime);
        } catch (DateTimeParseException e) {
            throw new RuntimeException("Invalid create time format: " + createTime, e);
        }
    }

    @Override
    public String toString() {
        // Only the masked form of accessKeySecret appears here, and secretData is left out.
        return "------------------------------------------------------------------------\n" +
                "PcmCredentials{" +
                "\nrequestId='" + requestId + '\'' +
                ",\nsecretName='" + secretName + '\'' +
                ",\ncreateTime='" + createTime + '\'' +
                ",\nrotationInterval=" + rotationInterval +
                ",\nexpiration='" + expiration  + '\'' +
                "\naccessKeyId='" + accessKeyId + '\'' +
                ",\naccessKeySecret='" + maskSkValue(accessKeySecret) + '\'' +
                ",\nisInitCredential=" + isInitCredential +
                ",\ncode='" + code + '\'' +
                ",\nmessage='" + message + '\'' +
                "\n}";
    }

    public String toJson(){
        return JSONObject.toJSONString(this);
    }

    /**
     * Maps the reply directly when both keys are at top level; otherwise it copies them up from a
     * nested SecretData object first, and returns null when neither shape matches. Example:
     * {"SecretData":{"AccessKeyId":"a","AccessKeySecret":"b"}} yields accessKeyId a and
     * accessKeySecret b.
     */
    public static PcmCredentials response2Cred(String response) {
        JSONObject jsonObject = JSONObject.parseObject(response);
        if (jsonObject.containsKey("AccessKeyId") && jsonObject.containsKey("AccessKeySecret")) {
            return jsonObject.toJavaObject(PcmCredentials.class);
        }
        if (jsonObject.containsKey("SecretData")) {
            jsonObject.put("AccessKeyId", jsonObject.getJSONObject("SecretData").getString("AccessKeyId"));
            jsonObject.put("AccessKeySecret", jsonObject.getJSONObject("SecretData").getString("AccessKeySecret"));
            return jsonObject.toJavaObject(PcmCredentials.class);
        }
        return null;
    }

    public void setResultCode(ResultCode resultCode) {
        this.code = resultCode.getCode();
        this.message = resultCode.getMessage();
    }

    /**
     * Overwrites the flag on each call; initAk must be non-null because equals is invoked on it.
     */
    public void isInitCredential(String initAk) {
        this.isInitCredential = initAk.equals(accessKeyId);
    }

    /**
     * Example: createTime 10:00:00Z with interval 2 gives an expiry between 11:59:00Z and
     * 12:00:00Z. Because of the random cut, isPasswordExpired turns true up to a minute before the
     * full interval ends.
     */
    public void setExpiration() {
        OffsetDateTime expiredDateTime = OffsetDateTime.parse(this.createTime).plusHours(this.rotationInterval);
        Random random = new Random();
        int secondsToSubtract = random.nextInt(61); // random.nextInt(61) 生成 0 到 60 之间的随机整数
        this.expiration = expiredDateTime.minusSeconds(secondsToSubtract).toString();
    }

    /**
     * Null or empty input is returned as is, and up to 10 characters become six asterisks. Longer
     * values keep their first and last 5 characters, so "abcdefghijklmnop" becomes
     * "abcde******lmnop" and at least one character is always hidden.
     */
    public static String maskSkValue(String s) {
        if (s == null || s.isEmpty()) {
            return s;
        }
        if (s.length() <= 10) {
            return "******";
        }
        return s.substring(0, 5) + "******" + s.substring(s.length() - 5);
    }

    /**
     * Masks only the segment after the first ":sk:", up to the next colon or the end; input
     * without ":sk:" is returned unchanged. Example: "x:sk:abcdefghijklmnop:y" becomes
     * "x:sk:abcde******lmnop:y".
     */
    public static String maskSkValueInSecretArn(String s) {
        if (s == null || s.isEmpty()) {
            return s;
        }
        int skPos = s.indexOf(":sk:");
        if (skPos == -1) {
            return s;
        }
        int skStart = skPos + ":sk:".length();
        int skEnd = s.indexOf(':', skStart);
        if (skEnd == -1) {
            skEnd = s.length();
        }
        String skValue = s.substring(skStart, skEnd);
        return s.substring(0, skStart) + maskSkValue(skValue) + s.substring(skEnd);
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public void setSecretName(String secretName) {
        this.secretName = secretName;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public void setSecretData(String secretData) {
        this.secretData = secretData;
    }

    public void setRotationInterval(Integer rotationInterval) {
        this.rotationInterval = rotationInterval;
    }

    public void setAccessKeyId(String accessKeyId) {
        this.accessKeyId = accessKeyId;
    }

    public void setAccessKeySecret(String accessKeySecret) {
        this.accessKeySecret = accessKeySecret;
    }

    public void setInitCredential(boolean isInitCredential) {
        this.isInitCredential = isInitCredential;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getRequestId() {
        return requestId;
    }

    public String getSecretName() {
        return secretName;
    }

    public String getCreateTime() {
        return createTime;
    }

    public String getSecretData() {
        return secretData;
    }

    public Integer getRotationInterval() {
        return rotationInterval;
    }

    public String getExpiration() {
        return expiration;
    }

    public String getAccessKeyId() {
        return accessKeyId;
    }

    public String getAccessKeySecret() {
        return accessKeySecret;
    }

    public boolean isInitCredential() {
        return isInitCredential;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Stores the given string as is, unlike the no-argument overload, which derives the value.
     */
    public void setExpiration(String expiration) {
        this.expiration = expiration;
    }
}
