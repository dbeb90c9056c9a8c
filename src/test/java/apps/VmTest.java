package apps;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

/**
 * Runs the applications of Jobs on the VM stand-in as child processes, the README's way.
 */
class VmTest {

  /** Any number of stack frame lines. */
  static final String FRAMES = "(     at .*\n)*";

  /**
   * Runs a job of Jobs on the stand-in, checks its exit code and answers its standard output.
   *
   * @param code the exit code expected
   * @param args launcher settings (-D...), then the job and its arguments
   */
  static String run(int code, String... args) throws Exception {
    List<String> command = new ArrayList<String>();
    command.add(System.getProperty("java.home") + "/bin/java");
    command.add("-cp");
    command.add(System.getProperty("java.class.path"));
    int i = 0;
    while (args[i].startsWith("-D")) {
      command.add(args[i++]);
    }
    command.add("standin.Vm");
    command.add("target/classes:target/test-classes");
    command.add("apps.Jobs");
    while (i < args.length) {
      command.add(args[i++]);
    }
    Process p = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
    InputStream in = p.getInputStream();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    for (int b; (b = in.read()) >= 0;) {
      out.write(b);
    }
    assertEquals(code, p.waitFor());
    return out.toString();
  }

  @Test
  void printsOnStandardOutputOrDiscards() throws Exception {
    assertEquals("out\nerr\n", run(0, "print"));
    assertEquals("", run(0, "-Dstandin.noStdout=true", "print"));
  }

  @Test
  void outClassPropertyOrDefault() throws Exception {
    assertEquals("OUT\nERR\n", run(0, "-Dcom.is2t.system.out.class=apps.Jobs$Upper", "print"));
    assertEquals("out\nerr\n", run(0, "-Dcom.is2t.system.out.class=no.Such", "print"));
  }

  @Test
  void properties() throws Exception {
    assertEquals("v null NPE IAE\n", run(0, "-Djob.p=v", "props"));
  }

  @Test
  void intern() throws Exception {
    assertEquals("true true true\n", run(0, "intern"));
  }

  @Test
  void arrayCopyAndHashCodes() throws Exception {
    assertEquals("1124 0 true\n", run(0, "arrays"));
  }

  @Test
  void exitCodeAndGc() throws Exception {
    assertEquals("gc\n", run(3, "exit"));
  }

  @Test
  void classInitializers() throws Exception {
    assertEquals("wrapped java.lang.ArithmeticException: / by zero\nunchanged error\n",
        run(0, "clinit"));
  }

  @Test
  void threads() throws Exception {
    assertEquals("Thread[thread1,7] false\nin Thread[thread1,7] true true\n2 2 2\n"
        + "in Thread[named,7]\ninterrupted\nfalse 1 1 3\n", run(0, "threads"));
  }

  @Test
  void threadRules() throws Exception {
    assertEquals("twice 0 11 -1 3\nToo many alive java threads (2)\n",
        run(0, "-Dstandin.maxThreads=2", "rules"));
  }

  @Test
  void uncaughtThrowableEndsItsThreadOnly() throws Exception {
    assertMatches("Exception in thread \"worker\" com.is2t.vm.support.InternalLimitsError: boom\n"
        + FRAMES + "     at apps.Jobs\\$1.run\\(Jobs.java:\\d+\\)\n" + FRAMES + "after false\n",
        run(0, "uncaught"));
  }

  @Test
  void throwables() throws Exception {
    assertMatches("null apps.Jobs\\$Oops m apps.Jobs\\$Oops: m\n"
        + "Exception in thread \"main\" apps.Jobs\\$Oops: m\n" + FRAMES
        + "     at apps.Jobs.main\\(Jobs.java:\\d+\\)\n" + FRAMES
        + "Exception in thread \"main\" java.lang.OutOfMemoryError: none\n"
        + "     at vm.java.lang.OutOfMemoryError.<init>\\(OutOfMemoryError.java:0\\)\n",
        run(0, "throwable"));
  }

  @Test
  void stackTracesPrintTheirFrames() throws Exception {
    String first = "     at apps.Jobs.main\\(Jobs.java:\\d+\\)\n";
    String all = first + "     at vm.java.lang.Thread.runWrapper\\(Thread.java:\\d+\\)\n";
    String unknown = "     at @M:0x7ead:0x2b@\n...\n2 remaining frame\\(s\\).\n";
    assertMatches(all + all + first + first + unknown + unknown, run(0, "traces"));
  }

  @Test
  void weakReference() throws Exception {
    assertEquals("true null\n", run(0, "weak"));
  }

  /** Checks that the output matches the pattern. */
  static void assertMatches(String pattern, String output) {
    assertTrue(output.matches(pattern), output);
  }
}
