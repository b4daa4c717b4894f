package sample;

/**
 * The program that BcmRunTest runs through BcmRun. Greeter has no static initializer, Punctuation
 * has one; fail() leaves by an exception.
 */
public class Greeter {
  private final String name;

  Greeter(String name) {
    this.name = name;
  }

  String greet(int times) {
    StringBuffer text = new StringBuffer();
    for (int i = 0; i < times; i++) {
      text.append("Hello ").append(name).append(Punctuation.mark());
    }
    return text.toString();
  }

  static void fail() {
    throw new IllegalStateException("boom");
  }

  public static void main(String[] args) {
    System.out.println(new Greeter(args[0]).greet(Integer.parseInt(args[1])));
    try {
      fail();
    } catch (IllegalStateException e) {
      System.out.println("caught " + e.getMessage());
    }
  }
}

class Punctuation {
  static final String MARK = String.valueOf('!');

  static String mark() {
    return MARK;
  }
}
