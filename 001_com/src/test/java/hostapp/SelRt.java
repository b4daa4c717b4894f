package hostapp;

/**
 * Loaded by the host examples as a run-time (server) class; selected by the tests' user XML.
 */
public class SelRt {
    public int half(int i) {
        return i / 2;
    }
}
