// Stand-in for the Shopify Mobile Buy SDK's GraphClient, written for this project: only the members the app calls.
package com.shopify.buy3;

import android.content.Context;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/** Sends Storefront queries and mutations to https://shopDomain/api/graphql with the storefront access token. */
public final class GraphClient {
    private static final MediaType GRAPHQL = MediaType.get("application/graphql");

    private final Context context;
    private final String endpoint;
    private final String accessToken;
    private final OkHttpClient httpClient;

    GraphClient(Context context, String endpoint, String accessToken, OkHttpClient httpClient) {
        this.context = context;
        this.endpoint = endpoint;
        this.accessToken = accessToken;
        this.httpClient = httpClient;
    }

    public static Builder builder(Context context) { return new Builder(context); }

    public GraphCall<Storefront.QueryRoot> queryGraph(Storefront.QueryRootQuery query) {
        return newCall(query.toString(), Storefront.QueryRoot::new);
    }

    public GraphCall<Storefront.Mutation> mutateGraph(Storefront.MutationQuery query) {
        return newCall(query.toString(), Storefront.Mutation::new);
    }

    private <T extends com.shopify.graphql.support.AbstractResponse<T>> GraphCall<T> newCall(String query, GraphCall.Parser<T> parser) {
        Request request = new Request.Builder()
                .url(endpoint)
                .header("X-Shopify-Storefront-Access-Token", accessToken)
                .header("Accept", "application/json")
                .post(RequestBody.create(query.getBytes(StandardCharsets.UTF_8), GRAPHQL))
                .build();
        return new GraphCall<>(httpClient.newCall(request), parser);
    }

    public static final class Builder {
        private final Context context;
        private String shopDomain;
        private String accessToken;

        Builder(Context context) {
            if (context == null) throw new NullPointerException("context == null");
            this.context = context;
        }

        /** The shop's host name, e.g. "example.myshopify.com"; a leading scheme or trailing slash is dropped. */
        public Builder shopDomain(String shopDomain) { this.shopDomain = shopDomain; return this; }

        public Builder accessToken(String accessToken) { this.accessToken = accessToken; return this; }

        /**
         * Timeouts are fixed and no HTTP cache is set up. The SDK's builder also accepts its own
         * OkHttpClient and cache settings, which this stub does not offer.
         */
        public GraphClient build() {
            String domain = shopDomain == null ? "" : shopDomain.trim().replaceFirst("^(?i)https?://", "").replaceAll("/+$", "");
            if (domain.isEmpty()) throw new IllegalStateException("shopDomain is not set");
            if (accessToken == null || accessToken.isEmpty()) throw new IllegalStateException("accessToken is not set");
            OkHttpClient http = new OkHttpClient.Builder()
                    .connectTimeout(20, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .writeTimeout(30, TimeUnit.SECONDS)
                    .build();
            return new GraphClient(context, "https://" + domain + "/api/graphql", accessToken, http);
        }
    }
}
