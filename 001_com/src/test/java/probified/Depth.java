package probified;

/**
 * A static initializer whose own code needs an operand stack of 4 (array, copy, index, value) and
 * a method whose code needs none.
 */
public class Depth {
  static final int[] SIZES = {1, 2, 3};

  static void nothing() {
  }
}
