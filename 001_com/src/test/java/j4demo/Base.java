package j4demo;

/**
 * Superclass taking an argument, so that Traced's constructor calls super(...).
 */
public class Base {
    protected final String name;

    public Base(String name) {
        this.name = name;
    }
}
