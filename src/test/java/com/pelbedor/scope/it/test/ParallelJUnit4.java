/*
 * Runs First and Second in parallel under JUnitCore, with a listener that forces an order on their
 * same-named tests. First.same fails. Order then releases Second.same and holds back First's
 * finish until Second.then has run. As a result, Second's same finishes after First's failure and
 * before First's finish.
 */
package com.pelbedor.scope.it.test;

import static org.junit.Assert.fail;

import java.util.concurrent.CountDownLatch;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.experimental.ParallelComputer;
import org.junit.runner.Description;
import org.junit.runner.JUnitCore;
import org.junit.runner.notification.RunListener;
import org.junit.runners.MethodSorters;

/**
 * Two classes with a test of the same name, in parallel: Second's `same` finishes after First's
 * `same` has failed and before First's `same` finishes.
 */
public class ParallelJUnit4 {

    /**
     * Counted down by Order once First's test has failed and reached testFinished.
     */
    private static final CountDownLatch FIRST_FAILED = new CountDownLatch(1);
    private static final CountDownLatch SECOND_FINISHED = new CountDownLatch(1);

    public static class First {
        @Test
        public void same() {
            fail("first");
        }
    }

    /**
     * Name order makes same run before then, so then counting down proves that same has finished.
     */
    @FixMethodOrder(MethodSorters.NAME_ASCENDING)
    public static class Second {
        @Test
        public void same() throws InterruptedException {
            FIRST_FAILED.await();
        }

        @Test
        public void then() {
            SECOND_FINISHED.countDown();
        }
    }

    /**
     * Without this annotation, JUnit synchronizes listener calls, and the await in testFinished
     * would block Second's notifications.
     */
    @RunListener.ThreadSafe
    private static class Order extends RunListener {
        @Override
        public void testFinished(Description description) throws InterruptedException {
            if (description.getTestClass() == First.class) {
                FIRST_FAILED.countDown();
                // Holds First's finish back until Second.then has run.
                SECOND_FINISHED.await();
            }
        }
    }

    public static void main(String[] args) {
        JUnitCore core = new JUnitCore();
        core.addListener(new Order());
        core.run(ParallelComputer.classes(), First.class, Second.class);
    }
}
