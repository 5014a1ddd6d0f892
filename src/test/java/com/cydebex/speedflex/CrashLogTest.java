package com.cydebex.speedflex;

import static org.junit.Assert.assertTrue;

import com.cydebex.application.RuckusApplication;

import org.junit.Test;

public class CrashLogTest extends AppTestBase {

    @Test
    public void uncaughtExceptionIsWrittenToTheLog() throws Exception {
        RuckusApplication app = (RuckusApplication) context();
        app.enableDisableLog(true);
        try {
            Thread crashing = new Thread(new Runnable() {
                @Override
                public void run() {
                    throw new IllegalStateException("the dial broke");
                }
            });
            crashing.start();
            crashing.join();
            String log = MenuJobTest.log();
            assertTrue(log.contains("Exception occured"));
            assertTrue(log.contains("java.lang.IllegalStateException: the dial broke"));
        } finally {
            app.enableDisableLog(false);
        }
    }
}
