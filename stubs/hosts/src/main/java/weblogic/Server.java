/*
 * Stand-in for the application server's main class (no registry serves it): a plain program that
 * says it is running and runs until its standard input closes.
 */
package weblogic;

public class Server {
    public static void main(String[] args) throws Exception {
        System.out.println("weblogic.Server " + System.getProperty("weblogic.Name") + " running");
        while (System.in.read() != -1) {
        }
        System.out.println("weblogic.Server stopped");
    }
}
