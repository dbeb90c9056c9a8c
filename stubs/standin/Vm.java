/*
 * Stand-in for the virtual machine that loads this library as its java.lang and supplies its
 * native methods: a launcher that runs the library and an application on the JDK. Not part of
 * the library.
 */
package standin;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The launcher, and the library's natives: each native calls the public static method of the
 * same name here, with its receiver first and references as Object.
 * Usage: {@code java -cp <stand-in and ASM> standin.Vm <VM class path> <main class> [args]}.
 * Settings: {@code -Dstandin.noStdout=true} gives the platform no output stream.
 */
public final class Vm {

  /** The loader of the VM class path. */
  static VmLoader loader;

  /** The library's Thread of each JDK thread. */
  static final ThreadLocal<Object> current = new ThreadLocal<>();

  /** What the first breakRun of a JDK thread runs: method, receiver and arguments. */
  static final ThreadLocal<Object[]> body = new ThreadLocal<>();

  /** The throwable that escaped a JDK thread's body. */
  static final ThreadLocal<Throwable> stored = new ThreadLocal<>();

  /** The alive threads of the library and their JDK threads. */
  static final Map<Object, Thread> alive = new ConcurrentHashMap<>();

  /** Thread.id, and Thread.runWrapper. */
  static Field id;
  static Method runWrapper;

  /** How many interned strings nextInternedString has answered. */
  static int nextString;

  /** Makes the main Thread and runs the application's main through Thread.runWrapper. */
  public static void main(String[] args) throws Exception {
    loader = new VmLoader(args[0]);
    Class<?> thread = loader.loadClass("vm.java.lang.Thread");
    id = thread.getField("id");
    runWrapper = accessible(thread.getDeclaredMethod("runWrapper"));
    Constructor<?> c = thread.getDeclaredConstructor(int.class);
    c.setAccessible(true);
    Object main = c.newInstance(5); // NORM_PRIORITY
    accessible(thread.getDeclaredField("name")).set(main, "main");
    id.setInt(main, 0);
    alive.put(main, Thread.currentThread());
    Method m = Class.forName(args[1], false, loader).getMethod("main", String[].class);
    run(main, new Object[] {m, null, new Object[] {Arrays.copyOfRange(args, 2, args.length)}});
  }

  /** Runs Thread.runWrapper in this JDK thread for a Thread of the library, then ends it. */
  static void run(Object thread, Object[] what) throws ReflectiveOperationException {
    current.set(thread);
    body.set(what);
    try {
      runWrapper.invoke(null);
      Throwable t = stored.get();
      if (t != null) {
        t.printStackTrace();
      }
    } finally {
      id.setInt(thread, -2); // THREAD_ENDED_ID
      alive.remove(thread);
    }
  }

  /** Makes a member accessible. */
  static <T extends java.lang.reflect.AccessibleObject> T accessible(T member) {
    member.setAccessible(true);
    return member;
  }

  /** Invokes a method and throws what it threw. */
  static void invoke(Method m, Object receiver, Object... args) throws Throwable {
    try {
      m.invoke(receiver, args);
    } catch (InvocationTargetException e) {
      throw e.getCause();
    }
  }

  // Thread

  public static Object currentThread() {
    return current.get();
  }

  public static int activeCount() {
    return alive.size();
  }

  /** The first call in a thread runs its body; later calls return. */
  public static void breakRun() throws Throwable {
    Object[] b = body.get();
    if (b != null) {
      body.remove();
      invoke((Method) b[0], b[1], (Object[]) b[2]);
    }
  }

  public static void storeException(Object t) {
    stored.set((Throwable) t);
  }

  /** Runs the renamed class initialiser of this number. */
  public static void execClinit(int n) throws Throwable {
    Class<?> c = Class.forName(loader.clinits.get(n), false, loader);
    invoke(accessible(c.getDeclaredMethod("clinit$")), null);
  }

  // System

  public static Object getOutputStream() {
    return Boolean.getBoolean("standin.noStdout") ? null : System.out;
  }

  /** The JVM's system properties: keys at index 0, values at index 1. */
  public static void initializeProperties(Object properties) {
    Properties p = System.getProperties();
    String[] keys = p.stringPropertyNames().toArray(new String[0]);
    String[] values = new String[keys.length];
    for (int i = 0; i < keys.length; i++) {
      values[i] = p.getProperty(keys[i]);
    }
    ((Object[]) properties)[0] = keys;
    ((Object[]) properties)[1] = values;
  }

  public static void arraycopy(Object src, int srcPosition, Object dst, int dstPosition, int length) {
    System.arraycopy(src, srcPosition, dst, dstPosition, length);
  }

  public static long currentTimeMillis() {
    return System.currentTimeMillis();
  }

  public static int hashCode(Object x) {
    return System.identityHashCode(x);
  }

  public static int getNumberOfInternedStrings() {
    return loader.strings.size();
  }

  public static synchronized Object nextInternedString() {
    return nextString < loader.strings.size() ? loader.strings.get(nextString++) : null;
  }

  // Runtime, Throwable

  public static void exit(Object runtime, int code) {
    System.exit(code);
  }

  public static void gc(Object runtime) {
    System.gc();
  }

  public static void internalError(Object throwable) {
    System.err.println("internal error: " + throwable);
  }
}
