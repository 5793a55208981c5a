/*
 * Client for a JSON-over-HTTPS API that covers login and session lookup, wallet address binding,
 * encrypted wallet backup upload and download, and device-to-device wallet transfer. Each public
 * call builds its request body with SecureJson, sends it through the private request helper and
 * the ApiTransport, and rejects any status other than the one it expects. Response fields then
 * pass through the length, identifier and Base64 checks before result objects are built. Calls
 * that need one take an authorization id, which authorize obtains. Pairs run in order:
 * beginBinding then completeBinding, prepareDeviceTransfer then uploadDeviceTransfer, and
 * claimDeviceTransfer then completeDeviceTransfer.
 */
package com.melroro.socialtrc20.network;

import com.melroro.socialtrc20.wallet.WalletBackupCrypto;
import com.melroro.socialtrc20.wallet.WalletDeviceTransfer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The only state is the transport, and no session is stored: every authenticated call takes the
 * token as an argument, and login passes null.
 */
public final class SocialApiClient {
    private final ApiTransport transport;

    /**
     * Public entry point that sends requests over HTTPS to baseUrl; the package-private
     * constructor below accepts any ApiTransport instead.
     */
    public SocialApiClient(String baseUrl) {
        this(new HttpsApiTransport(baseUrl));
    }

    SocialApiClient(ApiTransport transport) {
        if (transport == null) throw new IllegalArgumentException("transport is required");
        this.transport = transport;
    }

    /**
     * Succeeds only on status 201, and returns the token found under session.token, which must be
     * 32 to 1024 characters. The request body holds the password and is zeroed in the finally
     * block, so it is wiped even when the request or the parsing throws.
     */
    public String login(String phone, char[] password) throws IOException {
        byte[] body = new SecureJson()
                .string("phone", phone).secret("password", password).finish();
        try {
            JSONObject result = request("POST", "/v1/auth/login", null, body, 201);
            // A missing session object or token raises JSONException, which protocol turns into an
            // invalid_api_response ApiException.
            return requiredString(result.getJSONObject("session"), "token", 32, 1024);
        } catch (JSONException error) {
            throw protocol(error);
        } finally {
            Arrays.fill(body, (byte) 0);
        }
    }

    /**
     * All five fields are required and must be non-empty within their length caps; one bad field
     * fails the whole call rather than giving a partial Profile.
     */
    public Profile me(String token) throws IOException {
        try {
            JSONObject result = request("GET", "/v1/auth/me", token, null, 200);
            return new Profile(
                    requiredString(result, "user_id", 1, 128),
                    requiredString(result, "phone", 1, 64),
                    requiredString(result, "display_name", 1, 256),
                    requiredString(result, "session_id", 1, 256),
                    requiredString(result, "session_expires_at", 1, 128));
        } catch (JSONException error) {
            throw protocol(error);
        }
    }

    /**
     * A 204 reply makes request return an empty object without reading the body, so nothing here
     * can raise JSONException; other statuses still throw ApiException from request.
     */
    public void logout(String token) throws IOException {
        // The body is the empty JSON object "{}".
        request("POST", "/v1/auth/logout", token, new byte[]{'{', '}'}, 204);
    }

    /**
     * Returns the server-issued authorization id (16 to 1024 characters) that the wallet binding,
     * backup and transfer calls send as authorization_id.
     */
    public String authorize(String token, char[] password,
                            String purpose) throws IOException {
        byte[] body = new SecureJson()
                .secret("password", password).string("purpose", purpose).finish();
        try {
            JSONObject result = request(
                    "POST", "/v1/auth/primary-authorizations", token, body, 201);
            return requiredString(result, "authorization_id", 16, 1024);
        } catch (JSONException error) {
            throw protocol(error);
        } finally {
            Arrays.fill(body, (byte) 0);
        }
    }

    /**
     * The booleans and network are required, while address may be absent and then becomes an empty
     * string.
     */
    public WalletStatus walletStatus(String token) throws IOException {
        try {
            JSONObject result = request(
                    "GET", "/v1/wallet/self-custody", token, null, 200);
            return new WalletStatus(
                    result.getBoolean("wallet_bound"),
                    requiredString(result, "network", 1, 64),
                    result.optString("address", ""),
                    result.getBoolean("cloud_backup"),
                    result.getBoolean("mnemonic_verified"),
                    result.isNull("backup_updated_at")
                            ? "" : result.optString("backup_updated_at", ""));
        } catch (JSONException error) {
            throw protocol(error);
        }
    }

