/*
 * Runs Traced through a fixed sequence of calls and prints each result on System.out; with any
 * argument it also enables heap analysis before the allocations and calls Control.report at the
 * end.
 */
package j4demo;

/**
 * The program the tests run with and without the hook. With an argument it also plays the
 * controlling side (heap flags) and reports what the run time holds.
 */
public class Main {
    public static void main(String[] args) throws Exception {
        // The constructor trims the name to "first", so compareTo against "second" prints a
        // negative number.
        final Traced traced = new Traced(" first ");
        if (args.length > 0) {
            Control.enableHeap("j4demo.Item", "int[]");
        }
        System.out.println("square " + traced.square(7));
        try {
            traced.fail();
        } catch (IllegalStateException e) {
            System.out.println("caught " + e.getMessage());
        }
        System.out.println("compare " + traced.compareTo(new Traced("second")) + " sum " + Traced.sum(1, 2, 3));
        System.out.println("allocate " + traced.allocate(3));
        // Four threads each call the synchronized increment 300 times; after the joins count is
        // 1200 and overlaps stays 0 while the lock holds.
        Thread[] threads = new Thread[4];
        for (int i = 0; i < threads.length; i++) {
            threads[i] = new Thread(new Runnable() {
                public void run() {
                    for (int j = 0; j < 300; j++) {
                        traced.increment();
                    }
                }
            });
            threads[i].start();
        }
        for (int i = 0; i < threads.length; i++) {
            threads[i].join();
        }
        System.out.println("count " + traced.counts() + " locked " + traced.locked(new Object()));
        System.out.println("plain " + Plain.shout("quiet"));
        System.out.println("request " + new Req().handle("x"));
        if (args.length > 0) {
            Control.report();
        }
    }
}
