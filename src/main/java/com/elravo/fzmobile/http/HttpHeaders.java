/*
 * An ordered header list that keeps duplicates.
 */
package com.elravo.fzmobile.http;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The request headers that HttpClient.send adds.
 */
public final class HttpHeaders implements Iterable<HttpHeader> {
    private final List<HttpHeader> headers = new ArrayList<>();

    /**
     * Returns this so calls chain, as in new HttpHeaders().add(a).add(b).
     */
    public HttpHeaders add(HttpHeader header) {
        headers.add(header);
        return this;
    }

    @Override
    public Iterator<HttpHeader> iterator() {
        return headers.iterator();
    }
}
