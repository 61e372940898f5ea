/*
 * Inspects raw HTTP response text held in a String. It checks for failure markers, cuts out the
 * status line and body, reads the status code and the content type, and gets the root element name
 * of an XML body. parseStatusCode depends on extractStatusLine, which matches only the exact line
 * "HTTP/1.1 200 OK", so a response without that line yields -1. The remaining helpers turn strings
 * into streams and clamp values.
 */
package com.megvii.cubelive.util;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.dom4j.io.SAXReader;

/**
 * This class is responsible for parsing the http response message
 */
public class HttpResponseParser {
    public static final int HTTP_OK = 200;
    public static final int HTTP_NOT_FOUND = 404;
    public static final int HTTP_UNAUTHORIZED = 401;

    public static boolean isSuccessResponse(String response) {
        final String keyInvalid = "invalid";
        final String keyFailedResult = "\"result\":\"failed\"";
        // A null or empty string counts as success; otherwise any occurrence of "invalid" or of a
        // JSON-style failed result means failure.
        if (response != null && response.length() > 0) {
            if (response.contains(keyInvalid))
                return false;
        } else {
            return true;
        }

        if (response.contains(keyFailedResult))
            return false;
        return true;

    }

    /**
     * get the response up to and including the status line "HTTP/1.1 200 OK"
     */
    public static String extractStatusLine(String response) {
        int endOfLineIndex = response.indexOf("HTTP/1.1 200 OK\r\n");
        // 17 is the length of "HTTP/1.1 200 OK\r\n", so the returned prefix ends just after that
        // line's CRLF. Only a missing match yields an empty string, because the test is >= 0.
        final int lineEndLen = 17;
        return endOfLineIndex >= 0 ? response.substring(0, endOfLineIndex
            + lineEndLen) : "";
    }

    public static String parseRootElementName(String response) {
        SAXReader reader = new SAXReader();
        try {
            // keep external entities out of parsed responses
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (Exception ignored) {
            // parser does not support these features
        }

        try {
            // Any parse error, including a malformed or empty document, returns null.
            org.dom4j.Document document = reader.read(toInputStream(response));
            return document.getRootElement().getName();
        } catch (Exception e) {
            // return null when caught the exception
            return null;
        }

    }

    /**
     * extract HTTP status code
     * 
     * @return http status code
     */
    public static int parseStatusCode(String response) {
        String statusLine = extractStatusLine(response);
        if (statusLine == null || statusLine.length() == 0) {
            return -1;
        }
        statusLine = statusLine.trim();
        // length of "HTTP/1.1" is 8
        int start = statusLine.indexOf("HTTP/1.1") + 8 + 1;

        if (0 == start) {
            return -1;
        } else {
            // length of "xxx" is 3
            int end = start + 3;
            // end is clamped so that a truncated line does not overrun the string.
            if (end > statusLine.length()) {
                end = statusLine.length();
            }

            return Integer.parseInt(statusLine.substring(start, end));
        }
    }

    /**
     * extract response message body
     * 
     * @param response
     *            response
     * @return response body
     */
    public static String extractBody(String response) {
        int bodyStart = response.indexOf("\r\n\r\n");
        // The body runs from just after the blank-line separator to the end, less one final
        // newline, so "H\r\n\r\nabc\n" and "H\r\n\r\nabc" both give "abc".
        int bodyEnd = response.endsWith("\n") ? response.length() - 1 : response.length();
        String returnString = "";
        try {
            if (bodyStart > 0 && bodyEnd > 0 && bodyStart <= bodyEnd) {
                bodyStart += 4;
                returnString = response.substring(bodyStart, bodyEnd);
            }
        } catch (Exception e) {

        }
        return returnString;
    }

    public static boolean isJpegResponse(String response) {
        int index = response.indexOf("\r\n\r\n");
        if (index == -1)
            return false;
        // Only the headers before the blank line are searched, so "image/jpeg" inside a body does
        // not count.
        String resHead = response.substring(0, index);
        return resHead.contains("image/jpeg");
    }

    public static InputStream toInputStream(String input) {
        // getBytes uses the platform default charset.
        return new ByteArrayInputStream(input.getBytes());
    }

    public static int nonNegative(int number){
        return number < 0 ? 0 : number;
    }

    public static String nullToEmpty(String string) {
        return (string == null) ? "" : string;
    }
}
