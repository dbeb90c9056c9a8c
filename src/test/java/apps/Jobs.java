package apps;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import com.is2t.vm.support.InternalLimitsError;

/**
 * Small applications that VmTest runs on the VM stand-in, one a job, chosen by the first argument.
 */
public class Jobs {

  /**
   * Runs the job that the first argument names.
   *
   * @param args the job's name
   * @throws InterruptedException when interrupted
   */
  public static void main(String[] args) throws InterruptedException {
    String job = args[0];
    if (job.equals("print")) {
      System.out.println("out");
      System.err.println("err");
    } else if (job.equals("props")) {
      System.out.print(System.getProperty("job.p") + " " + System.getProperty("job.none"));
      try {
        System.getProperty(null);
      } catch (NullPointerException e) {
        System.out.print(" NPE");
      }
      try {
        System.getProperty("");
      } catch (IllegalArgumentException e) {
        System.out.print(" IAE");
      }
      System.out.println();
    } else if (job.equals("intern")) {
      String fresh = "fr" + args.length;
      System.out.println((System.intern(new String("const")) == "const") + " "
          + (System.intern(fresh) == fresh) + " " + (System.intern(new String(fresh)) == fresh));
    } else if (job.equals("arrays")) {
      int[] a = {1, 2, 3, 4};
      System.arraycopy(a, 0, a, 1, 2);
      Object o = new Object();
      System.out.println("" + a[0] + a[1] + a[2] + a[3] + " " + System.identityHashCode(null) + " "
          + (System.identityHashCode(o) == o.hashCode()));
    } else if (job.equals("exit")) {
      System.gc();
      System.out.println("gc");
      System.exit(3);
      System.out.println("not reached");
    } else if (job.equals("clinit")) {
      try {
        System.out.println(BadInit.value);
      } catch (ExceptionInInitializerError e) {
        System.out.println("wrapped " + e.getException());
      }
      try {
        System.out.println(ErrorInit.value);
      } catch (AssertionError e) {
        System.out.println("unchanged " + e.getMessage());
      }
    } else if (job.equals("threads")) {
      threads();
    } else if (job.equals("rules")) {
      rules();
    } else if (job.equals("uncaught")) {
      Thread worker = new Thread("worker") {
        public void run() {
          throw new InternalLimitsError("boom");
        }
      };
      worker.start();
      worker.join();
      System.out.println("after " + worker.isAlive());
    } else if (job.equals("throwable")) {
      Oops plain = new Oops(null);
      Oops oops = new Oops("m");
      System.out.println(plain.getMessage() + " " + plain + " " + oops.getMessage() + " " + oops);
      oops.printStackTrace();
      new OutOfMemoryError("none") {
        {
          ips = null;
        }
      }.printStackTrace();
    } else if (job.equals("traces")) {
      int[] trace = System.getStackTrace(Thread.currentThread());
      int[] fewer = (int[]) trace.clone();
      fewer[0] = 1;
      int[][] traces = {trace, fewer, {3, 0x2b, 0x7ead}};
      for (int i = 0; i < traces.length; i++) {
        System.printStackTrace(System.out, traces[i]);
        System.out.print(System.toStringStackTrace(traces[i]));
      }
    } else if (job.equals("weak")) {
      Object o = new Object();
      WeakReference w = new WeakReference(o);
      System.out.print((w.get() == o) + " ");
      w.clear();
      System.out.println(w.get());
    }
  }

  /**
   * Threads made with a Runnable and a name or as a subclass run, report themselves and count.
   */
  static void threads() throws InterruptedException {
    Thread.currentThread().setPriority(7);
    Thread sub = new Thread() {
      public void run() {
        synchronized (Jobs.class) {
          System.out.println("in " + currentThread() + " " + (currentThread() == this) + " "
              + isAlive());
          Jobs.class.notify();
        }
        try {
          sleep(60000);
        } catch (InterruptedException e) {
          System.out.println("interrupted");
        }
      }
    };
    Thread named = new Thread(new Runnable() {
      public void run() {
        Thread.yield();
        System.out.println("in " + Thread.currentThread());
      }
    }, "named");
    System.out.println(sub + " " + sub.isAlive());
    synchronized (Jobs.class) {
      sub.start();
      Jobs.class.wait();
    }
    System.out.println(Thread.activeCount() + " " + Thread.PeakThreadCount + " "
        + Thread.TotalStartedThreadCount);
    named.start();
    named.join();
    sub.interrupt();
    sub.join();
    Thread.resetPeakThreadCount();
    System.out.println(sub.isAlive() + " " + Thread.activeCount() + " " + Thread.PeakThreadCount + " "
        + Thread.TotalStartedThreadCount);
  }

  /**
   * The rules of Thread: one start, priorities in 1..10, no negative sleep, the VM's most alive
   * threads (2 here: main and a sleeper).
   */
  static void rules() throws InterruptedException {
    Thread t = new Thread();
    t.start();
    t.join();
    try {
      t.start();
    } catch (IllegalThreadStateException e) {
      System.out.print("twice");
    }
    try {
      t.setPriority(0);
    } catch (IllegalArgumentException e) {
      System.out.print(" 0");
    }
    try {
      t.setPriority(11);
    } catch (IllegalArgumentException e) {
      System.out.print(" 11");
    }
    try {
      Thread.sleep(-1);
    } catch (IllegalArgumentException e) {
      System.out.print(" -1");
    }
    t.setPriority(3);
    System.out.println(" " + t.getPriority());
    Thread sleeper = new Thread() {
      public void run() {
        try {
          sleep(60000);
        } catch (InterruptedException e) {
          // Ends the sleeper.
        }
      }
    };
    sleeper.start();
    try {
      new Thread().start();
    } catch (InternalLimitsError e) {
      System.out.println(e.getMessage());
    }
    sleeper.interrupt();
  }

  /** An application's own throwable. */
  static class Oops extends Throwable {
    /** @param message message */
    Oops(String message) {
      super(message);
    }
  }

  /**
   * An output stream that writes upper case to the process's standard output, for the property
   * com.is2t.system.out.class.
   */
  public static class Upper extends OutputStream {

    /** The process's standard output. */
    private final OutputStream out = new FileOutputStream(FileDescriptor.out);

    /** Writes the byte in upper case. */
    public void write(int b) throws IOException {
      out.write(Character.toUpperCase(b));
    }
  }

  /** A class whose initializer throws a RuntimeException. */
  static class BadInit {
    /** Divides by zero. */
    static int value = 1 / Integer.parseInt("0");
  }

  /** A class whose initializer throws an Error. */
  static class ErrorInit {
    /** Throws an AssertionError. */
    static int value = fail();

    /** Throws an AssertionError. */
    static int fail() {
      throw new AssertionError("error");
    }
  }
}
