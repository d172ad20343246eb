/*
 * Starts the sample app once for all tests and waits for it to print ready. The tests then dump,
 * reset and merge execution data over the agent's TCP port, and build full and diff-only reports
 * from a dump. probes() reads the probe array of one class from an exec file. methodLines() maps
 * each class to the line counters of its methods, keyed by name and descriptor, so reports are
 * compared by content.
 */
package cn.dalrolix.wings.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.dalrolix.wings.SampleProject;
import cn.dalrolix.wings.enums.CoverageType;
import cn.dalrolix.wings.model.JacocoFile;
import cn.dalrolix.wings.model.ProjectParam;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.jacoco.core.analysis.IBundleCoverage;
import org.jacoco.core.analysis.ICounter;
import org.jacoco.core.data.ExecutionData;
import org.jacoco.core.tools.ExecFileLoader;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs demo.App of the sample project under a JaCoCo agent with output=tcpserver on this machine.
 */
public class CoverageTest {

    /**
     * Internal class name, the form that execution data stores.
     */
    private static final String CONTROLLER = "demo/web/UserController";

    private static Process app;

    private static int port;

    @BeforeClass
    public static void startApp() throws Exception {
        // Port 0 makes the OS choose a free port, which is closed again so the agent can bind it.
        port = freePort();
        // Takes the agent jar from the test classpath entry that contains org.jacoco.agent;
        // orElseThrow stops setup if there is none.
        String agent = Arrays.stream(System.getProperty("java.class.path").split(File.pathSeparator))
                .filter(path -> path.contains("org.jacoco.agent")).findFirst().orElseThrow();
        // includes=demo.* limits instrumentation to the sample classes, and stderr is merged so
        // one reader sees all output.
        app = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-javaagent:" + agent + "=output=tcpserver,address=127.0.0.1,port=" + port + ",includes=demo.*",
                "-cp", SampleProject.root().resolve("classes").toString(), "demo.App").redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(app.getInputStream()));
        String line;
        // Blocks until the app prints ready; if the app exits first, readLine returns null and
        // setup goes on.
        while ((line = out.readLine()) != null && !line.equals("ready")) {
        }
    }

    @AfterClass
    public static void stopApp() {
        // Ending the app also ends the agent's server.
        app.destroy();
    }

    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private static boolean[] probes(File execFile, String className) throws Exception {
        ExecFileLoader loader = new ExecFileLoader();
        loader.load(execFile);
        // Execution data is matched by internal class name.
        ExecutionData data = loader.getExecutionDataStore().getContents().stream()
                .filter(d -> d.getName().equals(className)).findFirst().orElse(null);
        // a dump leaves out the classes with no probe hit
        return data == null ? new boolean[0] : data.getProbes();
    }

    private static boolean anyHit(boolean[] probes) {
        // Returns at the first hit probe, so an empty array gives false.
        for (boolean probe : probes) {
            if (probe) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void dumpResetAndMerge() throws Exception {
        Path dir = Files.createTempDirectory("exec");
        File a = dir.resolve("127.0.0.1-a.exec").toFile();
        // The first dump holds the hits made while the app was starting.
        assertTrue(CoverageOperate.dump("127.0.0.1", port, a.getPath()));
        assertTrue(anyHit(probes(a, CONTROLLER)));

        // reset clears the probes in the running app, so the next dump shows no hit in the
        // controller.
        assertTrue(CoverageOperate.reset("127.0.0.1", port));
        // The nested path requires dump to create missing parent directories.
        File b = dir.resolve("sub/127.0.0.1-b.exec").toFile();
        assertTrue(CoverageOperate.dump("127.0.0.1", port, b.getPath()));
        assertFalse(anyHit(probes(b, CONTROLLER)));
        Files.move(b.toPath(), dir.resolve(b.getName()));
        // Holds invalid content under another host prefix, so merge succeeds only if it does not
        // read files of other hosts.
        Files.writeString(dir.resolve("127.0.0.2-c.exec"), "not an exec file");

        // Nothing listens on a fresh free port, so dump and reset return false instead of
        // throwing.
        assertFalse(CoverageOperate.dump("127.0.0.1", freePort(), dir.resolve("none.exec").toString()));
        assertFalse(CoverageOperate.reset("127.0.0.1", freePort()));

        File merged = dir.resolve("merged/all.exec").toFile();
        assertTrue(CoverageOperate.merge(dir.toString(), merged.getPath(), "127.0.0.1"));
        // Merging a with the empty b leaves a's probes, since merged probes are the OR of both
        // files.
        assertTrue(Arrays.equals(probes(a, CONTROLLER), probes(merged, CONTROLLER)));
        // An empty host and a directory with no exec files both give false.
        assertFalse(CoverageOperate.merge(dir.toString(), merged.getPath(), ""));
        assertFalse(CoverageOperate.merge(Files.createTempDirectory("empty").toString(), merged.getPath(), "127.0.0.1"));
    }

    private static Map<String, Map<String, ICounter>> methodLines(IBundleCoverage bundle) {
        // toMap throws on a duplicate key; name plus descriptor keeps overloads such as the two
        // find methods apart.
        return bundle.getPackages().stream().flatMap(p -> p.getClasses().stream()).collect(Collectors.toMap(c -> c.getName(),
                c -> c.getMethods().stream().collect(Collectors.toMap(m -> m.getName() + m.getDesc(), m -> m.getLineCounter()))));
    }

    @Test
    public void reportsCoverOnlyWhatTheDiffChanged() throws Exception {
        Path root = SampleProject.root();
        // The dump is written into the project root, where the JacocoFile below finds it by name.
        assertTrue(CoverageOperate.dump("127.0.0.1", port, root.resolve("report.exec").toString()));
        ProjectParam param = CodeDiffTest.branchDiff(root);
        param.setType(CoverageType.ALL.getType());
        JacocoFile jacocoFile = new JacocoFile(root.toString(), "report.exec", "classes", "src", "report-all");
        jacocoFile.setTitle("sample");
        // Under ALL, the report covers every compiled class.
        Map<String, Map<String, ICounter>> all = methodLines(CoverageReport.genWithSingle(jacocoFile, param));
        assertTrue(new File(jacocoFile.getReportDirectory(), "index.html").isFile());
        assertEquals(12, all.size());
        // The app runs find(String), so its line counter shows exactly one covered line, and the
        // other overload shows none.
        assertEquals(1, all.get("demo/dao/UserDao").get("find(Ljava/lang/String;)Ljava/lang/String;").getCoveredCount());
        assertEquals(0, all.get("demo/dao/UserDao").get("find(Ljava/lang/String;I)Ljava/lang/String;").getCoveredCount());

        param.setType(CoverageType.BRANCH_DIFF.getType());
        jacocoFile.setReportDirectory(root.resolve("report-diff").toFile());
        Map<String, Map<String, ICounter>> diff = methodLines(CoverageReport.genWithSingle(jacocoFile, param));
        // Under BRANCH_DIFF only the changed methods remain: find(String) and the added count(),
        // each class holding just those.
        assertEquals(Map.of("demo/dao/UserDao", List.of("find(Ljava/lang/String;)Ljava/lang/String;"), "demo/service/UserServiceImpl", List.of("count()I")),
                diff.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, e -> List.copyOf(e.getValue().keySet()))));
        assertEquals(1, diff.get("demo/dao/UserDao").get("find(Ljava/lang/String;)Ljava/lang/String;").getCoveredCount());

        param.setType(CoverageType.ALL.getType());
        param.setExcludes(List.of("demo.dao.UserDao", "demo.annotation.*"));
        // Excluding UserDao and the annotation package drops five of the twelve classes, leaving
        // seven.
        assertEquals(7, methodLines(CoverageReport.genWithSingle(jacocoFile, param)).size());

        param.setExcludes(List.of());
        // Two class folders share one exec file and one report directory.
        JacocoFile web = new JacocoFile(root.toString(), "report.exec", "classes/demo/web", "src", "report-multiple");
        JacocoFile dao = new JacocoFile(root.toString(), "report.exec", "classes/demo/dao", "src", "report-multiple");
        web.setTitle("sample");
        // Only the web and dao classes appear; the names are sorted because the bundle order is
        // not asserted.
        assertEquals(List.of("demo/dao/BaseDao", "demo/dao/OrderDao", "demo/dao/UserDao", "demo/web/AdminController", "demo/web/UserController"),
                methodLines(CoverageReport.genWithMultiple(List.of(web, dao), param)).keySet().stream().sorted().collect(Collectors.toList()));
        // Source pages are written per package, so this page shows that the sources under src were
        // found.
        assertTrue(Files.isRegularFile(root.resolve("report-multiple/demo.web/UserController.java.html")));
    }
}
