package com.obterex.sdk.internal;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Jobs held back until the SDK is installed, run later in the order they were added.
 */
public class JobQueue extends ConcurrentLinkedQueue<JobQueue.Job> {

    public interface Job {
        void run();
    }
}
