/*
 * Turns a BIP-39 mnemonic into a Tron wallet. The words are normalized and checked, then turned
 * into a seed with an empty passphrase. The seed is derived along one fixed BIP-44 path to a
 * single secp256k1 key, and its public key is hashed into a Base58Check address. generate draws
 * fresh entropy and then goes through restore, so both entry points share the same validation and
 * derivation. signMessage hashes a message with the Tron prefix and returns a 65-byte r, s, v
 * signature. Temporary secret arrays are zero-filled in finally blocks once each step has used
 * them.
 */
package com.melroro.socialtrc20.wallet;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.Normalizer;
import java.util.Arrays;
import java.util.Locale;

import org.bouncycastle.jcajce.provider.digest.Keccak;
import org.web3j.crypto.Bip32ECKeyPair;
import org.web3j.crypto.ECKeyPair;
import org.web3j.crypto.MnemonicUtils;
import org.web3j.crypto.Sign;

/**
 * BIP-39 and BIP-44 derivation using web3j/BouncyCastle primitives,
 * Tron message signing, and Base58Check encoding.
 */
public final class TronWalletEngine {
  public static final String DERIVATION_PATH = "m/44'/195'/0'/0/0";

  private static final byte ADDRESS_PREFIX = 0x41;
  /**
   * The leading 0x19 byte and this text come first; hashMessage then appends the decimal message
   * length and the message itself.
   */
  private static final byte[] MESSAGE_PREFIX =
      "\u0019TRON Signed Message:\n".getBytes(StandardCharsets.UTF_8);
  private static final char[] BASE58 =
      "123456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz".toCharArray();
  /**
   * This is the numeric form of DERIVATION_PATH. OR-ing with Integer.MIN_VALUE sets bit 31, which
   * marks an index as hardened, so 44' becomes 0x8000002C and 0' is Integer.MIN_VALUE itself.
   */
  private static final int[] PATH = {
      44 | Integer.MIN_VALUE,
      195 | Integer.MIN_VALUE,
      Integer.MIN_VALUE,
      0,
      0
  };
  private final SecureRandom random;

  public TronWalletEngine() {
    this(new SecureRandom());
  }

  /**
   * Package-private, so code in this package can supply its own random source.
   */
  TronWalletEngine(SecureRandom random) {
    this.random = random;
  }

  public WalletSecret generate() {
    // 16 bytes are 128 bits of entropy, which BIP-39 maps to a 12-word mnemonic.
    byte[] entropy = new byte[16];
    random.nextBytes(entropy);
    try {
      String mnemonic = MnemonicUtils.generateMnemonic(entropy);
      char[] chars = mnemonic.toCharArray();
      try {
        return restore(chars);
      } finally {
        Arrays.fill(chars, '\0');
      }
    } finally {
      Arrays.fill(entropy, (byte) 0);
    }
  }

  public WalletSecret restore(char[] mnemonicChars) {
    if (mnemonicChars == null || mnemonicChars.length == 0) {
      throw new IllegalArgumentException("助记词不能为空");
    }
    String mnemonic = normalizeMnemonic(mnemonicChars);
    // Normalization leaves exactly one space between words, so for example "abandon  ability\n
    // able" splits into 3 words.
    int wordCount = mnemonic.split(" ").length;
    // Only the BIP-39 lengths 12, 15, 18, 21 and 24 pass, and the word list and checksum must also
    // validate.
    if (wordCount != 12 && wordCount != 15 && wordCount != 18 && wordCount != 21 && wordCount != 24
        || !MnemonicUtils.validateMnemonic(mnemonic)) {
      throw new IllegalArgumentException("助记词的单词或校验和不正确");
    }

    byte[] seed = MnemonicUtils.generateSeed(mnemonic, "");
    try {
      Bip32ECKeyPair root = Bip32ECKeyPair.generateKeyPair(seed);
      Bip32ECKeyPair derived = Bip32ECKeyPair.deriveKeyPair(root, PATH);
      // Fixed widths give a 32-byte private key and a 64-byte public key (x then y), whatever the
      // integers' natural byte lengths.
      byte[] privateKey = toBytesPadded(derived.getPrivateKey(), 32);
      byte[] publicKey = toBytesPadded(derived.getPublicKey(), 64);
      char[] chars = mnemonic.toCharArray();
      try {
        // The local mnemonic, key and public-key arrays are wiped only after the WalletSecret has
        // been constructed from them.
        return new WalletSecret(chars, privateKey, addressFromPublicKey(publicKey));
      } finally {
        Arrays.fill(chars, '\0');
        Arrays.fill(privateKey, (byte) 0);
        Arrays.fill(publicKey, (byte) 0);
      }
    } finally {
      Arrays.fill(seed, (byte) 0);
    }
  }

