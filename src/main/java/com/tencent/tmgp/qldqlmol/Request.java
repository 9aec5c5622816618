/*
 * Sends one form-encoded HTTP POST and returns the reply body as text. One charset name is used to
 * percent-encode the values, to turn the body into bytes and to decode the reply, and every I/O
 * failure becomes an empty string.
 */
package com.tencent.tmgp.qldqlmol;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

public class Request {
    /** POSTs params as a form, each value encoded in encode, and returns the reply's body ("" on failure). */
    public static String submitPostData(String url, Map<String, String> params, String encode) {
        try {
            StringBuilder body = new StringBuilder();
            for (Map.Entry<String, String> entry : params.entrySet()) {
                // An '&' goes only between pairs, so an empty map posts an empty body.
                if (body.length() > 0) {
                    body.append('&');
                }
                // Only the value is percent-encoded; the key is appended as it stands. An unknown
                // charset name throws UnsupportedEncodingException here, which the catch turns
                // into "".
                body.append(entry.getKey()).append('=').append(URLEncoder.encode(entry.getValue(), encode));
            }
            byte[] data = body.toString().getBytes(encode);
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // Each timeout is 5000 ms; a slower connect or read throws SocketTimeoutException, an
            // IOException.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = connection.getOutputStream();
            out.write(data);
            out.close();
            // getInputStream sends the request and throws on an HTTP status of 400 or more, so an
            // error reply also gives "".
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int length;
            while ((length = in.read(buffer)) != -1) {
                reply.write(buffer, 0, length);
            }
            in.close();
            // The reply is decoded with the caller's charset, not one the server names.
            return reply.toString(encode);
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }
}
