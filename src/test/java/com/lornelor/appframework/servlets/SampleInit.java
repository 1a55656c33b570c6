/*
 * Counts the runs of the init job in an atomic counter that the tests read and reset from other
 * threads.
 */
package com.lornelor.appframework.servlets;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Test init job: counts its runs.
 */
public class SampleInit {
    static final AtomicInteger RUNS = new AtomicInteger();

    public static void count() {
        RUNS.incrementAndGet();
    }
}
