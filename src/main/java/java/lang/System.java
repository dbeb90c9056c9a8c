package java.lang;

import com.is2t.vm.support.io.NullOutputStream;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Hashtable;

/**
 * All methods of the System class are static.
 */
public final class System {

  /**
   * Name property key for out stream class name.
   */
  private static final String SYSTEM_OUT_CLASS_PROPERTY = "com.is2t.system.out.class";

  /**
   * Output stream.
   */
  public static final PrintStream out;

  /**
   * Start Label for ip processing
   */
  private static final String StackFrameStart = "     at "; //$NON-NLS-1$

  /**
   * Middle Label for ip processing
   */
  private static final String StackFrameMethodStart = "@M:0x"; //$NON-NLS-1$

  /**
   * Middle Label for ip processing
   */
  private static final String StackFrameIPStart = ":0x"; //$NON-NLS-1$

  /**
   * End Label for ip processing
   */
  private static final String StackFrameEnd = "@\n"; //$NON-NLS-1$

  /**
   * Start Label for remaining frames message
   */
  private static final String RemainingFrameStart = "...\n"; //$NON-NLS-1$

  /**
   * End Label for remaining frames message
   */
  private static final String RemainingFrameEnd = " remaining frame(s).\n"; //$NON-NLS-1$
  
  /**
   * System property keys.
   */
  private static String[] PropertiesKeys ;

  /**
   * System property values, at the same indices as their keys.
   */
  private static String[] PropertiesValues ;

  /**
   * Error output stream.
   */
  public final static PrintStream err ;

  /**
   * Maximum number of characters of a stack trace line.
   */
  public static final int MAX_LINE_CHARS = 256;

  static {
    // The property arrays must be filled before buildOutputStream runs, because it reads them
    // through getProperty. If they were still null, the lookup would throw, and the exception
    // would silently fall back to the default stream.
    String[][] wrapper = new String[2][] ;
    initializeProperties(wrapper);
    PropertiesKeys = wrapper[0];
    PropertiesValues = wrapper[1];
    out = new PrintStream(buildOutputStream());
    // Both names refer to one stream, so error output and normal output interleave in a single
    // sink.
    err = out ; 
    // This is assigned last, so intern must not run before this point. Locking on a null monitor
    // would throw.
    InternedStringsMonitor = new Object();
  }


  /**
   * Gets the platform specific output stream.
   *
   * @return The outputStream value
   */
  private static native OutputStream getOutputStream();

  /**
   * Constructor should never be used.
   */
  private System() {}

  /**
   * Copy an item to another one.
   * @param src src
   * @param src_position src_position
   * @param dst dst
   * @param dst_position dst_position
   * @param length length
   */
  public native static void arraycopy(Object src, int src_position, Object dst,
      int dst_position, int length) ;

  /**
   * Returns the current time in milliseconds.
   *
   * @return current time in milliseconds
   */
  public native static long currentTimeMillis() ;

  /**
   * Calls the runtime's exit function.
   *
   * @param code exit code
   */
  public static void exit(final int code) {
    Runtime.instance.exit(code);
  }

  /**
   * Asks the runtime to run the garbage collector.
   */
  public static void gc() {
    Runtime.getRuntime().gc();
  }

  /**
   * Fills the given array with the property keys (index 0) and values (index 1).
   * @param properties properties
   */
  private static native void initializeProperties(String[][] properties);

  /**
   * Retrieves a property value by its name.
   *
   * @param   key  the property name.
   * @return  the corresponding property value or null if no property is found.
   * @exception NullPointerException if the key given is null
   * @exception IllegalArgumentException if the key given is empty
   */
  public static String getProperty(final String key) {

    // Key must not be null
    if (key == null) {
      throw new NullPointerException();
    }
    if (key.length() == 0) {
      throw new IllegalArgumentException();
    }
    // Keys and values are parallel arrays. The scan runs from the highest index down, so if a key
    // appears twice, the later entry wins.
    String[] keys = PropertiesKeys;

    // Search value in the properties array
    for (int i = keys.length; --i >= 0;) {

      // If found
      if (keys[i].equals(key)) {

        // Return the value
        return PropertiesValues[i];
      }
    }

    // If not found
    return null;
  }

  /**
   * Returns the default hash code of an object, as provided by Object.
   * If the given object is null, this returns 0.
   *
   * @param x x
   * @return return hash code of x
   */
  public static int identityHashCode(Object x) {

    // If no object
    if (x == null)
    // return 0
    {
      // A null argument returns 0 without reaching the native hash.
      return 0; 
    }
    else
    // return hash code of object
    {
      return hashCode(x);
    }
  }

