// Stand-in for the Shopify Mobile Buy SDK's GraphError, written for this project: only the members the app calls.
package com.shopify.buy3;

/** Why a Storefront call produced no response: network failure, HTTP error status or unreadable body. */
public class GraphError extends Exception {
    public GraphError(String message) { super(message); }

    public GraphError(String message, Throwable cause) { super(message, cause); }
}
