/*
 * Builds one flat JSON object straight into a byte buffer, so string and secret values are escaped
 * and UTF-8 encoded without first building a JSON String. The constructor writes the opening
 * brace, and each chained value method calls field to emit the separator, quoted name and colon
 * before its value. finish closes the object and returns the bytes; after it, any value call or a
 * second finish throws IllegalStateException. Temporary char and byte copies made while encoding
 * are zero-filled once written.
 */
package com.melroro.socialtrc20.network;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

final class SecureJson {
    private final ByteArrayOutputStream output = new ByteArrayOutputStream(256);
    /**
     * Tracks whether a comma is needed: only the first field is written without a leading
     * separator.
     */
    private boolean first = true;
    private boolean finished;

    SecureJson() {
        output.write('{');
    }

    SecureJson string(String name, String value) {
        field(name);
        writeString(value == null ? "" : value);
        return this;
    }

    SecureJson secret(String name, char[] value) {
        field(name);
        // The caller's array is escaped directly without a String copy; null is written as an
        // empty JSON string.
        writeChars(value == null ? new char[0] : value);
        return this;
    }

    SecureJson number(String name, int value) {
        field(name);
        writeAscii(Integer.toString(value));
        return this;
    }

    SecureJson kdfParameters(int memoryKiB, int iterations, int parallelism, int keyLength) {
        field("kdf_parameters");
        // The parameters are ints, so their decimal forms need no escaping; a negative value such
        // as -1 is still valid JSON.
        writeAscii("{\"memory_kib\":" + memoryKiB
                + ",\"iterations\":" + iterations
                + ",\"parallelism\":" + parallelism
                + ",\"key_length\":" + keyLength + "}");
        return this;
    }

    byte[] finish() {
        if (finished) {
            throw new IllegalStateException("JSON object is already finished");
        }
        output.write('}');
        finished = true;
        return output.toByteArray();
    }

    private void field(String name) {
        if (finished) {
            throw new IllegalStateException("JSON object is already finished");
        }
        if (!first) {
            output.write(',');
        }
        first = false;
        writeString(name);
        output.write(':');
    }

    private void writeString(String value) {
        char[] characters = value.toCharArray();
        try {
            writeChars(characters);
        } finally {
            Arrays.fill(characters, '\0');
        }
    }

    private void writeChars(char[] value) {
        output.write('"');
        // Characters are flushed in runs: each plain stretch goes through the UTF-8 encoder in one
        // call, and a quote, backslash or control character ends the run and is written as its
        // escape, so the chars a, quote, b come out as a, backslash-quote, b.
        int runStart = 0;
        for (int index = 0; index < value.length; index++) {
            char item = value[index];
            if (item == '"' || item == '\\' || item < 0x20) {
                writeUtf8(value, runStart, index - runStart);
                switch (item) {
                    case '"' -> writeAscii("\\\"");
                    case '\\' -> writeAscii("\\\\");
                    case '\b' -> writeAscii("\\b");
                    case '\f' -> writeAscii("\\f");
                    case '\n' -> writeAscii("\\n");
                    case '\r' -> writeAscii("\\r");
                    case '\t' -> writeAscii("\\t");
                    default -> writeAscii(String.format("\\u%04x", (int) item));
                }
                runStart = index + 1;
            }
        }
        writeUtf8(value, runStart, value.length - runStart);
        output.write('"');
    }

    private void writeUtf8(char[] value, int offset, int length) {
        if (length == 0) {
            return;
        }
        try {
            // REPORT makes a lone surrogate fail instead of being replaced; every escaped
            // character is below 0x80, so a surrogate pair never straddles two runs.
            ByteBuffer encoded = StandardCharsets.UTF_8.newEncoder()
                    .onMalformedInput(CodingErrorAction.REPORT)
                    .onUnmappableCharacter(CodingErrorAction.REPORT)
                    .encode(CharBuffer.wrap(value, offset, length));
            byte[] bytes = new byte[encoded.remaining()];
            encoded.get(bytes);
            output.write(bytes, 0, bytes.length);
            Arrays.fill(bytes, (byte) 0);
        } catch (CharacterCodingException error) {
            throw new IllegalArgumentException("invalid Unicode input", error);
        }
    }

    private void writeAscii(String value) {
        byte[] bytes = value.getBytes(StandardCharsets.US_ASCII);
        output.write(bytes, 0, bytes.length);
    }
}
