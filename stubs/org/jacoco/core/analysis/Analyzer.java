/*
 * Stand-in: the Analyzer of a patched JaCoCo that no registry serves, with the members that wings
 * calls. It comes before org.jacoco.core's own Analyzer on the classpath and hands the analysis of
 * each class file on to org.jacoco.core's internal analysis classes.
 */
package org.jacoco.core.analysis;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import org.jacoco.core.data.ExecutionData;
import org.jacoco.core.data.ExecutionDataStore;
import org.jacoco.core.internal.analysis.ClassAnalyzer;
import org.jacoco.core.internal.analysis.ClassCoverageImpl;
import org.jacoco.core.internal.analysis.StringPool;
import org.jacoco.core.internal.data.CRC64;
import org.jacoco.core.internal.flow.ClassProbesAdapter;
import org.jacoco.core.internal.instr.InstrSupport;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Opcodes;

public class Analyzer {

    private final ExecutionDataStore executionData;

    private final ICoverageVisitor coverageVisitor;

    private final StringPool stringPool = new StringPool();

    public Analyzer(ExecutionDataStore executionData, ICoverageVisitor coverageVisitor) {
        this.executionData = executionData;
        this.coverageVisitor = coverageVisitor;
    }

    /**
     * Analyzes every class file below file, except those whose file name is in excludeClassFiles.
     *
     * @return the number of class files analyzed
     */
    public int analyzeAll(File file, List<String> excludeClassFiles) throws IOException {
        int count = 0;
        // In this stub a file is analyzed only if its name ends in .class, unlike JaCoCo's
        // analyzeAll(File), which tells class files by their content and also opens jar, zip and
        // gzip files.
        if (file.isDirectory()) {
            for (File child : file.listFiles()) {
                count += analyzeAll(child, excludeClassFiles);
            }
        } else if (file.getName().endsWith(".class") && !excludeClassFiles.contains(file.getName())) {
            analyzeClass(Files.readAllBytes(file.toPath()));
            count++;
        }
        return count;
    }

    private void analyzeClass(byte[] source) {
        long classId = CRC64.classId(source);
        ClassReader reader = InstrSupport.classReaderFor(source);
        if ((reader.getAccess() & (Opcodes.ACC_MODULE | Opcodes.ACC_SYNTHETIC)) != 0) {
            return;
        }
        ExecutionData data = executionData.get(classId);
        ClassCoverageImpl coverage = new ClassCoverageImpl(reader.getClassName(), classId,
                data == null && executionData.contains(reader.getClassName()));
        ClassAnalyzer analyzer = new ClassAnalyzer(coverage, data == null ? null : data.getProbes(), stringPool) {
            @Override
            public void visitEnd() {
                super.visitEnd();
                coverageVisitor.visitCoverage(coverage);
            }
        };
        reader.accept(new ClassProbesAdapter(analyzer, false), 0);
    }
}