    /**
     * The challenge id is checked as a path-safe identifier here because completeBinding later
     * puts it straight into the URL path.
     */
    public BindingChallenge beginBinding(
            String token, String address) throws IOException {
        byte[] body = new SecureJson().string("address", address).finish();
        try {
            JSONObject result = request("POST",
                    "/v1/wallet/self-custody/binding-challenges",
                    token, body, 201);
            return new BindingChallenge(
                    requiredIdentifier(result, "id"),
                    requiredString(result, "message", 1, 4096),
                    requiredString(result, "address", 34, 64),
                    requiredString(result, "network", 1, 64));
        } catch (JSONException error) {
            throw protocol(error);
        } finally {
            Arrays.fill(body, (byte) 0);
        }
    }

    /**
     * Echoes the challenge message back with the caller's hex signature and returns the bound
     * address from the response.
     */
    public String completeBinding(String token, BindingChallenge challenge,
                                  String authorizationId, String signatureHex) throws IOException {
        // Checked again before anything is sent, so a bad id throws ApiException without a request
        // being made.
        String id = safePathIdentifier(challenge.id);
        byte[] body = new SecureJson()
                .string("authorization_id", authorizationId)
                .string("message", challenge.message)
                .string("signature", signatureHex)
                .finish();
        try {
            JSONObject result = request("POST",
                    "/v1/wallet/self-custody/binding-challenges/"
                            + id + "/complete", token, body, 200);
            return requiredString(result, "address", 34, 64);
        } catch (JSONException error) {
            throw protocol(error);
        } finally {
            Arrays.fill(body, (byte) 0);
        }
    }

    /**
     * Reading the accessors gives byte arrays that this method then owns and zeroes in finally,
     * together with the JSON body. Binary fields go out as URL-safe Base64 without padding, the
     * same encoding downloadBackup decodes.
     */
    public void uploadBackup(String token, String authorizationId,
                             WalletBackupCrypto.EncryptedBackup backup) throws IOException {
        byte[] ciphertext = backup.ciphertext();
        byte[] salt = backup.salt();
        byte[] nonce = backup.nonce();
        // Starts as null so that finally skips the body if encoding or JSON building throws before
        // it exists.
        byte[] body = null;
        try {
            Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
            body = new SecureJson()
                    .string("authorization_id", authorizationId)
                    .number("format_version", 1)
                    .string("ciphertext", encoder.encodeToString(ciphertext))
                    .string("salt", encoder.encodeToString(salt))
                    .string("nonce", encoder.encodeToString(nonce))
                    .kdfParameters(backup.memoryKiB(), backup.iterations(),
                            backup.parallelism(), backup.keyLength())
                    .finish();
            request("PUT", "/v1/wallet/self-custody/backup", token, body, 204);
        } finally {
            Arrays.fill(ciphertext, (byte) 0);
            Arrays.fill(salt, (byte) 0);
            Arrays.fill(nonce, (byte) 0);
            if (body != null) Arrays.fill(body, (byte) 0);
        }
    }

