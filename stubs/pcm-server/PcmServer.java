/*
 * Stand-in for the PCM server, for the tests and the example only: it is not the real service.
 * It follows the protocol in the README (POST, JWT HS256 keyed with SHA-256(sk + Host header)) for the secrets
 * listed in a data file, over HTTPS with a self-signed certificate for localhost that it makes with keytool.
 *
 *   java stubs/pcm-server/PcmServer.java [port] [workDir] [secretsFile]
 *
 * defaults: 8443, target/pcm-server (server.p12 and the CA PEM server.pem), stubs/pcm-server/secrets.txt
 */
package pcmserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.time.OffsetDateTime;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class PcmServer {
    private static final char[] STORE_PASSWORD = "pcm-stand-in".toCharArray();

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8443;
        Path workDir = Paths.get(args.length > 1 ? args[1] : "target/pcm-server");
        Path secretsFile = Paths.get(args.length > 2 ? args[2] : "stubs/pcm-server/secrets.txt");
        start(port, workDir, secretsFile);
        System.out.println("PCM server stand-in listening on https://localhost:" + port
                + ", CA certificate: " + workDir.resolve("server.pem"));
    }

    /** Starts the stand-in on loopback; the CA PEM for the client is workDir/server.pem. */
    public static HttpsServer start(int port, Path workDir, Path secretsFile) throws Exception {
        Path keyStoreFile = workDir.resolve("server.p12");
        if (!Files.exists(keyStoreFile)) {
            Files.createDirectories(workDir);
            keytool("-genkeypair", "-alias", "pcm", "-keyalg", "RSA", "-keysize", "2048", "-validity", "365",
                    "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12",
                    "-keystore", keyStoreFile.toString(), "-storepass", new String(STORE_PASSWORD));
            keytool("-exportcert", "-rfc", "-alias", "pcm", "-keystore", keyStoreFile.toString(),
                    "-storepass", new String(STORE_PASSWORD), "-file", workDir.resolve("server.pem").toString());
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keyStoreFile)) {
            keyStore.load(in, STORE_PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, STORE_PASSWORD);
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(kmf.getKeyManagers(), null, null);

        // SecretName (ARN without :sk:) -> {sk, AccessKeyId, AccessKeySecret, RotationInterval}
        Map<String, String[]> secrets = new HashMap<>();
        for (String line : Files.readAllLines(secretsFile, StandardCharsets.UTF_8)) {
            String[] fields = line.trim().split("\\s+");
            if (fields.length == 4 && !line.startsWith("#")) {
                int skPos = fields[0].indexOf(":sk:");
                secrets.put(fields[0].substring(0, skPos),
                        new String[]{fields[0].substring(skPos + 4), fields[1], fields[2], fields[3]});
            }
        }
        String createTime = OffsetDateTime.now().toString();

        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        server.createContext("/", exchange -> {
            try {
                handle(exchange, secrets, createTime);
            } catch (Exception e) {
                reply(exchange, 500, error("InternalError", e.toString()));
            }
        });
        server.start();
        return server;
    }

    private static void handle(HttpExchange exchange, Map<String, String[]> secrets, String createTime) throws Exception {
        String secretName = field(read(exchange.getRequestBody()), "SecretName");
        if (!"POST".equals(exchange.getRequestMethod()) || secretName == null) {
            reply(exchange, 400, error("BadRequest", "POST a JSON body with SecretName"));
            return;
        }
        String[] secret = secrets.get(secretName);
        if (secret == null) {
            reply(exchange, 404, error("SecretNotFound", "Unknown secret " + secretName));
            return;
        }
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String host = exchange.getRequestHeaders().getFirst("Host");
        String problem = checkToken(authorization, secret[0] + host, secretName);
        if (problem != null) {
            reply(exchange, 401, error("InvalidToken", problem));
            return;
        }
        String secretData = "{\"AccessKeyId\":\"" + secret[1] + "\",\"AccessKeySecret\":\"" + secret[2] + "\"}";
        reply(exchange, 200, "{\"RequestId\":\"" + UUID.randomUUID() + "\",\"SecretName\":\"" + secretName
                + "\",\"CreateTime\":\"" + createTime + "\",\"RotationInterval\":" + secret[3]
                + ",\"SecretData\":\"" + secretData.replace("\"", "\\\"") + "\"}");
    }

    /** Returns null for a valid token, else what is wrong with it. */
    private static String checkToken(String authorization, String keyMaterial, String secretName) throws Exception {
        if (authorization == null || !authorization.startsWith("Bearer ")) {
            return "missing Bearer token";
        }
        String[] parts = authorization.substring(7).split("\\.");
        if (parts.length != 3) {
            return "malformed token";
        }
        byte[] key = MessageDigest.getInstance("SHA-256").digest(keyMaterial.getBytes(StandardCharsets.UTF_8));
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        byte[] expected = mac.doFinal((parts[0] + "." + parts[1]).getBytes(StandardCharsets.UTF_8));
        if (!MessageDigest.isEqual(expected, Base64.getUrlDecoder().decode(parts[2]))) {
            return "bad signature";
        }
        String claims = new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8);
        long now = System.currentTimeMillis() / 1000;
        if (!secretName.equals(field(claims, "iss"))) {
            return "issuer is not the secret";
        }
        if (!Pattern.compile("\"aud\"\\s*:\\s*\\[?\\s*\"PCM\"").matcher(claims).find()) {
            return "audience is not PCM";
        }
        String exp = number(claims, "exp");
        String nbf = number(claims, "nbf");
        if (exp == null || now >= Long.parseLong(exp)) {
            return "token expired";
        }
        if (nbf != null && now < Long.parseLong(nbf)) {
            return "token not yet valid";
        }
        return null;
    }

    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        return m.find() ? m.group(1) : null;
    }

    private static String number(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*(\\d+)").matcher(json);
        return m.find() ? m.group(1) : null;
    }

    private static String error(String code, String message) {
        return "{\"RequestId\":\"" + UUID.randomUUID() + "\",\"Code\":\"" + code + "\",\"Message\":\""
                + message.replace("\"", "'") + "\"}";
    }

    private static void reply(HttpExchange exchange, int status, String body) throws java.io.IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String read(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) != -1; ) {
            out.write(buf, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void keytool(String... args) throws Exception {
        String[] command = new String[args.length + 1];
        command[0] = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
        System.arraycopy(args, 0, command, 1, args.length);
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = read(process.getInputStream());
        if (process.waitFor() != 0) {
            throw new IllegalStateException("keytool failed: " + output);
        }
    }
}
