package hostapp;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.ProtectionDomain;

/**
 * A class loader over one folder that J10's test patches: in the test's input jar its defineClazz
 * is renamed defineClass, giving it the defineClass(String, byte[], int, int, ProtectionDomain)
 * that ClassLoaderInstrumentationUtility looks for.
 */
public class HookLoader extends ClassLoader {
    private final File folder;

    private HookLoader(File folder) {
        super(ClassLoader.getSystemClassLoader().getParent());
        this.folder = folder;
    }

    protected Class findClass(String name) throws ClassNotFoundException {
        try {
            byte[] b = Files.readAllBytes(new File(folder, name.replace('.', '/') + ".class").toPath());
            return defineClazz(name, b, 0, b.length, null);
        } catch (IOException e) {
            throw new ClassNotFoundException(name, e);
        }
    }

    private Class defineClazz(String name, byte[] b, int off, int len, ProtectionDomain pd) {
        return super.defineClass(name, b, off, len, pd);
    }

    /** Runs main of class args[1] loaded from folder args[0]. */
    public static void main(String[] args) throws Exception {
        new HookLoader(new File(args[0])).loadClass(args[1]).getMethod("main", String[].class)
            .invoke(null, (Object) new String[0]);
    }
}
