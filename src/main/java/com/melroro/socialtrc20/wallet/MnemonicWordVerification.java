/*
 * Builds a two-word check of a mnemonic phrase. create counts the whitespace-separated words,
 * accepts only 12, 15, 18, 21 or 24, draws two distinct positions and copies those words into a
 * Challenge, which reports the positions 1-based. The Challenge compares typed answers against its
 * copies. Once closed, it zero-fills the copies, after which matches returns false and the
 * position getters throw.
 */
package com.melroro.socialtrc20.wallet;

import java.util.Arrays;
import java.util.Random;

public final class MnemonicWordVerification {
    private MnemonicWordVerification() {
    }

    public static Challenge create(char[] mnemonic, Random random) {
        if (mnemonic == null || random == null) {
            throw new IllegalArgumentException("mnemonic and secure random are required");
        }
        int wordCount = countWords(mnemonic);
        if (wordCount != 12 && wordCount != 15 && wordCount != 18
                && wordCount != 21 && wordCount != 24) {
            throw new IllegalArgumentException("invalid mnemonic word count");
        }
        int first = random.nextInt(wordCount);
        // Pick from the remaining positions so the two challenged words always differ.
        int second = random.nextInt(wordCount - 1);
        // Shifting up skips first while keeping every other position equally likely: with 12 words
        // and first 4, a draw of 4 becomes 5 and a draw of 3 stays 3.
        if (second >= first) {
            second++;
        }
        return new Challenge(first + 1, wordAt(mnemonic, first),
                second + 1, wordAt(mnemonic, second));
    }

    private static int countWords(char[] mnemonic) {
        // Counts transitions from whitespace to non-whitespace, so leading, trailing or repeated
        // spaces add no empty words.
        int count = 0;
        boolean insideWord = false;
        for (char item : mnemonic) {
            if (Character.isWhitespace(item)) {
                insideWord = false;
            } else if (!insideWord) {
                insideWord = true;
                count++;
            }
        }
        return count;
    }

    private static char[] wordAt(char[] mnemonic, int target) {
        int current = -1;
        int start = -1;
        // Runs one past the end, so index length acts as whitespace and closes the final word.
        for (int index = 0; index <= mnemonic.length; index++) {
            boolean whitespace = index == mnemonic.length
                    || Character.isWhitespace(mnemonic[index]);
            if (!whitespace && start == -1) {
                start = index;
                current++;
            }
            if (whitespace && start != -1) {
                if (current == target) {
                    // Returns a fresh copy, so closing the Challenge leaves the caller's mnemonic
                    // untouched.
                    return Arrays.copyOfRange(mnemonic, start, index);
                }
                start = -1;
            }
        }
        throw new IllegalArgumentException("mnemonic word is missing");
    }

    public static final class Challenge implements AutoCloseable {
        private final int firstPosition;
        private final char[] firstWord;
        private final int secondPosition;
        private final char[] secondWord;
        private boolean closed;

        private Challenge(
                int firstPosition,
                char[] firstWord,
                int secondPosition,
                char[] secondWord) {
            this.firstPosition = firstPosition;
            this.firstWord = firstWord;
            this.secondPosition = secondPosition;
            this.secondWord = secondWord;
        }

        public int firstPosition() {
            ensureOpen();
            return firstPosition;
        }

        public int secondPosition() {
            ensureOpen();
            return secondPosition;
        }

        public boolean matches(char[] firstInput, char[] secondInput) {
            if (closed) {
                return false;
            }
            return wordMatches(firstWord, firstInput) && wordMatches(secondWord, secondInput);
        }

        private static boolean wordMatches(char[] expected, char[] input) {
            if (input == null) {
                return false;
            }
            int start = 0;
            int end = input.length;
            // Whitespace around the answer is ignored, but the trimmed length must equal the
            // expected word's length.
            while (start < end && Character.isWhitespace(input[start])) {
                start++;
            }
            while (end > start && Character.isWhitespace(input[end - 1])) {
                end--;
            }
            if (end - start != expected.length) {
                return false;
            }
            int difference = 0;
            for (int index = 0; index < expected.length; index++) {
                // Input is lowercased and each char must be a to z; the expected word is compared
                // exactly as stored.
                char actual = Character.toLowerCase(input[start + index]);
                if (actual < 'a' || actual > 'z') {
                    return false;
                }
                // Differences are OR-ed over every position instead of returning at the first
                // mismatch, so a wrong letter ends the loop no earlier than a right one.
                difference |= expected[index] ^ actual;
            }
            return difference == 0;
        }

        @Override
        public void close() {
            // Idempotent: a second close finds closed set and does nothing.
            if (!closed) {
                Arrays.fill(firstWord, '\0');
                Arrays.fill(secondWord, '\0');
                closed = true;
            }
        }

        private void ensureOpen() {
            if (closed) {
                throw new IllegalStateException("mnemonic challenge was cleared");
            }
        }
    }
}
