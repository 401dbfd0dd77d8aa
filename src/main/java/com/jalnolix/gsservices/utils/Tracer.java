package com.jalnolix.gsservices.utils;

/**
 * Measures a section of code on the calling thread and logs how long it took.
 */
public class Tracer {
    private static final ThreadLocal<Long> start = new ThreadLocal<>();

    public static void begin() {
        start.set(System.nanoTime());
    }

    public static void end() {
        Long begun = start.get();
        if (begun != null)
            Logger2.debug("Tracer: section took " + (System.nanoTime() - begun) / 1000 + " us");
    }
}
