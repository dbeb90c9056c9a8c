package java.lang;

/**
 * The runtime of the virtual machine. Exiting and collecting garbage are the VM's work, so
 * those methods are native.
 */
public class Runtime {

  /**
   * The only runtime.
   */
  static final Runtime instance = new Runtime();

  /**
   * Constructor should never be used outside this class.
   */
  private Runtime() {}

  /**
   * Returns the runtime of the virtual machine.
   *
   * @return the runtime
   */
  public static Runtime getRuntime() {
    return instance;
  }

  /**
   * Ends the virtual machine.
   *
   * @param code exit code
   */
  public native void exit(int code);

  /**
   * Runs the garbage collector.
   */
  public native void gc();
}
