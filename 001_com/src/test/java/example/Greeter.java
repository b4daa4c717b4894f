package example;

/**
 * The request class of etc/testreqinfo.xml: greet is its request method. The tests wrap the
 * others.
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

  public static String code(int number, String prefix) {
    return prefix + number;
  }

  public int count(String text) {
    return text.length();
  }

  public long total(String text) {
    return text.length() * 10000000000L;
  }

  public static void main(String[] args) {
    System.out.println(new Greeter().greet(2, "Bob"));
  }
}
