/*
 * Runs GenericJMXLogJSON.main against an in-process JMX connector server behind an RMI registry on
 * a free local port, captures standard output, and checks which beans and attributes appear as
 * JSON lines keyed by their "name" field. A second test runs the program in a child JVM against a
 * port with no listener and checks its exit status and both output streams. Both tests choose the
 * port the same way, by briefly binding port 0. The first restores System.out and tears down the
 * server and registry in a finally block so later tests are not affected.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.HashMap;
import java.util.Map;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;
import javax.management.StandardMBean;
import javax.management.openmbean.CompositeData;
import javax.management.openmbean.TabularData;
import javax.management.openmbean.TabularDataSupport;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;

import net.sf.json.JSONObject;
import org.junit.jupiter.api.Test;

public class GenericJMXLogJSONTest {

    /**
     * Each getter covers one case the dump must handle: a composite, a null composite, an empty
     * table, a null table, NaN double and float, an int array, a getter that throws, and a plain
     * string.
     */
    public interface SampleMBean {
        CompositeData getUsage();
        CompositeData getNoUsage();
        TabularData getTable();
        TabularData getNoTable();
        double getRatio();
        float getLoad();
        int[] getValues();
        String getBroken();
        String getLabel();
    }

    public static class Sample implements SampleMBean {
        public CompositeData getUsage() { return MotiUtilsTest.point(4, 5); }
        public CompositeData getNoUsage() { return null; }
        public TabularData getTable() { return new TabularDataSupport(MotiUtilsTest.tableType()); }
        public TabularData getNoTable() { return null; }
        /**
         * The test expects NaN values, this one and the float below, to come out as 0.
         */
        public double getRatio() { return Double.NaN; }
        public float getLoad() { return Float.NaN; }
        public int[] getValues() { return new int[] {1}; }
        /**
         * The test expects only this key to be missing from the Sample line, so one failing
         * attribute read must not drop the rest of the bean.
         */
        public String getBroken() { throw new UnsupportedOperationException("broken"); }
        public String getLabel() { return "sample"; }
    }

    /**
     * Registered through a lambda whose only attribute is null; the test expects no line at all
     * for that bean.
     */
    public interface EmptyMBean {
        String getNothing();
    }

    @Test
    void dumpsMatchingBeansAsJsonLines() throws Exception {
        // Makes the exported RMI objects advertise the loopback address, so the client connects
        // over 127.0.0.1.
        System.setProperty("java.rmi.server.hostname", "127.0.0.1");
        int port;
        // Binding port 0 lets the OS choose a free port; the socket is closed so the registry can
        // bind it next.
        try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
        // The registry must be listening on this port before server.start(), which binds the
        // connector at the /jmxrmi name in the URL below.
        Registry registry = LocateRegistry.createRegistry(port);
        MBeanServer mbs = MBeanServerFactory.newMBeanServer();
        mbs.registerMBean(new StandardMBean(new Sample(), SampleMBean.class), new ObjectName("test:type=Sample"));
        // The same bean is registered under a java.lang name; the test expects it absent even
        // though "*:*" matches every name.
        mbs.registerMBean(new StandardMBean(new Sample(), SampleMBean.class), new ObjectName("java.lang:type=Runtime"));
        mbs.registerMBean(new StandardMBean((EmptyMBean) () -> null, EmptyMBean.class), new ObjectName("test:type=Empty"));
        JMXConnectorServer server = JMXConnectorServerFactory.newJMXConnectorServer(
            new JMXServiceURL("service:jmx:rmi:///jndi/rmi://localhost:" + port + "/jmxrmi"), null, mbs);
        server.start();
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try {
            // Autoflush is on so every line written by main is in buf when it is read after the
            // call.
            System.setOut(new PrintStream(buf, true, StandardCharsets.UTF_8));
            GenericJMXLogJSON.main(new String[] {"localhost", String.valueOf(port), "*:*"});
        } finally {
            System.setOut(out);
            server.stop();
            UnicastRemoteObject.unexportObject(registry, true);
        }

        Map<String, JSONObject> byName = new HashMap<>();
        // Every line must parse as one JSON object with a "name"; a repeated name would overwrite
        // the earlier entry in the map.
        for (String line : buf.toString(StandardCharsets.UTF_8).split("\n")) {
            JSONObject json = JSONObject.fromObject(line);
            byName.put(json.getString("name"), json);
        }
        assertFalse(byName.containsKey("java.lang:type=Runtime"));
        assertFalse(byName.containsKey("test:type=Empty"));
        JSONObject sample = byName.get("test:type=Sample");
        assertEquals("sample", sample.getString("Label"));
        assertEquals(JSONObject.fromObject("{\"x\":4,\"y\":5}"), sample.getJSONObject("Usage"));
        // Both an empty table and a null table are expected as an empty object, whereas a null
        // composite is expected to be left out.
        assertEquals(new JSONObject(), sample.getJSONObject("Table"));
        assertEquals(new JSONObject(), sample.getJSONObject("NoTable"));
        assertEquals(0, sample.getInt("Ratio"));
        assertEquals(0, sample.getInt("Load"));
        for (String absent : new String[] {"NoUsage", "Values", "Broken"})
            assertFalse(sample.containsKey(absent), absent);
    }

    @Test
    void connectionFailurePrintsRootCauseAndExitsWithOne() throws Exception {
        int port;
        try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
        // The program runs in its own JVM so its exit status can be read from waitFor without
        // ending the test JVM.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
            "-cp", System.getProperty("java.class.path"), "GenericJMXLogJSON", "localhost", String.valueOf(port), "*:*").start();
        String stdout = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        String stderr = new String(p.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(1, p.waitFor());
        assertEquals("", stdout);
        // Only the root cause's message is expected on stderr, with nothing on stdout.
        assertEquals("Connection refused", stderr.trim());
    }
}
