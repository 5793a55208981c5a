/*
 * Holds a wallet's mnemonic, private key and address, cloning the arrays on construction and on
 * each read. close wipes both arrays once and marks the object closed, after which every accessor
 * except isClosed throws IllegalStateException.
 */
package com.melroro.socialtrc20.wallet;

import java.util.Arrays;

/**
 * Wallet mnemonic and private key with best-effort memory clearing on close.
 */
public final class WalletSecret implements AutoCloseable {
    private final char[] mnemonic;
    private final byte[] privateKey;
    private final String address;
    private boolean closed;

    /**
     * Package-private, so only code in this package creates instances; the address string is
     * stored as given and is not wiped on close.
     */
    WalletSecret(char[] mnemonic, byte[] privateKey, String address) {
        this.mnemonic = mnemonic.clone();
        this.privateKey = privateKey.clone();
        this.address = address;
    }

    public char[] copyMnemonic() {
        ensureOpen();
        return mnemonic.clone();
    }

    public byte[] copyPrivateKey() {
        ensureOpen();
        return privateKey.clone();
    }

    public String address() {
        ensureOpen();
        return address;
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public void close() {
        if (!closed) {
            Arrays.fill(mnemonic, '\0');
            Arrays.fill(privateKey, (byte) 0);
            closed = true;
        }
    }

    private void ensureOpen() {
        if (closed) throw new IllegalStateException("wallet secret was cleared");
    }
}
