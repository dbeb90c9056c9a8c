package java.lang;

/**
 * Thrown when the virtual machine runs out of memory, including stack space for a new thread.
 */
public class OutOfMemoryError extends VirtualMachineError {

  /**
   * Method address of the placeholder frame that stands for an OutOfMemoryError with no captured
   * trace. The VM fills it at start.
   */
  public static int OOMEMethodAddr;

  /**
   * Constructor.
   *
   * @param message message
   */
  public OutOfMemoryError(final String message) {
    super(message);
  }
}
