package jarstream;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.jar.JarInputStream;

/**
 * A system class loader (-Djava.system.class.loader) over the class path that reads a resource
 * found in a jar through a JarInputStream over the whole jar, as loaders of nested jars do; such
 * a stream reports only an estimate of the bytes available.
 */
public class JarStreamLoader extends URLClassLoader {
    public JarStreamLoader(ClassLoader parent) throws MalformedURLException {
        super(classPath(), parent.getParent());
    }

    private static URL[] classPath() throws MalformedURLException {
        String[] path = System.getProperty("java.class.path").split(File.pathSeparator);
        URL[] urls = new URL[path.length];
        for (int i = 0; i < path.length; i++) {
            urls[i] = new File(path[i]).toURI().toURL();
        }
        return urls;
    }

    public InputStream getResourceAsStream(String name) {
        URL url = getResource(name);
        if (url == null || !url.getProtocol().equals("jar")) {
            return super.getResourceAsStream(name);
        }
        try {
            String jar = url.getPath().substring(0, url.getPath().indexOf("!/"));
            JarInputStream in = new JarInputStream(new URL(jar).openStream());
            while (!in.getNextJarEntry().getName().equals(name)) {
            }
            return in;
        } catch (IOException e) {
            return null;
        }
    }
}
