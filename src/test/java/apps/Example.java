package apps;

/**
 * The README's example: an application run on the VM stand-in. It prints through System.out, reads
 * the property example.who given with -D and interns a string.
 */
public class Example {

  /**
   * Greets, then tells whether a copy of a string constant interns to that constant.
   *
   * @param args unused
   */
  public static void main(String[] args) {
    System.out.println("Hello, " + System.getProperty("example.who"));
    System.out.println("interned: " + (System.intern(new String("Hello, ")) == "Hello, "));
  }
}