    /**
     * Checks run in order: format version and KDF name, then the KDF parameter ranges, then Base64
     * field lengths, and last the SHA-256 of the ciphertext. Only a response passing all of them
     * gives an EncryptedBackup.
     */
    public WalletBackupCrypto.EncryptedBackup downloadBackup(
            String token, String authorizationId) throws IOException {
        byte[] body = new SecureJson()
                .string("authorization_id", authorizationId).finish();
        byte[] ciphertext = null;
        byte[] salt = null;
        byte[] nonce = null;
        try {
            JSONObject result = request("POST",
                    "/v1/wallet/self-custody/backup/download", token, body, 200);
            if (result.getInt("format_version") != 1
                    || !"argon2id".equals(result.getString("kdf"))) {
                // A status of 0 marks failures that the client finds in a response itself, as
                // distinct from HTTP statuses reported by request.
                throw new ApiException(0, "unsupported_wallet_backup");
            }
            JSONObject kdf = result.getJSONObject("kdf_parameters");
            int memoryKiB = kdf.getInt("memory_kib");
            int iterations = kdf.getInt("iterations");
            int parallelism = kdf.getInt("parallelism");
            int keyLength = kdf.getInt("key_length");
            // Accepted ranges are 65,536 to 131,072 KiB of memory (64 to 128 MiB), 3 to 6
            // iterations, parallelism 1 or 2, and a 32-byte key. Any value outside these ranges is
            // rejected.
            if (memoryKiB < 65_536 || memoryKiB > 131_072 || iterations < 3 || iterations > 6
                    || parallelism < 1 || parallelism > 2 || keyLength != 32) {
                throw new ApiException(0, "unsafe_wallet_backup_parameters");
            }
            Base64.Decoder decoder = Base64.getUrlDecoder();
            // The lower bounds are unpadded Base64 lengths: 43 characters carry 32 bytes, 22 carry
            // 16 bytes and 16 carry 12 bytes. Invalid Base64 makes decode throw
            // IllegalArgumentException, which the catch below turns into invalid_api_response.
            ciphertext = decoder.decode(
                    requiredString(result, "ciphertext", 43, 400_000));
            salt = decoder.decode(requiredString(result, "salt", 22, 100));
            nonce = decoder.decode(requiredString(result, "nonce", 16, 32));
            byte[] expectedHash = decoder.decode(
                    requiredString(result, "ciphertext_sha256", 43, 64));
            byte[] actualHash = sha256(ciphertext);
            // The length test comes first so that a short or long declared hash fails outright.
            // MessageDigest.isEqual compares without stopping at the first differing byte.
            boolean hashMatches = expectedHash.length == 32
                    && MessageDigest.isEqual(expectedHash, actualHash);
            Arrays.fill(expectedHash, (byte) 0);
            Arrays.fill(actualHash, (byte) 0);
            if (!hashMatches) {
                throw new ApiException(0, "wallet_backup_checksum_mismatch");
            }
            return new WalletBackupCrypto.EncryptedBackup(
                    ciphertext, salt, nonce, memoryKiB, iterations,
                    parallelism, keyLength);
        } catch (JSONException | IllegalArgumentException error) {
            throw protocol(error);
        } finally {
            Arrays.fill(body, (byte) 0);
            if (ciphertext != null) Arrays.fill(ciphertext, (byte) 0);
            if (salt != null) Arrays.fill(salt, (byte) 0);
            if (nonce != null) Arrays.fill(nonce, (byte) 0);
        }
    }

    /**
     * Succeeds only on status 204 and returns nothing, and the body holding the authorization id
     * is zeroed whatever the outcome.
     */
    public void markMnemonicVerified(String token,
                                     String authorizationId) throws IOException {
        byte[] body = new SecureJson()
                .string("authorization_id", authorizationId).finish();
        try {
            request("POST", "/v1/wallet/self-custody/mnemonic-verification",
                    token, body, 204);
        } finally {
            Arrays.fill(body, (byte) 0);
        }
    }

    /**
     * Publishes the recipient session's lookup hash, claim-token hash, public key and key
     * fingerprint, all as unpadded URL-safe Base64. It returns the transfer record that the server
     * creates.
     */
    public DeviceTransfer createDeviceTransfer(String token,
                                               String authorizationId,
                                               WalletDeviceTransfer.RecipientSession recipient) throws IOException {
        byte[] lookupHash = recipient.lookupHash();
        byte[] claimHash = recipient.claimTokenHash();
        byte[] publicKey = recipient.publicKey();
        byte[] fingerprint = recipient.keyFingerprint();
        byte[] body = null;
        try {
            Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
            body = new SecureJson()
                    .string("authorization_id", authorizationId)
                    .string("lookup_hash", encoder.encodeToString(lookupHash))
                    .string("claim_token_hash", encoder.encodeToString(claimHash))
                    .string("recipient_public_key", encoder.encodeToString(publicKey))
                    .string("recipient_key_fingerprint", encoder.encodeToString(fingerprint))
                    .finish();
            JSONObject result = request(
                    "POST", "/v1/wallet/self-custody/device-transfers",
                    token, body, 201);
            return deviceTransfer(result);
        } catch (JSONException error) {
            throw protocol(error);
        } finally {
            Arrays.fill(lookupHash, (byte) 0);
            Arrays.fill(claimHash, (byte) 0);
            Arrays.fill(publicKey, (byte) 0);
            Arrays.fill(fingerprint, (byte) 0);
            if (body != null) Arrays.fill(body, (byte) 0);
        }
    }

