package hostexample;

import com.ibm.websphere.classloader.ClassLoaderPlugin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.Hashtable;

import weblogic.utils.classloaders.ClassPreProcessor;

/**
 * Example that plays the application server for the class-loading plug-ins (J5, J7), as the
 * server does: it creates the plug-in (and initializes a pre-processor), loads its own run-time
 * classes from one folder and the application from another, each through a loader that hands the
 * class bytes to the plug-in before defining them, then runs the application's main.
 * <pre>java ... hostexample.PluginHost plug-in-class run-time-folder application-folder main-class [args]</pre>
 */
public class PluginHost extends URLClassLoader {
    private final Object plugin;
    private final boolean runtime;

    private PluginHost(String folder, ClassLoader parent, Object plugin, boolean runtime) throws IOException {
        super(new URL[] {new File(folder).toURI().toURL()}, parent);
        this.plugin = plugin;
        this.runtime = runtime;
    }

    protected Class findClass(String name) throws ClassNotFoundException {
        URL url = findResource(name.replace('.', '/') + ".class");
        if (url == null) {
            throw new ClassNotFoundException(name);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            InputStream in = url.openStream();
            for (int b; (b = in.read()) >= 0;) {
                out.write(b);
            }
            in.close();
        } catch (IOException e) {
            throw new ClassNotFoundException(name, e);
        }
        byte[] b = out.toByteArray();
        if (plugin instanceof ClassPreProcessor) {
            b = ((ClassPreProcessor) plugin).preProcess(name, b);
        } else if (runtime) {
            b = ((ClassLoaderPlugin) plugin).preDefineRuntimeClass(name, b);
        } else {
            b = ((ClassLoaderPlugin) plugin).preDefineApplicationClass(name, b);
        }
        return defineClass(name, b, 0, b.length);
    }

    public static void main(String[] args) throws Exception {
        Object plugin = Class.forName(args[0]).newInstance();
        if (plugin instanceof ClassPreProcessor) {
            ((ClassPreProcessor) plugin).initialize(new Hashtable());
        }
        ClassLoader runtime = new PluginHost(args[1], ClassLoader.getSystemClassLoader().getParent(), plugin, true);
        ClassLoader application = new PluginHost(args[2], runtime, plugin, false);
        application.loadClass(args[3]).getMethod("main", String[].class)
            .invoke(null, (Object) Arrays.copyOfRange(args, 4, args.length));
    }
}
