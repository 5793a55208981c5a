/*
 * Stand-in for the app's backend, which can't be had here. A small working server on the JDK's
 * HttpServer, bound to 127.0.0.1 on a free port, that answers exactly what SocialApiClient sends
 * and reads: sessions, one-use authorizations, wallet binding with a recovered signature, cloud
 * backups and device transfers, all kept in memory.
 * Its caller starts it, gives it its accounts, points the app at baseUrl() and closes it.
 */
package standin;

import com.melroro.socialtrc20.wallet.TronWalletEngine;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bouncycastle.jcajce.provider.digest.Keccak;
import org.json.JSONObject;
import org.web3j.crypto.Sign;

/**
 * Every request runs through one synchronized handler, and addAccount is synchronized too, so the
 * in-memory maps are never touched by two threads at once. Apart from POST /v1/auth/login, a path
 * is served only with a live "Bearer " session token. A handler reports an error by throwing
 * Failure, which becomes that status and error code; any other exception becomes 400
 * invalid_request. A null result gives 204 with no body, and a "#status" entry replaces the
 * default 200 and is removed before sending. useAuthorization removes an authorization before
 * checking it, so even a rejected one cannot be used again.
 */
public final class BackendServer implements AutoCloseable {
    private static final String NETWORK = "tron-nile";
    private static final String WALLET = "/v1/wallet/self-custody";
    private static final Pattern CHALLENGE = Pattern.compile(
            WALLET + "/binding-challenges/([A-Za-z0-9_-]+)/complete");
    private static final Pattern TRANSFER = Pattern.compile(
            WALLET + "/device-transfers/([A-Za-z0-9_-]+)/(payload|claim|complete)");
    private static final Set<String> PURPOSES = Set.of("wallet_binding", "wallet_backup",
            "wallet_backup_restore", "mnemonic_verification", "device_transfer");
    private static final Duration AUTHORIZATION_LIFETIME = Duration.ofMinutes(5);
    private static final Duration TRANSFER_LIFETIME = Duration.ofMinutes(15);
    private static final Duration SESSION_LIFETIME = Duration.ofDays(30);
    private static final String BASE58 =
            "123456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz";

    private final SecureRandom random = new SecureRandom();
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, Authorization> authorizations = new HashMap<>();
    private final Map<String, Challenge> challenges = new HashMap<>();
    private final Map<String, Transfer> transfers = new HashMap<>();
    private final HttpServer server;