  public byte[] signMessage(byte[] message, byte[] privateKey) {
    if (message == null || message.length == 0 || privateKey == null || privateKey.length != 32) {
      throw new IllegalArgumentException("message and 32-byte private key are required");
    }
    byte[] digest = hashMessage(message);
    try {
      // Signum 1 reads the bytes as unsigned, so a key whose first byte has its high bit set does
      // not become a negative number.
      ECKeyPair keyPair = ECKeyPair.create(new BigInteger(1, privateKey));
      // false tells web3j not to hash again, because digest is already the Keccak-256 hash of the
      // prefixed message.
      Sign.SignatureData signature = Sign.signMessage(digest, keyPair, false);
      byte[] result = new byte[65];
      System.arraycopy(signature.getR(), 0, result, 0, 32);
      System.arraycopy(signature.getS(), 0, result, 32, 32);
      byte[] recovery = signature.getV();
      // Anything other than a single byte of 27 or 28 is rejected rather than written into the
      // signature.
      if (recovery.length != 1 || (recovery[0] != 27 && recovery[0] != 28)) {
        throw new IllegalStateException("noncanonical recovery identifier");
      }
      result[64] = recovery[0];
      return result;
    } finally {
      Arrays.fill(digest, (byte) 0);
    }
  }

  /**
   * For the message "hi", the bytes hashed are the prefix, then "2", then "hi", all passed through
   * Keccak-256.
   */
  public static byte[] hashMessage(byte[] message) {
    ByteArrayOutputStream bytes =
        new ByteArrayOutputStream(MESSAGE_PREFIX.length + 12 + message.length);
    bytes.write(MESSAGE_PREFIX, 0, MESSAGE_PREFIX.length);
    byte[] length = Integer.toString(message.length).getBytes(StandardCharsets.US_ASCII);
    bytes.write(length, 0, length.length);
    bytes.write(message, 0, message.length);
    return keccak256(bytes.toByteArray());
  }

  public static String hex(byte[] bytes) {
    // Each byte becomes two lowercase digits, high nibble first; for example {0x0F, 0xA0} gives
    // "0fa0".
    char[] value = new char[bytes.length * 2];
    char[] alphabet = "0123456789abcdef".toCharArray();
    for (int index = 0; index < bytes.length; index++) {
      int current = bytes[index] & 0xFF;
      value[index * 2] = alphabet[current >>> 4];
      value[index * 2 + 1] = alphabet[current & 0x0F];
    }
    return new String(value);
  }

  private static String normalizeMnemonic(char[] chars) {
    // NFKD is the normalization BIP-39 uses for mnemonics. Locale.ROOT keeps the lowercasing
    // independent of the default locale's case rules.
    return Normalizer.normalize(new String(chars), Normalizer.Form.NFKD)
        .toLowerCase(Locale.ROOT)
        .trim()
        .replaceAll("\\s+", " ");
  }

  private static String addressFromPublicKey(byte[] publicKey) {
    byte[] hash = keccak256(publicKey);
    byte[] payload = new byte[21];
    payload[0] = ADDRESS_PREFIX;
    // The address uses the last 20 bytes of the 32-byte Keccak hash, placed after the 0x41 prefix
    // to form a 21-byte payload.
    System.arraycopy(hash, hash.length - 20, payload, 1, 20);
    byte[] checksum = doubleSha256(payload);
    byte[] addressBytes = new byte[25];
    System.arraycopy(payload, 0, addressBytes, 0, payload.length);
    // The first 4 bytes of the double SHA-256 are appended as a checksum, making 25 bytes in all.
    System.arraycopy(checksum, 0, addressBytes, payload.length, 4);
    Arrays.fill(hash, (byte) 0);
    Arrays.fill(payload, (byte) 0);
    Arrays.fill(checksum, (byte) 0);
    return base58Encode(addressBytes);
  }

  private static byte[] doubleSha256(byte[] bytes) {
    try {
      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      // digest() resets the instance after finishing, so the same object can hash its own output.
      return digest.digest(digest.digest(bytes));
    } catch (NoSuchAlgorithmException error) {
      throw new IllegalStateException("SHA-256 is unavailable", error);
    }
  }

  private static byte[] keccak256(byte[] bytes) {
    return new Keccak.Digest256().digest(bytes);
  }

  private static byte[] toBytesPadded(BigInteger value, int length) {
    byte[] bytes = value.toByteArray();
    // toByteArray adds a zero sign byte when the top bit is set: a 32-byte key starting 0x80 comes
    // back as 33 bytes, and offset 1 drops that byte. A shorter value is left-padded with zeros.
    int offset = bytes.length > 0 && bytes[0] == 0 ? 1 : 0;
    int payloadLength = bytes.length - offset;
    if (payloadLength > length) {
      Arrays.fill(bytes, (byte) 0);
      throw new IllegalArgumentException("integer exceeds requested length");
    }
    byte[] result = new byte[length];
    System.arraycopy(bytes, offset, result, length - payloadLength, payloadLength);
    Arrays.fill(bytes, (byte) 0);
    return result;
  }

  private static String base58Encode(byte[] input) {
    BigInteger value = new BigInteger(1, input);
    BigInteger radix = BigInteger.valueOf(58);
    StringBuilder output = new StringBuilder();
    // Each division yields the least significant base-58 digit first, which is why the builder is
    // reversed at the end.
    while (value.signum() > 0) {
      BigInteger[] division = value.divideAndRemainder(radix);
      value = division[0];
      output.append(BASE58[division[1].intValue()]);
    }
    // Each leading zero byte becomes a '1'. An address payload starts with 0x41, so it adds none.
    for (byte item : input) {
      if (item != 0) {
        break;
      }
      output.append(BASE58[0]);
    }
    // This clears the caller's array, so callers must not need input afterwards.
    Arrays.fill(input, (byte) 0);
    return output.reverse().toString();
  }
}
