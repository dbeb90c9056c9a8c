package apps;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Small applications that VmTest runs on the VM stand-in, one a job, chosen by the first argument.
 */
public class Jobs {

  /**
   * Runs the job that the first argument names.
   *
   * @param args the job's name
   */
  public static void main(String[] args) {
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
