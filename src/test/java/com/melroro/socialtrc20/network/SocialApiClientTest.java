/*
 * Unit tests of SocialApiClient with in-memory transports in place of HTTP. Each lambda receives
 * the request and returns a fixed status and body, so response parsing and checks run without a
 * server. The backup tests build a server-side record from the client's own upload, then feed that
 * JSON back as a download, changing one field at a time. Other tests cover how error statuses map
 * to error codes and the recipient-key check on a prepared device transfer.
 */
package com.melroro.socialtrc20.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.melroro.socialtrc20.wallet.TronWalletEngine;
import com.melroro.socialtrc20.wallet.WalletBackupCrypto;
import com.melroro.socialtrc20.wallet.WalletDeviceTransfer;
import com.melroro.socialtrc20.wallet.WalletSecret;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.Test;

public class SocialApiClientTest {
    /**
     * A 40-character token, long enough to pass the token checks that "short" fails below.
     */
    private static final String TOKEN = "t".repeat(40);
    private static final String MNEMONIC = "abandon abandon abandon abandon abandon abandon"
            + " abandon abandon abandon abandon abandon about";

    private final TronWalletEngine engine = new TronWalletEngine();
    private final WalletBackupCrypto crypto = new WalletBackupCrypto(engine);

    /**
     * Every request, whatever its method, path or body, gets the same status and UTF-8 body.
     */
    private static SocialApiClient answering(int status, String body) {
        return new SocialApiClient((method, path, token, request) ->
                new ApiTransport.Response(status, body.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Uses URL-safe Base64 without padding, the same alphabet Base64.getUrlDecoder() reads back in
     * storedBackup.
     */
    private static String b64(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    /** The upload body, stored as a server would, with its SHA-256. */
    private JSONObject storedBackup() throws Exception {
        // A one-element array lets the lambda hand the captured body out.
        JSONObject[] sent = new JSONObject[1];
        SocialApiClient client = new SocialApiClient((method, path, token, body) -> {
            try {
                sent[0] = new JSONObject(new String(body, StandardCharsets.UTF_8));
            } catch (org.json.JSONException error) {
                throw new java.io.IOException(error);
            }
            // A 204 with a null body answers the upload, so the client must accept an empty
            // success here.
            return new ApiTransport.Response(204, null);
        });
        try (WalletSecret wallet = engine.restore(MNEMONIC.toCharArray())) {
            client.uploadBackup(TOKEN, "a".repeat(16), crypto.encrypt(wallet, "pw".toCharArray()));
        }
        JSONObject stored = sent[0];
        // Turned into what a download is expected to carry: authorization_id dropped, the KDF name
        // added, and a SHA-256 taken over the decoded ciphertext bytes rather than over the Base64
        // text.
        stored.remove("authorization_id");
        stored.put("kdf", "argon2id");
        stored.put("ciphertext_sha256", b64(MessageDigest.getInstance("SHA-256")
                .digest(Base64.getUrlDecoder().decode(stored.getString("ciphertext")))));
        return stored;
    }

    @Test
    public void uploadedBackupDownloadsAndDecryptsBack() throws Exception {
        WalletBackupCrypto.EncryptedBackup backup =
                answering(200, storedBackup().toString()).downloadBackup(TOKEN, "a".repeat(16));
        try (WalletSecret wallet = crypto.decrypt(backup, "pw".toCharArray())) {
            assertEquals("TUEZSdKsoDHQMeZwihtdoBiN46zxhGWYdH", wallet.address());
        }
    }

    @Test
    public void downloadedBackupIsCheckedBeforeUse() throws Exception {
        JSONObject altered = storedBackup();
        // Thirty-two zero bytes have the size of a SHA-256 digest but not its value, so only the
        // checksum comparison can reject this.
        altered.put("ciphertext_sha256", b64(new byte[32]));
        assertEquals("wallet_backup_checksum_mismatch", assertThrows(ApiException.class,
                () -> answering(200, altered.toString()).downloadBackup(TOKEN, "a".repeat(16)))
                .errorCode());
        // A fresh copy, so the lowered memory cost is the only change. downloadBackup takes no
        // password, so this is refused on the parameters alone.
        JSONObject weak = storedBackup();
        weak.getJSONObject("kdf_parameters").put("memory_kib", 1024);
        assertEquals("unsafe_wallet_backup_parameters", assertThrows(ApiException.class,
                () -> answering(200, weak.toString()).downloadBackup(TOKEN, "a".repeat(16)))
                .errorCode());
    }

    @Test
    public void errorStatusesCarryTheServerCode() {
        ApiException wrong = assertThrows(ApiException.class,
                () -> answering(401, "{\"error\":\"invalid_credentials\"}").login("1", "x".toCharArray()));
        assertEquals("invalid_credentials", wrong.errorCode());
        assertTrue(wrong.isUnauthorized());
        // A non-JSON error body falls back to http_ plus the status, and a 502 is not treated as
        // unauthorized.
        ApiException plain = assertThrows(ApiException.class,
                () -> answering(502, "<html>").me(TOKEN));
        assertEquals("http_502", plain.errorCode());
        assertFalse(plain.isUnauthorized());
        // A 2xx status is not enough: a token that is too short makes the response invalid.
        assertEquals("invalid_api_response", assertThrows(ApiException.class,
                () -> answering(201, "{\"session\":{\"token\":\"short\"}}").login("1", "x".toCharArray()))
                .errorCode());
    }

    @Test
    public void preparedTransferMustCarryTheCodesRecipientKey() throws Exception {
        WalletDeviceTransfer transfer = new WalletDeviceTransfer(engine);
        // Two recipients are created. The code comes from the expected one, while the server
        // answer pairs the other's public key with the expected one's fingerprint.
        try (WalletDeviceTransfer.RecipientSession expected = transfer.createRecipient(new SecureRandom());
             WalletDeviceTransfer.RecipientSession other = transfer.createRecipient(new SecureRandom());
             WalletDeviceTransfer.TransferCode code = transfer.parseCode(expected.pairingCode().toCharArray())) {
            JSONObject answer = new JSONObject().put("id", "transfer1").put("network", "tron-nile")
                    .put("address", "TUEZSdKsoDHQMeZwihtdoBiN46zxhGWYdH").put("expires_at", "later")
                    .put("recipient_public_key", b64(other.publicKey()))
                    .put("recipient_key_fingerprint", b64(expected.keyFingerprint()))
                    .put("upload_token", b64(new byte[32]));
            // The client must compare the returned key with the code's recipient and refuse with
            // this error code.
            assertEquals("wallet_device_transfer_key_mismatch", assertThrows(ApiException.class,
                    () -> answering(200, answer.toString()).prepareDeviceTransfer(TOKEN, "a".repeat(16), code))
                    .errorCode());
        }
    }
}
