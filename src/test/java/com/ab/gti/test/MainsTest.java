/*
 * Starts other programs' main classes as separate JVMs that use this test's class path, and checks
 * the lines they print. start merges each process's error output into its standard output and
 * feeds the lines into a queue from a daemon thread. awaitLine takes lines from that queue until
 * one matches or 20 s pass. Server programs are awaited on their listening line before clients
 * start, and stop kills every process after each test.
 */
package com.ab.gti.test;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ab.gti.GenericTagInterface;
import com.ab.gti.remote.RemoteGtiTest;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

/**
 * The other mains, each started as its own program, as the README starts it.
 */
public class MainsTest {

    /**
     * Every process that start launches, so stop can kill them all even when an assertion fails
     * midway.
     */
    private List<Process> processes = new ArrayList<Process>();

    @After
    public void stop() {
        for (Process process : processes) {
            process.destroyForcibly();
        }
    }

    /** Starts the main class in a JVM of its own; its output lines go to the returned queue. */
    private BlockingQueue<String> start(String... command) throws Exception {
        // Uses the running JVM's java binary and class path, then the given arguments, which may
        // start with JVM options such as -D before the class name.
        List<String> line = new ArrayList<String>(Arrays.asList(
            new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", System.getProperty("java.class.path")));
        line.addAll(Arrays.asList(command));
        // Error output is merged so that awaitLine sees its lines too, and one reader drains all
        // the output so a full pipe cannot block the process.
        final Process process = new ProcessBuilder(line).redirectErrorStream(true).start();
        processes.add(process);
        final BlockingQueue<String> output = new LinkedBlockingQueue<String>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                for (String l = in.readLine(); l != null; l = in.readLine()) {
                    output.add(l);
                }
            } catch (Exception e) {
            }
        });
        // A daemon thread does not keep the test JVM alive; it ends when the process's output
        // closes.
        reader.setDaemon(true);
        reader.start();
        return output;
    }

    /** Waits up to 20 s for an output line that starts with the prefix. */
    private static String awaitLine(BlockingQueue<String> output, String prefix) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        // line starts empty so the loop goes straight to poll, which waits only the time left and
        // returns null at the deadline, ending the loop; lines that do not match are used up, so a
        // later call on the same queue sees only later lines.
        for (String line = ""; line != null; line = output.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) {
            if (line.startsWith(prefix)) {
                return line;
            }
        }
        throw new AssertionError("no line starting with '" + prefix + "'");
    }

    @Test
    public void wrapperAndTest1PrintTheChangesThatTest2Serves() throws Exception {
        int port = RemoteGtiTest.freePort();
        BlockingQueue<String> server = start("com.ab.gti.test.Test2", "-file", "config/test2.xml", "-gtiServerPort", "" + port);
        awaitLine(server, "GTI server listening");
        // The wrapper and Test1 are both clients of the same server port.
        BlockingQueue<String> wrapper = start("com.ab.gti.Wrapper", "-remote", "127.0.0.1:" + port);
        BlockingQueue<String> test1 = start("com.ab.gti.test.Test1", "-remote", "127.0.0.1:" + port);
        // One change line from each client is enough; any further lines stay in the queues.
        assertNotNull(awaitLine(wrapper, "Tag test4 value changed from "));
        assertNotNull(awaitLine(test1, "Tag test1 value changed from "));
    }

    @Test
    public void test3ThreadsIncrementEveryTag() throws Exception {
        int port = RemoteGtiTest.freePort();
        BlockingQueue<String> server = start("com.ab.gti.test.Test3", "-file", "config/test2.xml", "-gtiServerPort", "" + port);
        awaitLine(server, "GTI server listening");
        GenericTagInterface client = GenericTagInterface.createInstance(new String[] {"-remote", "127.0.0.1:" + port});
        try {
            // Polls every 100 ms for up to about 10 s until test4 reaches 2, then checks test1 as
            // well.
            for (int i = 0; i < 100 && client.readInt("test4") < 2; i++) {
                Thread.sleep(100);
            }
            assertTrue(client.readInt("test4") >= 2);
            assertTrue(client.readInt("test1") >= 2);
        } finally {
            client.exit();
        }
    }

    @Test
    public void test4ChangesCustomTypeTags() throws Exception {
        BlockingQueue<String> output = start("com.ab.gti.test.Test4", "-file", "config/test4.xml");
        // The two lines must come in this order, since the second awaitLine sees only lines
        // printed after the first match.
        awaitLine(output, "Tag test1 value changed from (1, 4.1400003, test) to (1, 4.1400003, test_added)");
        awaitLine(output, "Tag test2 value changed from [(1, 4.1400003, test_added0), (1, 4.1400003, test_added1)]"
                  + " to [(1, 4.1400003, test_added0), (-5, 3.14, temp)]");
    }

    @Test
    public void mcTestWritesItsSetupToTheController() throws Exception {
        // The -D option comes before the class name, so it sets the system property in the child
        // JVM.
        BlockingQueue<String> output = start("-Dmctest.cipUrl=cip://2:127.0.0.1/1:4", "com.ab.gti.MCTest");
        awaitLine(output, "Tag SOURCE_4_DUMMY value changed from false to true");
        awaitLine(output, "Tag CROSSTIE_1_DUMMY value changed from false to true");
    }
}
