package j4demo;

import java.io.Serializable;

/**
 * The class the user XML selects: its methods, allocations and locks are probed. compareTo gives
 * a bridge method and sum a varargs one, whose flags the pinned serialVersionUID must mask.
 */
public class Traced extends Base implements Serializable, Comparable<Traced> {
    private int count;
    private boolean inside;
    private int overlaps;

    public Traced(String name) {
        super(name.trim());
    }

    public int square(int x) {
        return x * x;
    }

    public void fail() {
        throw new IllegalStateException("boom");
    }

    public int compareTo(Traced other) {
        return name.compareTo(other.name);
    }

    public static int sum(int... values) {
        int sum = 0;
        for (int value : values) {
            sum += value;
        }
        return sum;
    }

    public String allocate(int n) {
        Item item = new Item(n);
        int[] ints = new int[n];
        String[] strings = new String[n];
        int[][] grid = new int[n][2];
        return item.size + "/" + ints.length + "/" + strings.length + "/" + grid.length;
    }

    /** Counts an overlap whenever another thread is inside too. */
    public synchronized void increment() {
        if (inside) {
            overlaps++;
        }
        inside = true;
        int c = count;
        Thread.yield();
        count = c + 1;
        inside = false;
    }

    public int locked(Object lock) {
        synchronized (lock) {
            return count;
        }
    }

    public String counts() {
        return count + " overlaps " + overlaps;
    }
}
