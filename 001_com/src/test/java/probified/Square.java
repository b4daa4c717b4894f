package probified;

/**
 * The program of JarMungerTest's instrumented Shape.
 */
public class Square extends Shape {
  int sides() {
    return 4;
  }

  public static void main(String[] args) {
    System.out.println(new Square().describe());
  }
}
