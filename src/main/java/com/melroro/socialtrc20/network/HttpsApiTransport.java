/*
 * Sends one HTTP request per call to the base URL joined with the path, with 15-second connect and
 * read timeouts, an optional bearer token and an optional JSON body. It reads the whole response
 * into a Response, and the connection is disconnected in every case, including when an IOException
 * propagates.
 */
package com.melroro.socialtrc20.network;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * ApiTransport over HttpURLConnection against the backend's base URL.
 */
final class HttpsApiTransport implements ApiTransport {
    private static final int TIMEOUT_MILLIS = 15_000;

    private final String baseUrl;

    HttpsApiTransport(String baseUrl) {
        if (baseUrl == null || baseUrl.isBlank()) {
            throw new IllegalArgumentException("base URL is required");
        }
        // Exactly one trailing slash is dropped, so a base ending in /api/ and the path /me join
        // to /api/me.
        this.baseUrl = baseUrl.endsWith("/")
                ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
    }

    @Override
    public Response execute(String method, String path, String token,
                            byte[] body) throws IOException {
        HttpURLConnection connection =
                (HttpURLConnection) new URL(baseUrl + path).openConnection();
        try {
            connection.setRequestMethod(method);
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setUseCaches(false);
            connection.setRequestProperty("Accept", "application/json");
            if (token != null) {
                connection.setRequestProperty("Authorization", "Bearer " + token);
            }
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(body);
                }
            }
            // getResponseCode sends the request if it has not gone yet; connection and timeout
            // failures surface here as IOException to the caller.
            int status = connection.getResponseCode();
            // Error statuses carry their {"error": ...} body on the error stream.
            try (InputStream input = status >= 200 && status < 300
                    ? connection.getInputStream() : connection.getErrorStream()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // getErrorStream may return null when the server sent no body; the loop then reads
                // nothing and the Response carries an empty array.
                for (int read; input != null && (read = input.read(buffer)) != -1; ) {
                    bytes.write(buffer, 0, read);
                }
                return new Response(status, bytes.toByteArray());
            }
        } finally {
            connection.disconnect();
        }
    }
}
