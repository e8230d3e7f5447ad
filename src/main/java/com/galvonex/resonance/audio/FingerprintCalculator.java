/*
 * Serializes fingerprint work onto one background thread: calculate() queues a job, the thread
 * takes jobs in arrival order and runs the inherited native hash, and each result goes to its
 * callback on a new thread. Because every callback gets its own thread, results of consecutive
 * jobs may be delivered in any order.
 */
package com.galvonex.resonance.audio;

import android.util.Log;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public class FingerprintCalculator extends AudioHash {

    private static String TAG = "FingerprintCalculator";

    private static int QUEUE_SIZE = 1000;

    private BlockingQueue<CalculationJob> queue;
    private CalculationThread calculator;

    private class CalculationJob {
        public short[] audio;
        public int samplerate;
        public int channels;
        public Callback callback;
    }

    private class CalculationThread extends Thread {
        private BlockingQueue<CalculationJob> queue;
        public CalculationThread(BlockingQueue<CalculationJob> queue) {
            super();
            this.queue = queue;
            this.setName("CALCULATION");
        }

        @Override
        public void run() {
            super.run();
            try {
                while (true) {
                    final CalculationJob job = queue.take();
                    final int[] fingerprint = getAudioHash(job.audio, job.samplerate, job.channels);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            job.callback.onReady(fingerprint);
                        }
                    }).start();
                }
            } catch (InterruptedException e) {
                Log.e(TAG, "Calculation thread is interrupted");
            }

        }

    }

    public FingerprintCalculator() {
        // Holds up to 1000 waiting jobs; fairness serves blocked producers and consumers first in,
        // first out.
        queue = new ArrayBlockingQueue<>(QUEUE_SIZE, true);
        calculator = new CalculationThread(queue);

        calculator.start();
    }

    public void calculate(short[] audio, int samplerate, int channels, Callback callback) {
        // Once the thread has ended, for example when interrupted while waiting, every call
        // throws.
        if(calculator.isInterrupted() || !calculator.isAlive()) {
            throw new RuntimeException("Calculation thread is dead");
        }
        CalculationJob job = new CalculationJob();
        job.audio = audio;
        job.samplerate = samplerate;
        job.channels = channels;
        job.callback = callback;

        // offer does not block: when 1000 jobs are already waiting, the job is dropped and its
        // callback never runs.
        queue.offer(job);

    }
}