    /**
     * The server must return a 32-byte recipient key, an 8-byte fingerprint and a 32-byte upload
     * token. The result is accepted only when the requested fingerprint, the returned fingerprint
     * and one recomputed from the returned key all match.
     */
    public PreparedDeviceTransfer prepareDeviceTransfer(String token,
                                                        String authorizationId,
                                                        WalletDeviceTransfer.TransferCode code) throws IOException {
        byte[] lookupHash = code.lookupHash();
        byte[] requestedFingerprint = code.keyFingerprint();
        byte[] body = null;
        byte[] publicKey = null;
        byte[] returnedFingerprint = null;
        byte[] uploadToken = null;
        try {
            Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
            body = new SecureJson()
                    .string("authorization_id", authorizationId)
                    .string("lookup_hash", encoder.encodeToString(lookupHash))
                    .string("recipient_key_fingerprint",
                            encoder.encodeToString(requestedFingerprint))
                    .finish();
            JSONObject result = request("POST",
                    "/v1/wallet/self-custody/device-transfers/prepare",
                    token, body, 200);
            DeviceTransfer transfer = deviceTransfer(result);
            publicKey = decodeExact(result, "recipient_public_key", 32);
            returnedFingerprint = decodeExact(result, "recipient_key_fingerprint", 8);
            uploadToken = decodeExact(result, "upload_token", 32);
            // Recomputing from the key itself means a server that returns the right fingerprint
            // with a different key is still rejected.
            byte[] computed = WalletDeviceTransfer.fingerprint(publicKey);
            boolean match = MessageDigest.isEqual(requestedFingerprint, returnedFingerprint)
                    && MessageDigest.isEqual(returnedFingerprint, computed);
            Arrays.fill(computed, (byte) 0);
            if (!match) {
                throw new ApiException(0, "wallet_device_transfer_key_mismatch");
            }
            // PreparedDeviceTransfer clones these arrays, which is why finally can zero the local
            // copies right after the return value is built.
            return new PreparedDeviceTransfer(
                    transfer, publicKey, returnedFingerprint, uploadToken);
        } catch (JSONException | IllegalArgumentException error) {
            throw protocol(error);
        } finally {
            Arrays.fill(lookupHash, (byte) 0);
            Arrays.fill(requestedFingerprint, (byte) 0);
            if (body != null) Arrays.fill(body, (byte) 0);
            if (publicKey != null) Arrays.fill(publicKey, (byte) 0);
            if (returnedFingerprint != null) Arrays.fill(returnedFingerprint, (byte) 0);
            if (uploadToken != null) Arrays.fill(uploadToken, (byte) 0);
        }
    }

    /**
     * Call this before closing the prepared transfer, because uploadToken() throws
     * IllegalStateException once it has been closed. Every array read from transfer and payload is
     * zeroed in finally.
     */
    public void uploadDeviceTransfer(String token, PreparedDeviceTransfer transfer,
                                     WalletDeviceTransfer.EncryptedPayload payload) throws IOException {
        byte[] uploadToken = transfer.uploadToken();
        byte[] senderPublicKey = payload.senderPublicKey();
        byte[] nonce = payload.nonce();
        byte[] ciphertext = payload.ciphertext();
        byte[] ciphertextHash = payload.ciphertextHash();
        byte[] body = null;
        try {
            Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
            body = new SecureJson()
                    .string("upload_token", encoder.encodeToString(uploadToken))
                    .string("sender_public_key", encoder.encodeToString(senderPublicKey))
                    .string("nonce", encoder.encodeToString(nonce))
                    .string("ciphertext", encoder.encodeToString(ciphertext))
                    .string("ciphertext_sha256", encoder.encodeToString(ciphertextHash))
                    .finish();
            request("PUT",
                    "/v1/wallet/self-custody/device-transfers/"
                            + safePathIdentifier(transfer.id) + "/payload",
                    token, body, 204);
        } finally {
            Arrays.fill(uploadToken, (byte) 0);
            Arrays.fill(senderPublicKey, (byte) 0);
            Arrays.fill(nonce, (byte) 0);
            Arrays.fill(ciphertext, (byte) 0);
            Arrays.fill(ciphertextHash, (byte) 0);
            if (body != null) Arrays.fill(body, (byte) 0);
        }
    }

