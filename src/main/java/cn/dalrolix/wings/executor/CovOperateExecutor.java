/*
 * Controls a JaCoCo agent running in tcpserver mode, opening a new socket for each call. reset
 * clears the agent's counters without fetching them, and dump fetches them into a local .exec file
 * without clearing. Both go through visitDump, which sends one dump command and reads the reply.
 * I/O failures are logged and returned as false.
 */
package cn.dalrolix.wings.executor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

import org.jacoco.core.data.ExecutionDataWriter;
import org.jacoco.core.runtime.RemoteControlReader;
import org.jacoco.core.runtime.RemoteControlWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @Description 通过 jacoco agent(output=tcpserver) 重置、获取覆盖率
 */
public class CovOperateExecutor {

    private static final Logger log = LoggerFactory.getLogger(CovOperateExecutor.class);

    private CovOperateExecutor() {
    }

    /**
     * 重置覆盖率，不获取数据
     */
    public static boolean reset(String ip, Integer port) {
        try (Socket socket = new Socket(ip, port)) {
            return visitDump(socket, false, true, null);
        } catch (IOException e) {
            log.error("Jacoco reset failed, {}:{}, {}", ip, port, e.getMessage());
            return false;
        }
    }

    /**
     * 获取覆盖率写入 execFilePath，不重置
     */
    public static boolean dump(String ip, Integer port, String execFilePath) {
        try (Socket socket = new Socket(ip, port)) {
            File execFile = new File(execFilePath);
            // Missing parent directories are created so that a nested execFilePath works. The
            // stream opened next truncates any existing file.
            execFile.getAbsoluteFile().getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(execFile)) {
                return visitDump(socket, true, false, new ExecutionDataWriter(out));
            }
        } catch (IOException e) {
            log.error("Jacoco dump failed, {}:{}, {}", ip, port, e.getMessage());
            return false;
        }
    }

    private static boolean visitDump(Socket socket, boolean dump, boolean reset, ExecutionDataWriter writer) throws IOException {
        RemoteControlWriter remoteWriter = new RemoteControlWriter(socket.getOutputStream());
        RemoteControlReader remoteReader = new RemoteControlReader(socket.getInputStream());
        // Visitors are attached only when there is a writer for the data. reset passes dump as
        // false, so it asks for no execution data.
        if (writer != null) {
            remoteReader.setSessionInfoVisitor(writer);
            remoteReader.setExecutionDataVisitor(writer);
        }
        remoteWriter.visitDumpCommand(dump, reset);
        // read() returns true once the agent confirms the command and false if the stream ends
        // first. That case becomes an IOException, so the public callers log it and return false.
        if (!remoteReader.read()) {
            throw new IOException("Socket closed unexpectedly.");
        }
        return true;
    }
}
