/*
 * Checks that a WalletBackupCrypto backup decrypts to the known wallet's address with its own
 * password. A password differing only in its last character, or an empty one, must make decrypt
 * throw GeneralSecurityException.
 */
package com.melroro.socialtrc20.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.security.GeneralSecurityException;

import org.junit.Test;

public class WalletBackupCryptoTest {
    @Test
    public void backupOpensOnlyWithItsOwnPassword() throws Exception {
        TronWalletEngine engine = new TronWalletEngine();
        WalletBackupCrypto crypto = new WalletBackupCrypto(engine);
        WalletBackupCrypto.EncryptedBackup backup;
        try (WalletSecret wallet = engine.restore(TronWalletEngineTest.MNEMONIC.toCharArray())) {
            // The password mixes non-ASCII and ASCII characters, so passwords outside ASCII are
            // covered.
            backup = crypto.encrypt(wallet, "备份 password".toCharArray());
        }
        try (WalletSecret restored = crypto.decrypt(backup, "备份 password".toCharArray())) {
            assertEquals(TronWalletEngineTest.ADDRESS, restored.address());
        }
        assertThrows(GeneralSecurityException.class,
                () -> crypto.decrypt(backup, "备份 passwore".toCharArray()));
        assertThrows(GeneralSecurityException.class, () -> crypto.decrypt(backup, new char[0]));
    }
}
