/*
 * Checks that after the application is created with logging on, an exception escaping a thread is
 * written to the log and still passed to the handler that was the default before. The recording
 * handler is installed before onCreate, so that is the one the application hands crashes to. The
 * finally block turns logging off and puts the original handler back, so later tests run as
 * before.
 */
package com.cydebex.speedflex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cydebex.application.RuckusApplication;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class CrashLogTest extends AppTestBase {

    @Test
    public void uncaughtExceptionIsWrittenToTheLogAndHandedToThePlatform() throws Exception {
        RuckusApplication app = (RuckusApplication) context();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // the platform's handler, which ends the process on a device
        final List<Throwable> handedOn = new ArrayList<Throwable>();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable e) {
                handedOn.add(e);
            }
        });
        // onCreate runs after the recording handler is installed; the single entry in handedOn
        // shows the app passed the crash to it.
        app.onCreate();
        app.enableDisableLog(true);
        try {
            Thread crashing = new Thread(new Runnable() {
                @Override
                public void run() {
                    throw new IllegalStateException("the dial broke");
                }
            });
            crashing.start();
            // join returns only after the crashing thread has finished, including the
            // uncaught-exception handling, so the log and the list are read after it.
            crashing.join();
            String log = MenuJobTest.log();
            // The log must hold both a fixed marker line and the exception's class with its
            // message.
            assertTrue(log.contains("Exception occured"));
            assertTrue(log.contains("java.lang.IllegalStateException: the dial broke"));
            assertEquals(1, handedOn.size());
            assertEquals("the dial broke", handedOn.get(0).getMessage());
        } finally {
            app.enableDisableLog(false);
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }
}
