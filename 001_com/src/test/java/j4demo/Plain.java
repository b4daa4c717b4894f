package j4demo;

/**
 * A class the user XML does not select.
 */
public class Plain {
    public static String shout(String s) {
        return s.toUpperCase() + "!";
    }
}