  /**
   * Returns the default hash code of an object, as provided by Object.
   *
   * @param   x   x
   * @return  hash code of x
   */
  public native static int hashCode(Object x);

  /**
   * Builds the Output Stream.
   *
   */
  private static OutputStream buildOutputStream() {
    try {
      // Get the out stream class name
      String sysOutClass = getProperty(SYSTEM_OUT_CLASS_PROPERTY);

      // A missing property makes trim throw. That exception, like a failing class load or
      // instantiation, falls through to the default stream.
      sysOutClass = sysOutClass.trim();

      // Load the class
      Class sysOut = Class.forName(sysOutClass);

      // Instantiate the class and return the stream
      return (OutputStream) sysOut.newInstance();
    }
    catch(Exception e) {
      // Return a default stream
      return buildDefaultOutputStream();
    }
  }

  /**
   * Builds the default Output Stream.
   */
  private static OutputStream buildDefaultOutputStream() {
    // Gets the platform specific output stream
    OutputStream tmp = getOutputStream();
    // If non existent replaces it by the null stream
    if (tmp == null)
      return new NullOutputStream();
    else
      return tmp;
  }

  /**
   * Cache of interned strings, lazily filled from the VM's interned strings.
   */
  /* package */ static private Hashtable InternedStrings ;
  
  /**
   * This is the lock for intern. It guards both the lazy filling of InternedStrings and every
   * lookup and insert.
   */
  private static Object InternedStringsMonitor;
  
  /**
   * Returns an interned representation of the passed String: if an equal
   * string is interned, the shared copy is returned; otherwise the string
   * itself is interned and returned.
   * @param   source  source buffer
   * @return  interned string
   */
  public static String intern(String source) {
    synchronized (InternedStringsMonitor) {
      // Initialize the table if needed
      if (InternedStrings == null)
      {
        // On the first call the cache is sized from the VM's count and filled with every string
        // the VM has interned. Equal strings created later then resolve to those same instances.
        Hashtable internedStrings = new Hashtable(getNumberOfInternedStrings());
        String s = nextInternedString();
        while (s != null)
        {
          internedStrings.put(s, s);
          s = nextInternedString();
        }
        // The table is published only after it is fully filled.
        InternedStrings = internedStrings;
      }
      // Get an interned string from the cache
      String result = (String) InternedStrings.get(source); 
      // If not present
      if (result == null) {
        // Add constant in cache 
        result = source;
        // An unknown string becomes the shared copy itself. Later equal strings return this
        // instance.
        InternedStrings.put(result, result);
      }
      return result; 
    }
  }

  /**
   * Interned Strings iterator pick the next interned string.
   */
  private native static String nextInternedString();
  
  /**
   * Returns the number of strings interned by the VM.
   */
  private native static int getNumberOfInternedStrings();
  
  /**
   * Crawls back the StackFrames and writes it in the target out stream. <br>
   * It can manages the case when the regular element is not supported : it
   * writes the ip and method address.<br>
   * It can be useful to grab more precision in reports.
   *
   * @param out PrintStream to use
   * @param stackTrace array of StackFrame pointer to crawl back
   */
  public static void printStackTrace(PrintStream out, int[] stackTrace)  {
    if (stackTrace != null) {
      // Layout: index 0 holds the total frame count, then come (ip, method) pairs. With length 7
      // and [0] = 5, three pairs are stored, the walk stops at 7 and "2 remaining frame(s)" is
      // printed. With [0] = 2, end = 5 and only the first two pairs are read.
      int nbStackFrames = stackTrace[0] ; 
      int ipsLength = stackTrace.length ;
      // Number of array elements removing the length and the method frames
      // (2 values 
      // by lines)
      int nbStackFramesInStackTrace = (ipsLength - 1) / 2;
      // Number of elements that couldn't be stored in the table
      int remainingFrames = nbStackFrames - nbStackFramesInStackTrace;

      int end ;
      if (remainingFrames >= 0) {
        end = ipsLength ;
      } else {
        // the number of elements is not enough, we stop at the end of the
        // array, +1 is to take the first value into account
        end = nbStackFrames * 2 + 1;
      }

      int i = 1 ;
      // One buffer of MAX_LINE_CHARS is reused for every frame. Only the count returned for the
      // current frame is printed, so leftovers from longer earlier lines never show.
      char [] bufferLine = new char[MAX_LINE_CHARS] ;
      
      while (i < end) {
        int ip = stackTrace[i++];
        int methodAddr = stackTrace[i++];

        out.print(StackFrameStart);
        // Print the information on stack trace
        
        Class methodClass = getMethodClass(methodAddr);
        if(methodClass != null){
            out.print(methodClass.getName());
            out.print('.');
        }

        int nbChars = toStringStackLine(bufferLine, ip, methodAddr);

        // A count of 0 means the frame could not be rendered. The raw addresses are printed in
        // lowercase hex instead, e.g. method 0x1A and ip 0x2B give "@M:0x1a:0x2b@".
        if (nbChars == 0) {
          // The element is not recognized, we display the ip
          out.print(StackFrameMethodStart);
          out.print(Integer.toHexString(methodAddr));
          out.print(StackFrameIPStart);
          out.print(Integer.toHexString(ip));
          out.print(StackFrameEnd);
        } else {
          // The element was recognized so it has been put into the buffer
          for (int c = -1 ; ++c < nbChars ; ){
            out.print(bufferLine[c]);
          }
          out.print('\n');
        }
      }

      // displays the number of missing elements
      if (remainingFrames > 0)
      {
        out.print(RemainingFrameStart);
        out.print(remainingFrames);
        out.print(RemainingFrameEnd);
      }
    }
  }

