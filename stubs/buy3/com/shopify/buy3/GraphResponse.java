// Stand-in for the Shopify Mobile Buy SDK's GraphResponse, written for this project: only the members the app calls.
package com.shopify.buy3;

import com.shopify.graphql.support.AbstractResponse;
import com.shopify.graphql.support.Error;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The parsed body of a Storefront call: the "data" object (null when absent) and the top-level "errors". */
public final class GraphResponse<T extends AbstractResponse<T>> {
    private final T data;
    private final List<Error> errors;

    GraphResponse(T data, List<Error> errors) {
        this.data = data;
        this.errors = errors == null ? Collections.<Error>emptyList() : Collections.unmodifiableList(new ArrayList<>(errors));
    }

    public T data() { return data; }

    public List<Error> errors() { return errors; }

    public boolean hasErrors() { return !errors.isEmpty(); }

    /** The error messages, one per line; empty when there are none. */
    public String formatErrorMessage() {
        StringBuilder sb = new StringBuilder();
        for (Error e : errors) {
            if (sb.length() > 0) sb.append('\n');
            sb.append(e.message());
        }
        return sb.toString();
    }
}
