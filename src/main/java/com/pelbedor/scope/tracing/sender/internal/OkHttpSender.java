/*
 * Each send serializes the ScopeData with MsgPackSerializer, builds a POST to the endpoint plus
 * "/ingest" carrying the agent's User-Agent and, when set, the API key header, and runs it
 * synchronously on one shared OkHttpClient. The answer's status is turned into the boolean result;
 * I/O and serialization failures are wrapped in SenderException with different messages. close
 * releases the client's threads and pooled connections.
 */
package com.pelbedor.scope.tracing.sender.internal;

import com.pelbedor.scope.tracing.exceptions.SenderException;
import com.pelbedor.scope.tracing.exceptions.SerializerException;
import com.pelbedor.scope.tracing.reporter.internal.remote.model.ScopeData;
import com.pelbedor.scope.tracing.sender.Sender;
import com.pelbedor.scope.tracing.sender.internal.serializers.MsgPackSerializer;
import com.pelbedor.scope.tracing.sender.internal.serializers.Serializer;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * POSTs each ScopeData as MessagePack to the API's ingest path.
 */
public class OkHttpSender implements Sender {

    /**
     * The User-Agent of the agent's own requests. The OkHttp rule lets them through untraced.
     */
    public static final String SCOPE_JAVA_USER_AGENT = "scope-java-agent";

    private final OkHttpClient client = new OkHttpClient();
    private final Serializer<ScopeData> serializer = new MsgPackSerializer();
    private final String ingestUrl;
    private final String apiKey;

    private OkHttpSender(Builder builder) {
        // The endpoint is used as a prefix, so an endpoint E becomes E/ingest and a trailing slash
        // on E gives a double slash.
        this.ingestUrl = builder.apiEndpoint + "/ingest";
        this.apiKey = builder.apiKey;
    }

    /**
     * True when the API answers 2xx, false for any other answer.
     */
    @Override
    public boolean send(ScopeData scopeData) throws SenderException {
        try {
            // Serialization runs while the request is built, so a SerializerException means no
            // request was sent.
            Request.Builder request = new Request.Builder()
                    .url(ingestUrl)
                    .header("User-Agent", SCOPE_JAVA_USER_AGENT)
                    .post(RequestBody.create(MediaType.parse(serializer.getMediaType()), serializer.serializeAsBytes(scopeData)));
            // With no key the header is left off entirely.
            if (apiKey != null) {
                request.header("X-Api-Key", apiKey);
            }
            // try-with-resources closes the response, which frees its connection; the body is
            // never read.
            try (Response response = client.newCall(request.build()).execute()) {
                return response.isSuccessful();
            }
        } catch (IOException e) {
            throw new SenderException("ScopeData could not be sent to " + ingestUrl, e);
        } catch (SerializerException e) {
            throw new SenderException("An error occurred when ScopeData was being serialized.", e);
        }
    }

    @Override
    public void close() {
        // Shuts down the dispatcher's executor and drops idle pooled connections.
        client.dispatcher().executorService().shutdown();
        client.connectionPool().evictAll();
    }

    public static class Builder {
        private final String apiEndpoint;
        private final String apiKey;

        /**
         * Private, so builders are made only through newDefault.
         */
        private Builder(String apiEndpoint, String apiKey) {
            this.apiEndpoint = apiEndpoint;
            this.apiKey = apiKey;
        }

        public static Builder newDefault(String apiEndpoint, String apiKey) {
            return new Builder(apiEndpoint, apiKey);
        }

        public OkHttpSender build() {
            return new OkHttpSender(this);
        }
    }
}
