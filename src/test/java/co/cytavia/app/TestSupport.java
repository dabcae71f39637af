package co.cytavia.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.net.BindException;
import java.util.function.BooleanSupplier;

import partner.PartnerServer;

/** Starts the partner server stand-in once, and waits for the app's network results. */
public final class TestSupport {
    private TestSupport() {
    }

    /** Starts the stub on 127.0.0.1:443, where the test JVM's hosts file sends the partner name. */
    public static void startPartnerServer() throws Exception {
        try {
            PartnerServer.start(new File(System.getProperty("partner.data")),
                    new File(System.getProperty("partner.keystore")),
                    System.getProperty("partner.password"), 443);
        } catch (BindException e) {
            // Started already by an earlier test in this JVM.
        }
    }

    /** Runs the main looper until the condition holds, for 10 s at most. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(20);
        }
    }
}
