/*
 * Gives each test a fresh in-memory database, loaded with one of the demo data files.
 */
package kd.fi.calx;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.standin.Launcher;
import kd.bos.standin.Store;

/**
 * Gives each test a fresh in-memory store loaded with one of the demo data files in stubs/demo.
 */
public final class DemoStore {
    /**
     * Each load gets the next number, so every database name is new and no test sees rows an
     * earlier test left behind.
     */
    private static final AtomicInteger COUNT = new AtomicInteger();

    private DemoStore() {
    }

    public static void load(String demo) throws Exception {
        // The store is closed before the URL property changes, so the next access goes to the new
        // database.
        Store.close();
        // DB_CLOSE_DELAY=-1 keeps the H2 in-memory database alive while no connection is open, so
        // it lasts between store accesses.
        System.setProperty(Store.URL_PROPERTY, "jdbc:h2:mem:test" + COUNT.incrementAndGet() + ";DB_CLOSE_DELAY=-1");
        System.setProperty("calx.log", "error");
        Launcher.load(new File("stubs/demo/" + demo + ".sql"));
    }
}
