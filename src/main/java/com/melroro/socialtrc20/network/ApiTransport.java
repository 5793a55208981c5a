package com.melroro.socialtrc20.network;

import java.io.IOException;
import java.util.Arrays;

/**
 * Sends one request to the backend. SocialApiClient builds the JSON body and reads the response.
 */
interface ApiTransport {
    /**
     * token is sent as a bearer token when it is not null; body is null for a request without
     * one.
     */
    Response execute(String method, String path, String token, byte[] body) throws IOException;

    /**
     * body is never null; close() wipes it.
     */
    final class Response implements AutoCloseable {
        final int statusCode;
        final byte[] body;

        Response(int statusCode, byte[] body) {
            this.statusCode = statusCode;
            this.body = body == null ? new byte[0] : body;
        }

        @Override
        public void close() {
            Arrays.fill(body, (byte) 0);
        }
    }
}
