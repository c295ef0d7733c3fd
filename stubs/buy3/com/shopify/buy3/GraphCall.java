// Stand-in for the Shopify Mobile Buy SDK's GraphCall, written for this project: only the members the app calls.
package com.shopify.buy3;

import android.os.Handler;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.shopify.graphql.support.AbstractResponse;
import com.shopify.graphql.support.InvalidGraphQLException;
import com.shopify.graphql.support.SchemaViolationError;
import com.shopify.graphql.support.TopLevelResponse;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;
import okhttp3.Call;
import okhttp3.Response;
import okhttp3.ResponseBody;

/** One Storefront request; it can be enqueued once and reports exactly one outcome unless cancelled. */
public final class GraphCall<T extends AbstractResponse<T>> {

    public interface Callback<T extends AbstractResponse<T>> {
        void onResponse(GraphResponse<T> response);

        void onFailure(GraphError error);
    }

    interface Parser<T> { T parse(JsonObject data) throws SchemaViolationError; }

    private final Call call;
    private final Parser<T> parser;
    private final AtomicBoolean executed = new AtomicBoolean();
    private volatile boolean canceled;

    GraphCall(Call call, Parser<T> parser) {
        this.call = call;
        this.parser = parser;
    }

    /** Runs the request; the callback is invoked on an OkHttp background thread. */
    public void enqueue(Callback<T> callback) { enqueue(callback, null); }

    /** Runs the request; the callback is posted to the handler, or run on a background thread when it is null. */
    public void enqueue(final Callback<T> callback, final Handler handler) {
        if (callback == null) throw new NullPointerException("callback == null");
        if (!executed.compareAndSet(false, true)) throw new IllegalStateException("Already executed");
        call.enqueue(new okhttp3.Callback() {
            @Override public void onFailure(Call c, IOException e) {
                deliver(callback, handler, null, new GraphError("Network request failed: " + e.getMessage(), e));
            }

            @Override public void onResponse(Call c, Response response) {
                GraphResponse<T> result = null;
                GraphError error = null;
                try (ResponseBody body = response.body()) {
                    result = parse(response.code(), response.message(), body == null ? "" : body.string());
                } catch (GraphError e) {
                    error = e;
                } catch (IOException e) {
                    error = new GraphError("Network request failed: " + e.getMessage(), e);
                } catch (RuntimeException e) {
                    error = new GraphError("Failed to read response: " + e, e);
                }
                deliver(callback, handler, result, error);
            }
        });
    }

    /** Stops the request; no callback is delivered afterwards. */
    public void cancel() {
        canceled = true;
        call.cancel();
    }

    /**
     * Each failure here is a plain GraphError whose message carries the HTTP code, status or parse
     * cause. The SDK instead reports subclasses such as GraphError.HttpError, which holds the
     * status code, and GraphError.ParseError.
     */
    GraphResponse<T> parse(int code, String status, String body) throws GraphError {
        if (code < 200 || code >= 300) {
            String text = body.trim();
            if (text.length() > 300) text = text.substring(0, 300) + "...";
            throw new GraphError("HTTP " + code + (status == null || status.isEmpty() ? "" : " " + status) + (text.isEmpty() ? "" : ": " + text));
        }
        try {
            JsonElement json = JsonParser.parseString(body);
            if (!json.isJsonObject()) throw new GraphError("Invalid response: not a JSON object");
            TopLevelResponse top = new TopLevelResponse(json.getAsJsonObject());
            T data = top.getData() == null ? null : parser.parse(top.getData());
            return new GraphResponse<>(data, top.getErrors());
        } catch (JsonParseException | InvalidGraphQLException e) {
            throw new GraphError("Invalid response: " + e.getMessage(), e);
        } catch (SchemaViolationError e) {
            throw new GraphError("Invalid value for field '" + e.getField() + "': " + e.getValue(), e);
        }
    }

    private void deliver(final Callback<T> callback, Handler handler, final GraphResponse<T> result, final GraphError error) {
        if (canceled) return;
        Runnable run = () -> {
            if (canceled) return;
            if (error != null) callback.onFailure(error);
            else callback.onResponse(result);
        };
        if (handler != null) handler.post(run);
        else run.run();
    }
}
