/*
 * The constructor builds the metadata once and starts the flush thread, so reporting begins as
 * soon as build returns. report only enqueues; flush drains the queue and sends one batch, and is
 * called both from the thread and from close. flush is synchronized, so two drain-and-send passes
 * never overlap. close ends the thread's loop, waits for it, sends what is left and then closes
 * the sender.
 */
package com.pelbedor.scope.tracing.reporter.internal;

import com.pelbedor.scope.tracing.ScopeSpan;
import com.pelbedor.scope.tracing.exceptions.SenderException;
import com.pelbedor.scope.tracing.logger.ScopeLogger;
import com.pelbedor.scope.tracing.reporter.Reporter;
import com.pelbedor.scope.tracing.reporter.internal.remote.model.ScopeData;
import com.pelbedor.scope.tracing.sender.Sender;
import com.pelbedor.scope.tracing.settings.ScopeSettings;
import com.pelbedor.scope.tracing.settings.ScopeSettingsResolver;
import com.pelbedor.scope.tracing.utils.metadata.MetadataValues;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

/**
 * Queues finished spans. A daemon thread sends what is queued as one ScopeData every flush
 * interval; close sends the rest. Send failures are logged, never thrown at the caller.
 */
public class RemoteReporter implements Reporter {

    private static final Logger LOGGER = ScopeLogger.INSTANCE;
    /**
     * Only these settings are copied into the metadata sent with every batch.
     */
    private static final List<String> METADATA_SETTINGS = Arrays.asList(
            "SCOPE_CI_PROVIDER", "SCOPE_CI_BUILD_ID", "SCOPE_CI_BUILD_NUMBER", "SCOPE_CI_BUILD_URL",
            "SCOPE_COMMIT_SHA", "SCOPE_REPOSITORY", "SCOPE_SOURCE_ROOT");

    /**
     * Unbounded, so report never waits for a flush.
     */
    private final BlockingQueue<ScopeSpan> queue = new LinkedBlockingQueue<>();
    /**
     * Counted down once by close; after that await returns true and the flush loop ends.
     */
    private final CountDownLatch closed = new CountDownLatch(1);
    private final Map<String, Object> metadata = new HashMap<>();
    private final Sender sender;
    private final Thread flushThread;

    private RemoteReporter(final Builder builder) {
        this.sender = builder.sender;
        // Settings are read at construction, so the metadata reflects them as they were then.
        ScopeSettings settings = ScopeSettingsResolver.INSTANCE.get();
        this.metadata.put("agent.id", MetadataValues.AGENT_ID);
        for (String key : METADATA_SETTINGS) {
            // Settings with no value are left out of the metadata rather than sent as null.
            if (settings.getSetting(key) != null) {
                this.metadata.put(key, settings.getSetting(key));
            }
        }
        this.flushThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // await returns false when the interval passes, which triggers a flush, and
                    // true once closed, which ends the loop without flushing; close then sends the
                    // rest itself.
                    while (!closed.await(builder.flushInterval, TimeUnit.MILLISECONDS)) {
                        flush();
                    }
                } catch (InterruptedException e) {
                    // The interrupt flag is restored and the thread ends; spans reported
                    // afterwards are sent only by close.
                    Thread.currentThread().interrupt();
                }
            }
        }, "scope-remote-reporter");
        // A daemon thread does not keep the JVM running, so spans still queued when the JVM exits
        // without close are not sent.
        this.flushThread.setDaemon(true);
        this.flushThread.start();
    }

    @Override
    public void report(ScopeSpan span) {
        queue.add(span);
    }

    @Override
    public void close() {
        // The order matters: the latch first so the loop stops, then join so the thread's last
        // flush finishes, then a final flush, and the sender last because flush uses it.
        closed.countDown();
        try {
            flushThread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        flush();
        sender.close();
    }

    private synchronized void flush() {
        List<ScopeSpan> spans = new ArrayList<>();
        // Takes everything queued at this moment; spans reported while sending wait for the next
        // flush.
        queue.drainTo(spans);
        if (spans.isEmpty()) {
            return;
        }
        try {
            // A rejected batch and a failed send are both only logged; the drained spans are not
            // queued again.
            if (!sender.send(new ScopeData(metadata, spans))) {
                LOGGER.warn("The API did not accept " + spans.size() + " spans.");
            }
        } catch (SenderException e) {
            LOGGER.warn("Could not send " + spans.size() + " spans.", e);
        }
    }

    public static class Builder {
        /**
         * In milliseconds, as the await call uses TimeUnit.MILLISECONDS.
         */
        private int flushInterval;
        private Sender sender;

        public static Builder newDefault() {
            return new Builder();
        }

        public Builder withFlushInterval(int flushInterval) {
            this.flushInterval = flushInterval;
            return this;
        }

        public Builder withSender(Sender sender) {
            this.sender = sender;
            return this;
        }

        public RemoteReporter build() {
            return new RemoteReporter(this);
        }
    }
}
