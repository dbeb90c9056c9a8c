/*
 * Stand-in for the virtual machine that loads this library as its java.lang and supplies its
 * native methods: a launcher that runs the library and an application on the JDK. Not part of
 * the library.
 */
package standin;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The launcher, and the library's natives: each native calls the public static method of the
 * same name here, with its receiver first and references as Object.
 * Usage: {@code java -cp <stand-in and ASM> standin.Vm <VM class path> <main class> [args]}.
 * Settings: {@code -Dstandin.noStdout=true} gives the platform no output stream;
 * {@code -Dstandin.maxThreads=N} is the most alive threads (8 by default).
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

  /** The most alive threads, and the most frames a stack trace holds. */
  static final int MAX_THREADS = Integer.getInteger("standin.maxThreads", 8), MAX_FRAMES = 32;

  /** The last thread id given, under startNative's lock. */
  static int lastId;

  /** Method addresses: the index of each (class, method, file). */
  static final List<List<Object>> methods = new ArrayList<>();

  /** Thread.id, Thread.priority, Thread.runWrapper, and Runnable.run. */
  static Field id, priority;
  static Method runWrapper, run;

  /** How many interned strings nextInternedString has answered. */
  static int nextString;

  /** Makes the main Thread and runs the application's main through Thread.runWrapper. */
  public static void main(String[] args) throws Exception {
    loader = new VmLoader(args[0]);
    Class<?> thread = loader.loadClass("vm.java.lang.Thread");
    id = thread.getField("id");
    priority = accessible(thread.getDeclaredField("priority"));
    run = Runnable.class.getMethod("run");
    runWrapper = accessible(thread.getDeclaredMethod("runWrapper"));
    Object main = accessible(thread.getDeclaredConstructor(int.class)).newInstance(5); // NORM_PRIORITY
    accessible(thread.getDeclaredField("name")).set(main, "main");
    id.setInt(main, 0);
    alive.put(main, Thread.currentThread());
    Class<?> oome = loader.loadClass("vm.java.lang.OutOfMemoryError");
    oome.getField("OOMEMethodAddr").setInt(null, address(oome, "<init>", "OutOfMemoryError.java"));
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

  /** The library's Thread of the running JDK thread. */
  public static Object currentThread() {
    return current.get();
  }

  /** How many threads are alive. */
  public static int activeCount() {
    return alive.size();
  }

  /** Starts a JDK thread that runs the Thread's run() through runWrapper. */
  public static synchronized int startNative(Object thread) throws IllegalAccessException {
    if (alive.size() >= MAX_THREADS) {
      return -1;
    }
    Thread jdk = new Thread(() -> {
      try {
        run(thread, new Object[] {run, thread, new Object[0]});
      } catch (ReflectiveOperationException e) {
        throw new IllegalStateException(e);
      }
    });
    jdk.setPriority(priority.getInt(thread));
    id.setInt(thread, ++lastId);
    alive.put(thread, jdk);
    try {
      jdk.start();
      return 0;
    } catch (OutOfMemoryError e) {
      // The JDK can't make another thread.
      alive.remove(thread);
      id.setInt(thread, -1); // THREAD_NOT_STARTED_ID
      return -2;
    }
  }

  /** Interrupts the thread's JDK thread. */
  public static void interruptNative(Object thread) {
    Thread jdk = alive.get(thread);
    if (jdk != null) {
      jdk.interrupt();
    }
  }

  /** Waits for the thread's JDK thread to end. */
  public static void opJoin(Object thread) throws InterruptedException {
    Thread jdk = alive.get(thread);
    if (jdk != null) {
      jdk.join();
    }
  }

  /** Sleeps; an interrupt reaches the caller. */
  public static void opSleep(long millis) throws InterruptedException {
    Thread.sleep(millis);
  }

  /** Yields the processor. */
  public static void opYield() {
    Thread.yield();
  }

  /** Sets Thread.priority and the JDK thread's priority. */
  public static void setPriorityNative(Object thread, int value) throws IllegalAccessException {
    priority.setInt(thread, value);
    Thread jdk = alive.get(thread);
    if (jdk != null) {
      jdk.setPriority(value);
    }
  }

  /** The first call in a thread runs its body; later calls return. */
  public static void breakRun() throws Throwable {
    Object[] b = body.get();
    if (b != null) {
      body.remove();
      invoke((Method) b[0], b[1], (Object[]) b[2]);
    }
  }

  /** Keeps the throwable that escaped the thread's body. */
  public static void storeException(Object t) {
    stored.set((Throwable) t);
  }

  /** Runs the renamed class initialiser of this number. */
  public static void execClinit(int n) throws Throwable {
    Class<?> c = Class.forName(loader.clinits.get(n), false, loader);
    invoke(accessible(c.getDeclaredMethod("clinit$")), null);
  }

  // System

  /** The process's standard output, none with standin.noStdout. */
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

  /** The JDK's arraycopy. */
  public static void arraycopy(Object src, int srcPosition, Object dst, int dstPosition, int length) {
    System.arraycopy(src, srcPosition, dst, dstPosition, length);
  }

  /** The JDK's time. */
  public static long currentTimeMillis() {
    return System.currentTimeMillis();
  }

  /** The JDK's identity hash code. */
  public static int hashCode(Object x) {
    return System.identityHashCode(x);
  }

  /** How many string constants the loaded classes have. */
  public static int getNumberOfInternedStrings() {
    return loader.strings.size();
  }

  /** The next string constant, null after the last. */
  public static synchronized Object nextInternedString() {
    return nextString < loader.strings.size() ? loader.strings.get(nextString++) : null;
  }

  /**
   * The thread's JDK frames of classes of the VM class path that have a line number:
   * {frame count, line, method address, line, method address, ...}, at most MAX_FRAMES of them.
   */
  public static Object getStackTrace(Object thread) throws ClassNotFoundException {
    List<Integer> cells = new ArrayList<>();
    int count = 0;
    for (StackTraceElement e : alive.get(thread).getStackTrace()) {
      if ("vm".equals(e.getClassLoaderName()) && e.getLineNumber() > 0 && count++ < MAX_FRAMES) {
        cells.add(e.getLineNumber());
        cells.add(address(Class.forName(e.getClassName(), false, loader), e.getMethodName(),
            e.getFileName()));
      }
    }
    int[] trace = new int[cells.size() + 1];
    trace[0] = count;
    for (int i = 0; i < cells.size(); i++) {
      trace[i + 1] = cells.get(i);
    }
    return trace;
  }

  /** The address of a method, given at its first use. */
  static synchronized int address(Class<?> c, String method, String file) {
    List<Object> m = Arrays.asList(c, method, file);
    int a = methods.indexOf(m);
    if (a < 0) {
      a = methods.size();
      methods.add(m);
    }
    return a;
  }

  /** The (class, method, file) of an address, null if unknown. */
  static synchronized List<Object> method(int address) {
    return address >= 0 && address < methods.size() ? methods.get(address) : null;
  }

  /** The class of a method address, null if unknown. */
  public static Object getMethodClass(int address) {
    List<Object> m = method(address);
    return m == null ? null : m.get(0);
  }

  /** Writes e.g. main(App.java:12) into the buffer, cut at its length; answers the count. */
  public static int toStringStackLine(Object buffer, int ip, int address) {
    List<Object> m = method(address);
    if (m == null) {
      return 0;
    }
    String line = m.get(1) + "(" + m.get(2) + ":" + ip + ")";
    char[] b = (char[]) buffer;
    int n = Math.min(line.length(), b.length);
    line.getChars(0, n, b, 0);
    return n;
  }

  // Runtime, Throwable

  /** Ends the process with this code. */
  public static void exit(Object runtime, int code) {
    System.exit(code);
  }

  /** The JDK's garbage collection. */
  public static void gc(Object runtime) {
    System.gc();
  }

  /** Reports the throwable on standard error. */
  public static void internalError(Object throwable) {
    System.err.println("internal error: " + throwable);
  }
}
