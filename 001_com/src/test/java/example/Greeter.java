package example;

/**
 * The request class of etc/testreqinfo.xml: greet is its request method.
 */
public class Greeter {
  public String greeting = "Hello";

  public String greet(long times, String name) {
    String text = greeting;
    for (long i = 0; i < times; i++) {
      text += " " + name;
    }
    return text;
  }

  public static int twice(int value) {
    return 2 * value;
  }

  public static void main(String[] args) {
    System.out.println(new Greeter().greet(2, "Bob"));
  }
}