    /**
     * The id is validated before the request and must match the id in the response. The response
     * gives a 32-byte sender key, a 12-byte nonce, 64 to 8192 bytes of ciphertext and a 32-byte
     * SHA-256. The ciphertext must hash to that SHA-256 before the payload is returned.
     */
    public ClaimedDeviceTransfer claimDeviceTransfer(String token,
                                                     String transferId,
                                                     byte[] claimToken) throws IOException {
        String safeId = safePathIdentifier(transferId);
        byte[] body = null;
        byte[] senderPublicKey = null;
        byte[] nonce = null;
        byte[] ciphertext = null;
        byte[] expectedHash = null;
        try {
            body = new SecureJson()
                    .string("claim_token", Base64.getUrlEncoder().withoutPadding()
                            .encodeToString(claimToken))
                    .finish();
            JSONObject result = request("POST",
                    "/v1/wallet/self-custody/device-transfers/"
                            + safeId + "/claim", token, body, 200);
            DeviceTransfer transfer = deviceTransfer(result);
            // Ensures that the payload returned belongs to the transfer the caller asked to claim
            // and not to another one.
            if (!safeId.equals(transfer.id)) {
                throw new ApiException(0, "invalid_api_response");
            }
            senderPublicKey = decodeExact(result, "sender_public_key", 32);
            nonce = decodeExact(result, "nonce", 12);
            ciphertext = decodeBounded(result, "ciphertext", 64, 8192);
            expectedHash = decodeExact(result, "ciphertext_sha256", 32);
            byte[] actualHash = sha256(ciphertext);
            boolean matches = MessageDigest.isEqual(expectedHash, actualHash);
            Arrays.fill(actualHash, (byte) 0);
            if (!matches) {
                throw new ApiException(
                        0, "wallet_device_transfer_checksum_mismatch");
            }
            return new ClaimedDeviceTransfer(
                    transfer,
                    new WalletDeviceTransfer.EncryptedPayload(
                            senderPublicKey, nonce, ciphertext));
        } catch (JSONException | IllegalArgumentException error) {
            throw protocol(error);
        } finally {
            // Also runs after the EncryptedPayload has been built from these arrays, so they are
            // zeroed on success as well as on failure.
            if (body != null) Arrays.fill(body, (byte) 0);
            if (senderPublicKey != null) Arrays.fill(senderPublicKey, (byte) 0);
            if (nonce != null) Arrays.fill(nonce, (byte) 0);
            if (ciphertext != null) Arrays.fill(ciphertext, (byte) 0);
            if (expectedHash != null) Arrays.fill(expectedHash, (byte) 0);
        }
    }

    /**
     * Sends the same claim token as claimDeviceTransfer and expects status 204.
     */
    public void completeDeviceTransfer(String token, String transferId,
                                       byte[] claimToken) throws IOException {
        byte[] body = new SecureJson()
                .string("claim_token", Base64.getUrlEncoder().withoutPadding()
                        .encodeToString(claimToken))
                .finish();
        try {
            request("POST",
                    "/v1/wallet/self-custody/device-transfers/"
                            + safePathIdentifier(transferId) + "/complete",
                    token, body, 204);
        } finally {
            Arrays.fill(body, (byte) 0);
        }
    }

    /**
     * The transport response is closed by try-with-resources on every path. On an unexpected
     * status, for example 503 with no body, the message is "http_503", unless the body is a JSON
     * object whose error field replaces it.
     */
    private JSONObject request(String method, String path, String token,
                               byte[] body, int expectedStatus) throws IOException {
        try (ApiTransport.Response response = transport.execute(method, path, token, body)) {
            if (response.statusCode != expectedStatus) {
                String message = "http_" + response.statusCode;
                try {
                    if (response.body.length > 0) {
                        JSONObject error = new JSONObject(new String(
                                response.body, StandardCharsets.UTF_8));
                        message = error.optString("error", message);
                    }
                } catch (JSONException ignored) {
                }
                throw new ApiException(response.statusCode, message);
            }
            // For 204 the body is never read, so callers expecting 204 receive an empty object.
            if (expectedStatus == 204) return new JSONObject();
            try {
                return new JSONObject(new String(
                        response.body, StandardCharsets.UTF_8));
            } catch (JSONException error) {
                throw protocol(error);
            }
        }
    }

