/*
 * Runs SocialApiClient over HTTP against a local BackendServer. A wrong password must fail with
 * invalid_credentials, the right one must give a token that reads the new account's profile and
 * wallet status, and after logout the same token must be refused as unauthorized.
 */
package com.melroro.socialtrc20.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import standin.BackendServer;

public class HttpsApiTransportTest {
    @Test
    public void clientLogsInReadsTheAccountAndLogsOutAgainstTheBackend() throws Exception {
        // try-with-resources stops the backend even when an assertion fails.
        try (BackendServer backend = BackendServer.start()) {
            backend.addAccount("13800000000", "secret-1", "小明");
            SocialApiClient client = new SocialApiClient(backend.baseUrl());
            assertEquals("invalid_credentials", assertThrows(ApiException.class,
                    () -> client.login("13800000000", "secret-2".toCharArray())).errorCode());
            String token = client.login("13800000000", "secret-1".toCharArray());
            SocialApiClient.Profile profile = client.me(token);
            assertEquals("小明", profile.displayName);
            assertEquals("13800000000", profile.phone);
            SocialApiClient.WalletStatus status = client.walletStatus(token);
            assertFalse(status.walletBound);
            assertEquals("tron-nile", status.network);
            // With no backup, the status reports an empty string, not null.
            assertEquals("", status.backupUpdatedAt);
            client.logout(token);
            assertTrue(assertThrows(ApiException.class, () -> client.me(token)).isUnauthorized());
        }
    }
}
