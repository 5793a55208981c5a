/*
 * Robolectric test of AndroidWalletVault. It checks that loading an empty vault throws, that a
 * saved wallet reports its address and loads back through a new vault instance, and that editing
 * the stored address makes load refuse the wallet.
 */
package com.melroro.socialtrc20.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.security.GeneralSecurityException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.AndroidKeyStoreProvider;

@RunWith(RobolectricTestRunner.class)
public class AndroidWalletVaultTest {
    @Test
    public void savedWalletLoadsBackAndAlteredMetadataIsRefused() throws Exception {
        AndroidKeyStoreProvider.install();
        Context context = RuntimeEnvironment.getApplication();
        TronWalletEngine engine = new TronWalletEngine();
        AndroidWalletVault vault = new AndroidWalletVault(context, engine);
        assertFalse(vault.hasWallet());
        // With nothing saved, load throws instead of returning null.
        assertThrows(GeneralSecurityException.class, vault::load);
        try (WalletSecret wallet = engine.restore(TronWalletEngineTest.MNEMONIC.toCharArray())) {
            // The secret is closed right after saving, so the loads below depend only on stored
            // data.
            vault.save(wallet);
        }
        assertTrue(vault.hasWallet());
        assertEquals(TronWalletEngineTest.ADDRESS, vault.publicAddress());
        try (WalletSecret loaded = new AndroidWalletVault(context, engine).load()) {
            assertEquals(TronWalletEngineTest.ADDRESS, loaded.address());
        }
        // Replacing only the stored address makes load refuse, so that address is checked against
        // the encrypted wallet.
        context.getSharedPreferences("protected_wallet_v1", Context.MODE_PRIVATE).edit()
                .putString("address", "TXYZ").commit();
        assertThrows(GeneralSecurityException.class, vault::load);
    }
}
