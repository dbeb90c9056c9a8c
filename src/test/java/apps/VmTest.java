package apps;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

/**
 * Runs the applications of Jobs on the VM stand-in as child processes, the README's way.
 */
class VmTest {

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
}
