/*
 * Tests of TronWalletEngine on the standard twelve-word test mnemonic and its known Tron address.
 * Restore must ignore case and extra whitespace, signatures must recover to the wallet's key, bad
 * words or word counts must be refused, and a generated wallet must restore from its own words.
 */
package com.melroro.socialtrc20.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;
import org.web3j.crypto.Keys;
import org.web3j.crypto.Sign;

public class TronWalletEngineTest {
    static final String MNEMONIC = "abandon abandon abandon abandon abandon abandon abandon abandon"
            + " abandon abandon abandon about";
    static final String ADDRESS = "TUEZSdKsoDHQMeZwihtdoBiN46zxhGWYdH";

    private final TronWalletEngine engine = new TronWalletEngine();

    @Test
    public void knownMnemonicGivesItsTronAddressWhateverItsSpacingAndCase() {
        // The input starts with two spaces, is upper case and separates words with space, newline,
        // space. Restore must still give the known address and return the mnemonic in lower case
        // with single spaces.
        try (WalletSecret wallet = engine.restore(("  " + MNEMONIC.toUpperCase().replace(" ", " \n ")).toCharArray())) {
            assertEquals(ADDRESS, wallet.address());
            assertEquals(MNEMONIC, new String(wallet.copyMnemonic()));
        }
    }

    @Test
    public void signatureRecoversToTheWalletKey() throws Exception {
        byte[] message = "bind 挑战".getBytes(StandardCharsets.UTF_8);
        try (WalletSecret wallet = engine.restore(MNEMONIC.toCharArray())) {
            // 65 bytes: r in 0 to 31, s in 32 to 63 and the recovery byte v last, the layout
            // SignatureData is built from below.
            byte[] signature = engine.signMessage(message, wallet.copyPrivateKey());
            assertEquals(65, signature.length);
            // Recovers the public key from the signature over hashMessage(message).
            // Keys.getAddress then turns both keys into Ethereum-style hex addresses, which match
            // only when the keys match.
            BigInteger recovered = Sign.signedMessageHashToKey(TronWalletEngine.hashMessage(message),
                    new Sign.SignatureData(signature[64], Arrays.copyOfRange(signature, 0, 32),
                            Arrays.copyOfRange(signature, 32, 64)));
            assertEquals(Keys.getAddress(recovered), Keys.getAddress(
                    org.web3j.crypto.ECKeyPair.create(wallet.copyPrivateKey()).getPublicKey()));
        }
    }

    @Test
    public void wrongWordsAndWordCountsAreRefused() {
        // Swapping the last word keeps twelve list words but breaks the checksum. Eleven words and
        // empty input are refused too; only the first message is checked.
        assertEquals("助记词的单词或校验和不正确", assertThrows(IllegalArgumentException.class,
                () -> engine.restore(MNEMONIC.replace("about", "abandon").toCharArray())).getMessage());
        assertThrows(IllegalArgumentException.class,
                () -> engine.restore(MNEMONIC.replace(" about", "").toCharArray()));
        assertThrows(IllegalArgumentException.class, () -> engine.restore(new char[0]));
    }

    @Test
    public void generatedWalletRestoresFromItsWords() {
        try (WalletSecret created = engine.generate();
             WalletSecret restored = engine.restore(created.copyMnemonic())) {
            // A generated wallet has twelve words, and restoring them gives the same address.
            assertEquals(12, new String(created.copyMnemonic()).split(" ").length);
            assertEquals(created.address(), restored.address());
        }
    }
}