    /**
     * Any identifier read this way can go straight into a request path.
     */
    private static String requiredIdentifier(
            JSONObject object, String name) throws JSONException, ApiException {
        return safePathIdentifier(requiredString(object, name, 1, 200));
    }

    /**
     * Only letters, digits, dot, underscore, tilde and hyphen, 1 to 200 characters, are allowed,
     * so no encoding is needed in a path. For example "tx_9-a" passes, while "a/b", "a b" and the
     * empty string throw.
     */
    private static String safePathIdentifier(String value) throws ApiException {
        if (value == null || !value.matches("[A-Za-z0-9._~-]{1,200}")) {
            throw new ApiException(0, "invalid_server_identifier");
        }
        return value;
    }

    /**
     * The bounds count UTF-16 characters and are inclusive; a missing field raises JSONException,
     * not ApiException.
     */
    private static String requiredString(JSONObject object, String name,
                                         int minimum, int maximum) throws JSONException, ApiException {
        String value = object.getString(name);
        if (value.length() < minimum || value.length() > maximum) {
            throw new ApiException(0, "invalid_api_response");
        }
        return value;
    }

    /**
     * Java platforms must provide SHA-256, so the checked exception is rethrown unchecked.
     */
    private static byte[] sha256(byte[] input) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(input);
        } catch (NoSuchAlgorithmException error) {
            throw new IllegalStateException("SHA-256 is unavailable", error);
        }
    }

    /**
     * Shared by the create, prepare and claim calls, which all return the same four transfer
     * fields.
     */
    private static DeviceTransfer deviceTransfer(JSONObject result)
            throws JSONException, ApiException {
        return new DeviceTransfer(
                requiredIdentifier(result, "id"),
                requiredString(result, "network", 1, 64),
                requiredString(result, "address", 34, 64),
                requiredString(result, "expires_at", 1, 128));
    }

    /**
     * Accepts only a Base64 field whose decoded length is exactly length bytes.
     */
    private static byte[] decodeExact(
            JSONObject object,
            String name,
            int length
    ) throws JSONException, ApiException {
        return decodeBounded(object, name, length, length);
    }

    /**
     * Byte bounds become character bounds by encoding zero-filled arrays of that size. For example
     * 8 bytes give 11 characters, 32 give 43, 64 give 86 and 8192 give 10,923. Oversized input is
     * refused before decoding, and the decoded length is then checked again.
     */
    private static byte[] decodeBounded(
            JSONObject object,
            String name,
            int minimum,
            int maximum
    ) throws JSONException, ApiException {
        String encoded = requiredString(
                object, name,
                Base64.getUrlEncoder().withoutPadding()
                        .encodeToString(new byte[minimum]).length(),
                Base64.getUrlEncoder().withoutPadding()
                        .encodeToString(new byte[maximum]).length());
        try {
            byte[] decoded = Base64.getUrlDecoder().decode(encoded);
            if (decoded.length < minimum || decoded.length > maximum) {
                // The rejected bytes are never returned, so they are zeroed here before the throw.
                Arrays.fill(decoded, (byte) 0);
                throw new ApiException(0, "invalid_api_response");
            }
            return decoded;
        } catch (IllegalArgumentException error) {
            throw protocol(error);
        }
    }

    /**
     * An ApiException passes through unchanged so its code is kept; anything else becomes
     * invalid_api_response with the original error as cause.
     */
    private static ApiException protocol(Throwable error) {
        return error instanceof ApiException ? (ApiException) error
                : new ApiException("invalid_api_response", error);
    }

    /**
     * Immutable holder built only by me(), so every field is a non-empty, length-checked string.
     */
    public static final class Profile {
        public final String userId;
        public final String phone;
        public final String displayName;
        public final String sessionId;
        public final String sessionExpiresAt;

        Profile(String userId, String phone, String displayName,
                String sessionId, String sessionExpiresAt) {
            this.userId = userId;
            this.phone = phone;
            this.displayName = displayName;
            this.sessionId = sessionId;
            this.sessionExpiresAt = sessionExpiresAt;
        }
    }

    /**
     * Immutable result of walletStatus; address and backupUpdatedAt may be empty strings, and the
     * other strings are non-empty.
     */
    public static final class WalletStatus {
        public final boolean walletBound;
        public final String network;
        public final String address;
        public final boolean cloudBackup;
        public final boolean mnemonicVerified;
        public final String backupUpdatedAt;

        WalletStatus(boolean walletBound, String network, String address,
                     boolean cloudBackup, boolean mnemonicVerified,
                     String backupUpdatedAt) {
            this.walletBound = walletBound;
            this.network = network;
            this.address = address;
            this.cloudBackup = cloudBackup;
            this.mnemonicVerified = mnemonicVerified;
            this.backupUpdatedAt = backupUpdatedAt;
        }
    }

    /**
     * When built by beginBinding the id is already path-safe and the address is 34 to 64
     * characters.
     */
    public static final class BindingChallenge {
        public final String id;
        public final String message;
        public final String address;
        public final String network;

        BindingChallenge(String id, String message, String address,
                         String network) {
            this.id = id;
            this.message = message;
            this.address = address;
            this.network = network;
        }
    }

    /**
     * Not final, so that PreparedDeviceTransfer can extend it and reuse the same four validated
     * fields.
     */
    public static class DeviceTransfer {
        public final String id;
        public final String network;
        public final String address;
        public final String expiresAt;

        DeviceTransfer(String id, String network, String address, String expiresAt) {
            this.id = id;
            this.network = network;
            this.address = address;
            this.expiresAt = expiresAt;
        }
    }

    // Holds private copies of the recipient key, its fingerprint and the
    // upload token; close() wipes them.
    public static final class PreparedDeviceTransfer extends DeviceTransfer implements AutoCloseable {
        private final byte[] recipientPublicKey;
        private final byte[] recipientKeyFingerprint;
        private final byte[] uploadToken;
        /**
         * Set once by close and never cleared; after that every accessor throws
         * IllegalStateException.
         */
        private boolean closed;

        PreparedDeviceTransfer(DeviceTransfer transfer,
                               byte[] recipientPublicKey,
                               byte[] recipientKeyFingerprint,
                               byte[] uploadToken) {
            super(transfer.id, transfer.network, transfer.address, transfer.expiresAt);
            // Cloning lets the creator zero its own arrays without affecting this object.
            this.recipientPublicKey = recipientPublicKey.clone();
            this.recipientKeyFingerprint = recipientKeyFingerprint.clone();
            this.uploadToken = uploadToken.clone();
        }

        /**
         * Returns a fresh copy on each call, so the caller owns it and may zero it.
         */
        public byte[] recipientPublicKey() {
            ensureOpen();
            return recipientPublicKey.clone();
        }

        public byte[] recipientKeyFingerprint() {
            ensureOpen();
            return recipientKeyFingerprint.clone();
        }

        /**
         * Package-private, so only code in this package, such as uploadDeviceTransfer, can read
         * the token.
         */
        byte[] uploadToken() {
            ensureOpen();
            return uploadToken.clone();
        }

        @Override
        public void close() {
            // Makes repeated close calls no-ops; the first call zeroes all three arrays.
            if (!closed) {
                Arrays.fill(recipientPublicKey, (byte) 0);
                Arrays.fill(recipientKeyFingerprint, (byte) 0);
                Arrays.fill(uploadToken, (byte) 0);
                closed = true;
            }
        }

        private void ensureOpen() {
            if (closed) throw new IllegalStateException(
                    "prepared device transfer was cleared");
        }
    }

    /**
     * The transfer metadata holds only strings, so closing forwards to the payload alone.
     */
    public static final class ClaimedDeviceTransfer implements AutoCloseable {
        public final DeviceTransfer transfer;
        public final WalletDeviceTransfer.EncryptedPayload payload;

        ClaimedDeviceTransfer(DeviceTransfer transfer,
                              WalletDeviceTransfer.EncryptedPayload payload) {
            this.transfer = transfer;
            this.payload = payload;
        }

        @Override
        public void close() {
            payload.close();
        }
    }

}
