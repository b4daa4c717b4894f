package probified;

/**
 * A class with an abstract and a native method, which JarMungerTest instruments with the include
 * list ".": those two have no code to instrument.
 */
public abstract class Shape {
  abstract int sides();

  native void draw();

  String describe() {
    return sides() + " sides";
  }
}
