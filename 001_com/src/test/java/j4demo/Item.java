package j4demo;

/**
 * A class whose allocations are probed.
 */
public class Item {
    final int size;

    Item(int size) {
        this.size = size;
    }
}
