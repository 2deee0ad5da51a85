package cl.pelnorex.web;

import cl.pelnorex.web.example.ExampleServer;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.function.Function;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;

/**
 * Test helpers: the example host started once for all tests, an HTTP client, words put into the
 * database through the example's DataSource, and a client that builds DesktopToken headers.
 */
final class TestHost {

    private static final SecureRandom random = new SecureRandom();
    private static final HttpClient client = HttpClient.newHttpClient();
    private static Server server;

    private TestHost() {}

    /**
     * synchronized so that the server starts only once, even when tests run in parallel. Port 0
     * takes any free port, which is read back from the first connector.
     */
    static synchronized String url(final String path) throws Exception {
        if (server == null) {
            server = ExampleServer.start(0);
        }
        return "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + path;
    }

    /**
     * Sends a request; headers are given as name, value pairs.
     */
    static HttpResponse<String> send(final String method, final String path, final String... headers) throws Exception {
        final HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url(path)))
            .method(method, HttpRequest.BodyPublishers.noBody());
        // Headers must come in name, value pairs. An odd count throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < headers.length; i += 2) {
            request.header(headers[i], headers[i + 1]);
        }
        return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    static void putWord(final String userCode, final int profCode, final String word) throws Exception {
        url("/"); // the example binds the DataSource when it starts
        final DataSource dataSource = (DataSource) new InitialContext().lookup(SecurityConfig.dataSourceJndiName);
        try (Connection con = dataSource.getConnection();
                PreparedStatement stmt = con.prepareStatement("REPLACE INTO securityfx$word (user_code, prof_code, word) VALUES (?, ?, ?)")) {
            stmt.setString(1, userCode);
            stmt.setInt(2, profCode);
            stmt.setString(3, word);
            stmt.executeUpdate();
        }
    }

    static String now(final long offsetMs) {
        // Formats in the local zone, with "Z" for UTC. An offset of -3_600_000 gives one hour
        // earlier.
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX").format(new Date(System.currentTimeMillis() + offsetMs));
    }

    /**
     * Builds a DesktopToken header with a new random nonce, signed with the word
     * that the given function returns for the token.
     */
    static String token(final String created, final String payload, final Function<AuthToken, String> word) {
        // A fresh nonce for every header, because the filter refuses a nonce it has seen.
        final byte[] nonce = new byte[16];
        random.nextBytes(nonce);
        // The signature is left null here: it is computed from these other parts.
        final AuthToken parts = new CreatedAuthToken(Base64Codec.encode(nonce), created, payload, null);
        final byte[] signature = AuthSupport.computeSignature(parts, word.apply(parts));
        return "DesktopToken " + encode(nonce, created, payload, signature);
    }

    /**
     * Appends to the payload fields terminal;user;profile the password encrypted as a client does,
     * with the first 16 bytes of the token's fingerprint as AES key and IV.
     */
    static String withPassword(final String fields, final String password) throws Exception {
        // The fingerprint's UTF-8 must be at least 16 bytes, since key and IV both take bytes 0 to
        // 15.
        final byte[] fp = AuthSupport.fingerprint(new CreatedAuthToken(null, "", fields, null)).getBytes(StandardCharsets.UTF_8);
        final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(fp, 0, 16, "AES"), new IvParameterSpec(fp, 0, 16));
        // PKCS5 padding turns "pa55" (4 bytes) into one 16-byte block, which is 24 Base64
        // characters.
        return fields + ';' + Base64Codec.encode(cipher.doFinal(password.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Lays out the blocks with their length prefixes and chains each byte by XOR with the encoded
     * byte before it, in the URL-safe alphabet without padding.
     */
    static String encode(final byte[] nonce, final String created, final String payload, final byte[] signature) {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The random first byte seeds the XOR chain, so equal blocks never encode the same way
        // twice.
        out.write(random.nextInt(256));
        for (final byte[] block : new byte[][] {nonce, created.getBytes(StandardCharsets.UTF_8),
                payload.getBytes(StandardCharsets.UTF_8), signature}) {
            // The length prefix is one byte: write keeps only the low 8 bits, so a block must stay
            // under 256 bytes.
            out.write(block.length);
            out.writeBytes(block);
        }
        final byte[] data = out.toByteArray();
        // Each byte is XORed with the already chained byte before it. For example, 5, 3 becomes 5,
        // 6, and decoding XORs 6 with 5 to get back 3.
        for (int i = 1; i < data.length; i++) {
            data[i] ^= data[i - 1];
        }
        // There is no padding; decodeToken accepts text without it.
        return Base64.getUrlEncoder().withoutPadding().encodeToString(data);
    }
}