  /**
   * Crawls back the StackFrames and returns them as a string. <br>
   * It can manages the case when the regular element is not supported : it
   * writes the ip and method address.<br>
   * It can be useful to grab more precision in reports.
   *
   * @param stackTrace array of StackFrame pointer to crawl back
   * @return the string that represents the stack trace
   */
  public static String toStringStackTrace(int[] stackTrace)  {
    // Where the result goes
    StringBuffer sb = new StringBuffer();
    
    if (stackTrace != null) {
      // Same layout and bounds as printStackTrace above, collected into a string instead of
      // written to a stream.
      int nbStackFrames = stackTrace[0] ; 
      int ipsLength = stackTrace.length ;
      // Number of array elements removing the length and the method frames
      // (2 values 
      // by lines)
      int nbStackFramesInStackTrace = (ipsLength - 1) / 2;
      // Number of elements that couldn't be stored in the table
      int remainingFrames = nbStackFrames - nbStackFramesInStackTrace;

      int end ;
      if (remainingFrames >= 0) {
        end = ipsLength ;
      } else {
        // the number of elements is not enough, we stop at the end of the
        // array, +1 is to take the first value into account
        end = nbStackFrames * 2 + 1;
      }

      int i = 1 ;
      char [] bufferLine = new char[MAX_LINE_CHARS] ;
      
      while (i < end) {
        int ip = stackTrace[i++];
        int methodAddr = stackTrace[i++];

        sb.append(StackFrameStart);
        // Print the information on stack trace
        
        Class methodClass = getMethodClass(methodAddr);
        if(methodClass != null){
          sb.append(methodClass.getName());
          sb.append('.');
        }

        int nbChars = toStringStackLine(bufferLine, ip, methodAddr);

        if (nbChars == 0) {
          // The element is not recognized, we display the ip
          sb.append(StackFrameMethodStart);
          sb.append(Integer.toHexString(methodAddr));
          sb.append(StackFrameIPStart);
          sb.append(Integer.toHexString(ip));
          sb.append(StackFrameEnd);
        } else {
          // The element was recognized so it has been put into the buffer
          sb.append(bufferLine, 0, nbChars);
          sb.append('\n');
        }
      }

      // displays the number of missing elements
      if (remainingFrames > 0)
      {
        sb.append(RemainingFrameStart).append(remainingFrames).append(RemainingFrameEnd);
      }
    }
    
    return sb.toString();
  }

  /**
   * Get Stack trace.
   * @param th Thread
   * @return stack trace
   */
  public native static int[] getStackTrace(Thread th);

  /**
   * Get method class.
   * @param methodPtr method pointer
   * @return method class
   */
  public  native static Class getMethodClass(int methodPtr);
  
  /**
   * To String Stack Trace Line.
   * @param buffer buffer
   * @param ip ip
   * @param address address
   * @return length of string
   */
  public native static int toStringStackLine(char[] buffer,int ip, int address);
  
  /**
   * Defines iPs[] that correspond to the OutOfMemoryError case.
   *
   * @return array of int representing a fake stack trace
   */
  public static final int[] stackIpsForOutOfMemoryError(){
      // This is one stored frame with ip 0 and the OutOfMemoryError method address. Length 3 holds
      // exactly one pair, so no remaining-frames line follows.
      return new int[]{1, 0, OutOfMemoryError.OOMEMethodAddr};
  }
}
