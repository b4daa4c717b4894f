package j4demo;

/**
 * The request class named in the platform's request XML.
 */
public class Req {
    public String handle(String what) {
        return "handled " + what;
    }
}
