package hostexample;

import com.welnomex.bcm.BcmSystem;
import com.welnomex.bcm.stdalone.WBIRequestInterceptor;
import com.welnomex.bcm.websphere.WSRequestInterceptor;

/**
 * Example that plays the host of the request interceptors.
 * <pre>java ... hostexample.InterceptorHost ws</pre> does the application server's part (J8): it
 * constructs WSRequestInterceptor at startup, then runs until its standard input closes.
 * <pre>java ... hostexample.InterceptorHost wbi class...</pre> does the broker's part (J9): it sets
 * up BcmSystem with the interceptor as server information, initializes the interceptor and asks
 * isBcmedClass for each class named.
 */
public class InterceptorHost {
    public static void main(String[] args) throws Exception {
        if (args[0].equals("ws")) {
            new WSRequestInterceptor();
            System.out.println("WSRequestInterceptor constructed");
            while (System.in.read() != -1) {
            }
        } else {
            WBIRequestInterceptor interceptor = new WBIRequestInterceptor();
            BcmSystem.initialize(interceptor);
            interceptor.initialize();
            for (int i = 1; i < args.length; i++) {
                System.out.println(args[i] + " " + interceptor.isBcmedClass(args[i]));
            }
        }
    }
}
