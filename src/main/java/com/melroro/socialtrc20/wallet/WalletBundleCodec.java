/*
 * Serializes a wallet to a length-prefixed binary record and reads it back. The record holds a
 * magic int, the address, the UTF-8 mnemonic and the 32-byte private key. decode rebuilds the
 * wallet from the mnemonic alone through TronWalletEngine.restore. It then rejects the record
 * unless the stored address and key equal the derived ones. Both directions zero-fill their
 * temporary copies of the mnemonic and key in finally blocks.
 */
package com.melroro.socialtrc20.wallet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

/**
 * Binary wallet payload. The mnemonic remains the source of truth; the
 * private key and address are recomputed and cross-checked.
 */
final class WalletBundleCodec {
  private static final int MAGIC = 0x53544331;
  private static final int MAX_BUNDLE_BYTES = 4096;

  private WalletBundleCodec() {}

  static byte[] encode(WalletSecret wallet) {
    char[] mnemonic = wallet.copyMnemonic();
    byte[] privateKey = wallet.copyPrivateKey();
    byte[] mnemonicBytes = utf8(mnemonic);
    try {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream(256);
      // Layout in order: MAGIC, the address via writeUTF (a 2-byte length, then modified UTF-8),
      // an int length with the mnemonic bytes, and an int length with the key bytes.
      try (DataOutputStream output = new DataOutputStream(bytes)) {
        output.writeInt(MAGIC);
        output.writeUTF(wallet.address());
        output.writeInt(mnemonicBytes.length);
        output.write(mnemonicBytes);
        output.writeInt(privateKey.length);
        output.write(privateKey);
      }
      return bytes.toByteArray();
    } catch (IOException impossible) {
      throw new IllegalStateException(impossible);
    } finally {
      Arrays.fill(mnemonic, '\0');
      Arrays.fill(mnemonicBytes, (byte) 0);
      Arrays.fill(privateKey, (byte) 0);
    }
  }

  static WalletSecret decode(byte[] encoded, TronWalletEngine engine) {
    // The total size is bounded before any parsing, which caps what a malformed length field can
    // make the decoder do.
    if (encoded == null
        || encoded.length < 64
        || encoded.length > MAX_BUNDLE_BYTES) {
      throw new IllegalArgumentException("invalid encrypted wallet bundle");
    }
    byte[] mnemonicBytes = null;
    byte[] privateKey = null;
    char[] mnemonic = null;
    WalletSecret restored;
    try {
      try (DataInputStream input = new DataInputStream(new ByteArrayInputStream(encoded))) {
        if (input.readInt() != MAGIC) {
          throw new IllegalArgumentException("unsupported wallet bundle");
        }
        String address = input.readUTF();
        int mnemonicLength = input.readInt();
        // The mnemonic must be between 32 and 512 UTF-8 bytes, checked before the array is
        // allocated.
        if (mnemonicLength < 32 || mnemonicLength > 512) {
          throw new IllegalArgumentException("invalid wallet mnemonic length");
        }
        mnemonicBytes = new byte[mnemonicLength];
        input.readFully(mnemonicBytes);
        int privateKeyLength = input.readInt();
        if (privateKeyLength != 32) {
          throw new IllegalArgumentException("invalid private key length");
        }
        privateKey = new byte[privateKeyLength];
        input.readFully(privateKey);
        // A trailing byte is rejected, so the input must be exactly one record.
        if (input.read() != -1) {
          throw new IllegalArgumentException("invalid wallet bundle size");
        }
        mnemonic = new String(mnemonicBytes, StandardCharsets.UTF_8).toCharArray();
        // restore re-runs the word-count and checksum checks on the stored mnemonic.
        restored = engine.restore(mnemonic);
        byte[] restoredKey = restored.copyPrivateKey();
        boolean matches =
            address.equals(restored.address()) && MessageDigest.isEqual(privateKey, restoredKey);
        Arrays.fill(restoredKey, (byte) 0);
        if (!matches) {
          // The freshly derived wallet is closed before the mismatch is reported.
          restored.close();
          throw new IllegalArgumentException("wallet bundle integrity check failed");
        }
      }
    } catch (IOException error) {
      throw new IllegalArgumentException("invalid wallet bundle", error);
    } finally {
      if (mnemonicBytes != null) Arrays.fill(mnemonicBytes, (byte) 0);
      if (privateKey != null) Arrays.fill(privateKey, (byte) 0);
      if (mnemonic != null) Arrays.fill(mnemonic, '\0');
    }
    return restored;
  }

  private static byte[] utf8(char[] characters) {
    try {
      // REPORT makes unpaired surrogates throw instead of being silently replaced.
      ByteBuffer buffer = StandardCharsets.UTF_8.newEncoder()
          .onMalformedInput(CodingErrorAction.REPORT)
          .onUnmappableCharacter(CodingErrorAction.REPORT)
          .encode(CharBuffer.wrap(characters));
      byte[] result = new byte[buffer.remaining()];
      buffer.get(result);
      // The encoder's backing array still holds the mnemonic bytes, so it is wiped once the copy
      // is taken.
      if (buffer.hasArray()) Arrays.fill(buffer.array(), (byte) 0);
      return result;
    } catch (CharacterCodingException error) {
      throw new IllegalArgumentException("invalid wallet characters", error);
    }
  }
}
