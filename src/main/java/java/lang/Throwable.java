package java.lang;

import java.io.PrintStream;

/**
 * Throwable class. Includes an error message and the stack trace captured at
 * its creation.
 */
public class Throwable {

  /**
   * Throwable's message.
   */
  private String message;

  /**
   * Stack trace captured at creation.
   */
  protected int[] ips;

  /**
   * Cached Throwable class, used as lock when printing stack traces.
   */
  static Class throwableClass;

  /**
   * Throwable constructor.
   */
  public Throwable() {
    fillInStackTrace();
  }

  /**
   * Contructor.
   *
   * @param newMessage message
   */
  public Throwable(final String newMessage) {
    message = newMessage;
    fillInStackTrace();
  }

  /**
   * Returns message.
   *
   * @return The message
   */
  public String getMessage() {
    return message;
  }

  /**
   * Prints this throwable and its stack trace in System.err.
   */
  public void printStackTrace() {
    Class c;
    if (throwableClass == null) {
      // The class lookup runs outside the lock. Racing callers store the same Class, so the cache
      // stays consistent.
      c = classForName("java.lang.Throwable");
      throwableClass = c;
    }
    else {
      c = throwableClass;
    }
    // Locking on the shared Class keeps concurrent stack trace dumps from interleaving line by
    // line.
    synchronized (c) {
      try {
        PrintStream out = System.err;

        if (out != null) {
          out.print("Exception in thread \""); //$NON-NLS-1$
          out.print(Thread.currentThread().getName());
          out.print("\" "); //$NON-NLS-1$
          int[] ips = this.ips;

          // For OutOfMemoryError, a literal name is printed, and a one-frame placeholder trace is
          // used when no trace was captured.
          if(this instanceof OutOfMemoryError){
              out.print("java.lang.OutOfMemoryError");
              if (ips == null) {
                  ips = System.stackIpsForOutOfMemoryError();
              }
          }
          else{
              // Write the class name
              try{
                  // If the name cannot be produced for lack of memory, printing goes on with the
                  // message and trace.
                  out.print(this.getClass().getName());
              }
              catch(OutOfMemoryError th){
                  // nothing more to print
              }
          }

          // Write the message if not null
          String message = getMessage();
          if (message != null) {
            out.print(": "); //$NON-NLS-1$
            out.print(message);
          }
          out.println();

          System.printStackTrace(out, ips);
        }
        else {
          internalError(this);
        }
      }
      catch (Throwable th) {
        // Any failure while printing, or a missing err stream, is handed to the VM instead.
        internalError(this);
      }
    }
  }

  /**
   * Reports the given throwable to the VM as an internal error.
   *
   * @param throwable throwable
   */
   public static native void internalError(final Throwable throwable);
  

  /**
   * Fills in stack trace.
   */
  public void fillInStackTrace() {
    // Each call replaces the stored trace with the current thread's trace at this point.
    ips = System.getStackTrace(Thread.currentThread());
    
  }

  /**
   * Returns a string representation of the current error.
   *
   * @return the class name, followed by the message if any
   */
  public String toString() {
    if (message == null) {
      return getClass().getName(); 
    }
    else
    {
      return new StringBuffer(getClass().getName()).append(':').append(' ').append(message).toString();
    }
  }

  /**
   * @param className class name
   * @return the class
   */
  static Class classForName(String className) {
     try{
	 return Class.forName(className);
     }
     catch(ClassNotFoundException ex){throw new NoClassDefFoundError(ex.getMessage());}}
}