    private BackendServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
    }

    public static BackendServer start() throws IOException {
        BackendServer backend = new BackendServer();
        backend.server.start();
        return backend;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public synchronized void addAccount(String phone, String password, String displayName) {
        accounts.put(phone, new Account(randomId(16), phone, password, displayName));
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        int status;
        JSONObject answer;
        try {
            answer = route(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                    exchange.getRequestHeaders().getFirst("Authorization"),
                    readBody(exchange.getRequestBody()));
            status = answer == null ? 204 : answer.optInt("#status", 200);
            if (answer != null) answer.remove("#status");
        } catch (Failure failure) {
            status = failure.status;
            answer = json("error", failure.code);
        } catch (Exception error) {
            status = 400;
            answer = json("error", "invalid_request");
        }
        byte[] body = answer == null ? new byte[0] : answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(body);
        }
    }

    private JSONObject route(String method, String path, String authorization,
                             JSONObject body) throws Exception {
        if (method.equals("POST") && path.equals("/v1/auth/login")) return login(body);
        Session session = session(authorization);
        Account account = session.account();
        Matcher challenge = CHALLENGE.matcher(path);
        Matcher transfer = TRANSFER.matcher(path);
        switch (method + " " + path) {
            case "GET /v1/auth/me":
                return json("user_id", account.userId, "phone", account.phone,
                        "display_name", account.displayName, "session_id", session.id(),
                        "session_expires_at", session.expiresAt().toString());
            case "POST /v1/auth/logout":
                sessions.values().remove(session);
                return null;
            case "POST /v1/auth/primary-authorizations":
                return authorize(account, body);
            case "GET " + WALLET:
                return status(account);
            case "POST " + WALLET + "/binding-challenges":
                return beginBinding(account, body.getString("address"));
            case "PUT " + WALLET + "/backup":
                useAuthorization(account, body, "wallet_backup");
                account.backup = backup(body);
                account.backupUpdatedAt = Instant.now();
                return null;
            case "POST " + WALLET + "/backup/download":
                useAuthorization(account, body, "wallet_backup_restore");
                if (account.backup == null) throw new Failure(404, "wallet_backup_not_found");
                return new JSONObject(account.backup.toString());
            case "POST " + WALLET + "/mnemonic-verification":
                useAuthorization(account, body, "mnemonic_verification");
                account.mnemonicVerified = true;
                return null;
            case "POST " + WALLET + "/device-transfers":
                return createTransfer(account, body);
            case "POST " + WALLET + "/device-transfers/prepare":
                return prepareTransfer(account, body);
            default:
                if (method.equals("POST") && challenge.matches()) {
                    return completeBinding(account, challenge.group(1), body);
                }
                if (transfer.matches()) {
                    return transferStep(method, account, transfer.group(1), transfer.group(2), body);
                }
                throw new Failure(404, "not_found");
        }
    }

    private JSONObject login(JSONObject body) throws Exception {
        Account account = accounts.get(body.getString("phone"));
        if (account == null || !account.passwordMatches(body.getString("password"))) {
            throw new Failure(401, "invalid_credentials");
        }
        Session session = new Session(randomId(16), account, Instant.now().plus(SESSION_LIFETIME));
        String token = randomId(32);
        sessions.put(token, session);
        return json("#status", 201, "session", json("token", token));
    }

    private Session session(String authorization) throws Failure {
        Session session = authorization == null || !authorization.startsWith("Bearer ")
                ? null : sessions.get(authorization.substring(7));
        if (session == null || session.expiresAt().isBefore(Instant.now())) {
            throw new Failure(401, "unauthorized");
        }
        return session;
    }

    private JSONObject authorize(Account account, JSONObject body) throws Exception {
        if (!account.passwordMatches(body.getString("password"))) {
            throw new Failure(403, "invalid_password");
        }
        String purpose = body.getString("purpose");
        if (!PURPOSES.contains(purpose)) throw new Failure(400, "invalid_purpose");
        String id = randomId(24);
        authorizations.put(id, new Authorization(account, purpose,
                Instant.now().plus(AUTHORIZATION_LIFETIME)));
        return json("#status", 201, "authorization_id", id);
    }

    /** An authorization serves once, for its own account and purpose, before it expires. */
    private void useAuthorization(Account account, JSONObject body, String purpose) throws Exception {
        Authorization authorization = authorizations.remove(body.getString("authorization_id"));
        if (authorization == null || authorization.account() != account
                || !authorization.purpose().equals(purpose)
                || authorization.expiresAt().isBefore(Instant.now())) {
            throw new Failure(403, "invalid_authorization");
        }
    }

    private JSONObject status(Account account) throws Exception {
        JSONObject status = json("wallet_bound", account.address != null, "network", NETWORK,
                "cloud_backup", account.backup != null,
                "mnemonic_verified", account.mnemonicVerified,
                "backup_updated_at", account.backupUpdatedAt == null
                        ? JSONObject.NULL : account.backupUpdatedAt.toString());
        if (account.address != null) status.put("address", account.address);
        return status;
    }

    private JSONObject beginBinding(Account account, String address) throws Exception {
        addressBytes(address);
        String id = randomId(16);
        String message = "Social TRC20 wallet binding\naccount: " + account.userId
                + "\naddress: " + address + "\nnonce: " + randomId(16);
        challenges.put(id, new Challenge(account, message, address));
        return json("#status", 201, "id", id, "message", message, "address", address,
                "network", NETWORK);
    }

    private JSONObject completeBinding(Account account, String id, JSONObject body) throws Exception {
        Challenge challenge = challenges.get(id);
        if (challenge == null || challenge.account() != account
                || !challenge.message().equals(body.getString("message"))) {
            throw new Failure(404, "binding_challenge_not_found");
        }
        useAuthorization(account, body, "wallet_binding");
        challenges.remove(id);
        byte[] signature = hex(body.getString("signature"));
        byte[] expected = Arrays.copyOfRange(addressBytes(challenge.address()), 1, 21);
        boolean valid = false;
        if (signature.length == 65) {
            try {
                BigInteger publicKey = Sign.signedMessageHashToKey(
                        TronWalletEngine.hashMessage(
                                challenge.message().getBytes(StandardCharsets.UTF_8)),
                        new Sign.SignatureData(signature[64], Arrays.copyOfRange(signature, 0, 32),
                                Arrays.copyOfRange(signature, 32, 64)));
                byte[] point = new byte[64];
                byte[] raw = publicKey.toByteArray();
                int length = Math.min(raw.length, 64);
                System.arraycopy(raw, raw.length - length, point, 64 - length, length);
                byte[] hash = new Keccak.Digest256().digest(point);
                valid = Arrays.equals(expected, Arrays.copyOfRange(hash, 12, 32));
            } catch (java.security.SignatureException error) {
                valid = false;
            }
        }
        if (!valid) throw new Failure(400, "invalid_signature");
        account.address = challenge.address();
        return json("address", account.address);
    }

    private static JSONObject backup(JSONObject body) throws Exception {
        if (body.getInt("format_version") != 1) throw new Failure(400, "unsupported_wallet_backup");
        byte[] ciphertext = Base64.getUrlDecoder().decode(body.getString("ciphertext"));
        Base64.getUrlDecoder().decode(body.getString("salt"));
        Base64.getUrlDecoder().decode(body.getString("nonce"));
        JSONObject kdf = body.getJSONObject("kdf_parameters");
        return json("format_version", 1, "kdf", "argon2id",
                "kdf_parameters", json("memory_kib", kdf.getInt("memory_kib"),
                        "iterations", kdf.getInt("iterations"),
                        "parallelism", kdf.getInt("parallelism"),
                        "key_length", kdf.getInt("key_length")),
                "ciphertext", body.getString("ciphertext"), "salt", body.getString("salt"),
                "nonce", body.getString("nonce"), "ciphertext_sha256", encode(sha256(ciphertext)));
    }

    private JSONObject createTransfer(Account account, JSONObject body) throws Exception {
        useAuthorization(account, body, "device_transfer");
        if (account.address == null) throw new Failure(409, "wallet_not_bound");
        Transfer transfer = new Transfer(randomId(16), account, body.getString("lookup_hash"),
                body.getString("claim_token_hash"), body.getString("recipient_public_key"),
                body.getString("recipient_key_fingerprint"));
        transfers.values().removeIf(other -> other.lookupHash.equals(transfer.lookupHash));
        transfers.put(transfer.id, transfer);
        return transfer.describe().put("#status", 201);
    }

    private JSONObject prepareTransfer(Account account, JSONObject body) throws Exception {
        useAuthorization(account, body, "device_transfer");
        String lookupHash = body.getString("lookup_hash");
        Transfer transfer = transfers.values().stream()
                .filter(candidate -> candidate.lookupHash.equals(lookupHash)).findFirst().orElse(null);
        if (transfer == null || transfer.account != account || transfer.expired()
                || !transfer.fingerprint.equals(body.getString("recipient_key_fingerprint"))) {
            throw new Failure(404, "device_transfer_not_found");
        }
        transfer.uploadToken = randomId(32);
        return transfer.describe()
                .put("recipient_public_key", transfer.recipientPublicKey)
                .put("recipient_key_fingerprint", transfer.fingerprint)
                .put("upload_token", transfer.uploadToken);
    }

    private JSONObject transferStep(String method, Account account, String id, String step,
                                    JSONObject body) throws Exception {
        Transfer transfer = transfers.get(id);
        if (transfer == null || transfer.account != account || transfer.expired()) {
            throw new Failure(404, "device_transfer_not_found");
        }
        if (step.equals("payload")) {
            if (!method.equals("PUT")) throw new Failure(404, "not_found");
            if (transfer.uploadToken == null
                    || !equal(transfer.uploadToken, body.getString("upload_token"))) {
                throw new Failure(403, "invalid_upload_token");
            }
            String ciphertext = body.getString("ciphertext");
            if (!equal(encode(sha256(Base64.getUrlDecoder().decode(ciphertext))),
                    body.getString("ciphertext_sha256"))) {
                throw new Failure(400, "ciphertext_checksum_mismatch");
            }
            transfer.payload = json("sender_public_key", body.getString("sender_public_key"),
                    "nonce", body.getString("nonce"), "ciphertext", ciphertext,
                    "ciphertext_sha256", body.getString("ciphertext_sha256"));
            return null;
        }
        if (!method.equals("POST")) throw new Failure(404, "not_found");
        byte[] claimToken = Base64.getUrlDecoder().decode(body.getString("claim_token"));
        if (!equal(transfer.claimTokenHash, encode(sha256(claimToken)))) {
            throw new Failure(403, "invalid_claim_token");
        }
        if (transfer.payload == null) throw new Failure(409, "device_transfer_not_ready");
        if (step.equals("complete")) {
            transfers.remove(id);
            return null;
        }
        JSONObject claimed = transfer.describe();
        for (java.util.Iterator<String> names = transfer.payload.keys(); names.hasNext(); ) {
            String name = names.next();
            claimed.put(name, transfer.payload.get(name));
        }
        return claimed;
    }

    /** A TRON address: Base58Check of 0x41 and 20 bytes. */
    private static byte[] addressBytes(String address) throws Exception {
        BigInteger value = BigInteger.ZERO;
        for (char item : address.toCharArray()) {
            int digit = BASE58.indexOf(item);
            if (digit < 0) throw new Failure(400, "invalid_address");
            value = value.multiply(BigInteger.valueOf(58)).add(BigInteger.valueOf(digit));
        }
        byte[] raw = value.toByteArray();
        byte[] bytes = new byte[25];
        int length = Math.min(raw.length, 25);
        System.arraycopy(raw, raw.length - length, bytes, 25 - length, length);
        byte[] checksum = sha256(sha256(Arrays.copyOf(bytes, 21)));
        if (raw.length - length > 1 || bytes[0] != 0x41
                || !Arrays.equals(Arrays.copyOf(checksum, 4), Arrays.copyOfRange(bytes, 21, 25))) {
            throw new Failure(400, "invalid_address");
        }
        return bytes;
    }

    private String randomId(int bytes) {
        byte[] value = new byte[bytes];
        random.nextBytes(value);
        return encode(value);
    }

    private static String encode(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static byte[] hex(String text) throws Failure {
        if (text.length() % 2 != 0) throw new Failure(400, "invalid_signature");
        byte[] bytes = new byte[text.length() / 2];
        for (int index = 0; index < bytes.length; index++) {
            int high = Character.digit(text.charAt(2 * index), 16);
            int low = Character.digit(text.charAt(2 * index + 1), 16);
            if (high < 0 || low < 0) throw new Failure(400, "invalid_signature");
            bytes[index] = (byte) (high << 4 | low);
        }
        return bytes;
    }

    private static byte[] sha256(byte[] bytes) throws NoSuchAlgorithmException {
        return MessageDigest.getInstance("SHA-256").digest(bytes);
    }

    private static boolean equal(String expected, String actual) {
        return MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8),
                actual.getBytes(StandardCharsets.UTF_8));
    }

    private static JSONObject readBody(InputStream input) throws Exception {
        byte[] bytes = input.readAllBytes();
        return new JSONObject(bytes.length == 0 ? "{}" : new String(bytes, StandardCharsets.UTF_8));
    }

    private static JSONObject json(Object... pairs) {
        JSONObject object = new JSONObject();
        try {
            for (int index = 0; index < pairs.length; index += 2) {
                object.put((String) pairs[index], pairs[index + 1]);
            }
        } catch (org.json.JSONException error) {
            throw new IllegalArgumentException(error);
        }
        return object;
    }

    private static final class Failure extends Exception {
        final int status;
        final String code;

        Failure(int status, String code) {
            super(code);
            this.status = status;
            this.code = code;
        }
    }

    private static final class Account {
        final String userId;
        final String phone;
        final String password;
        final String displayName;
        String address;
        boolean mnemonicVerified;
        JSONObject backup;
        Instant backupUpdatedAt;

        Account(String userId, String phone, String password, String displayName) {
            this.userId = userId;
            this.phone = phone;
            this.password = password;
            this.displayName = displayName;
        }

        boolean passwordMatches(String candidate) {
            return equal(password, candidate);
        }
    }

    private record Session(String id, Account account, Instant expiresAt) {
    }

    private record Authorization(Account account, String purpose, Instant expiresAt) {
    }

    private record Challenge(Account account, String message, String address) {
    }

    private static final class Transfer {
        final String id;
        final Account account;
        final String lookupHash;
        final String claimTokenHash;
        final String recipientPublicKey;
        final String fingerprint;
        final Instant expiresAt = Instant.now().plus(TRANSFER_LIFETIME);
        String uploadToken;
        JSONObject payload;

        Transfer(String id, Account account, String lookupHash, String claimTokenHash,
                 String recipientPublicKey, String fingerprint) {
            this.id = id;
            this.account = account;
            this.lookupHash = lookupHash;
            this.claimTokenHash = claimTokenHash;
            this.recipientPublicKey = recipientPublicKey;
            this.fingerprint = fingerprint;
        }

        boolean expired() {
            return expiresAt.isBefore(Instant.now());
        }

        JSONObject describe() {
            return json("id", id, "network", NETWORK, "address", account.address,
                    "expires_at", expiresAt.toString());
        }
    }
}
