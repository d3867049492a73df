/*
 * Builds an application/x-www-form-urlencoded query by collecting encoded key=value pairs and
 * joining them with "&". The typed add methods leave out a sentinel or empty value instead of
 * adding it. A base string from another builder can seed the list, which lets event classes extend
 * their parent's query.
 */
package net.brinenor.tracking.android;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

final class QueryBuilder {
    private static final String ENCODING = "UTF-8";

    /**
     * Encoded pairs in insertion order; a base string is stored as one entry and not encoded
     * again.
     */
    private List<String> params = new ArrayList<String>();

    QueryBuilder() {
        this(null);
    }

    QueryBuilder(String baseParams) {
        if (baseParams != null) {
            this.params.add(baseParams);
        }
    }

    /**
     * Appends the token after every item and then removes the last character, which relies on a
     * one-character token: ["a=1", "b=2"] gives "a=1&b=2&" and then "a=1&b=2", and an empty list
     * gives "".
     */
    private static String join(List<String> items, String token) {
        StringBuilder sb = new StringBuilder();

        for (String item : items) {
            sb.append(item).append(token);
        }

        final int length = sb.length();

        if (0 < length) {
            sb.delete(length - 1, length);
        }

        return sb.toString();
    }

    // Byte size of the largest possible id, time and type parameters, plus a separator.
    static int estimateSize() {
        String qs = new QueryBuilder()
                .addIfNotEmpty("_t", "00000000-0000-0000-0000-000000000000")
                .addLong("_c", Long.MAX_VALUE)
                .addLong("_k", Long.MAX_VALUE)
                .toQueryString();

        // The query is plain ASCII, so its byte count equals its character count.
        return qs.getBytes().length  + 1;
    }

    /**
     * The numeric adders treat Integer.MIN_VALUE, Long.MIN_VALUE and Double.MIN_VALUE as unset;
     * Double.MIN_VALUE is the smallest positive double, so zero and negative values are still
     * added.
     */
    final QueryBuilder addInt(String key, int value) {
        if (Integer.MIN_VALUE != value) {
            this.addEncoded(key, value);
        }

        return this;
    }

    final QueryBuilder addLong(String key, long value) {
        if (Long.MIN_VALUE != value) {
            this.addEncoded(key, value);
        }

        return this;
    }

    final QueryBuilder addDouble(String key, double value) {
        if (Double.MIN_VALUE != value) {
            this.addEncoded(key, value);
        }

        return this;
    }

    /**
     * Skips both null and "", whereas addIfNotNull keeps "" and adds "key=", as for an empty
     * search keyword.
     */
    final QueryBuilder addIfNotEmpty(String key, String value) {
        if (!TextUtils.isEmpty(value)) {
            this.addEncoded(key, value);
        }

        return this;
    }

    final QueryBuilder addIfNotNull(String key, String value) {
        if (value != null) {
            this.addEncoded(key, value);
        }

        return this;
    }

    final String toQueryString() {
        return join(this.params, "&");
    }

    /**
     * URLEncoder form-encodes both parts, so a space becomes "+" and a double 1500.0 becomes
     * "1500.0"; if encoding fails, the pair is logged and dropped.
     */
    private void addEncoded(String key, Object value) {
        String keyString = null;
        String valueString = null;

        try {
            keyString = URLEncoder.encode(key, ENCODING);
        } catch (UnsupportedEncodingException e) {
            Logger.logWarning("Failed to encode.", e);
            return;
        }

        try {
            valueString = URLEncoder.encode(String.valueOf(value), ENCODING);
        } catch (UnsupportedEncodingException e) {
            Logger.logWarning("Failed to encode.", e);
            return;
        }

        this.params.add(keyString + "=" + valueString);
    }
}
