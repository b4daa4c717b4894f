package hostapp;

/**
 * The application that the host examples load. Sel and SelRt are selected by the tests' user XML,
 * Req is their request class; Main itself is not selected. The examples load SelRt as a
 * run-time (server) class.
 */
public class Main {
    public static void main(String[] args) {
        System.out.println(new Sel().twice(21));
        System.out.println(new SelRt().half(42));
        System.out.println(new Req().handle("x"));
    }
}

class Sel {
    int twice(int i) {
        return 2 * i;
    }
}

class Req {
    public String handle(String what) {
        return "handled " + what;
    }
}

class Callbacks {
    public static void enter(String className, String methodName, String what) {
        System.out.println("enter " + className + "." + methodName + " " + what);
    }

    public static void exit(String className, String methodName) {
        System.out.println("exit " + className + "." + methodName);
    }
}
