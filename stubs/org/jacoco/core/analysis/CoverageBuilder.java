/*
 * Stand-in: the diff-aware CoverageBuilder of a patched JaCoCo that no registry serves, with the
 * members that wings and JaCoCo's report call. It comes before org.jacoco.core's own CoverageBuilder
 * on the classpath; the bundle is built by org.jacoco.core's internal analysis classes.
 */
package org.jacoco.core.analysis;

import cn.dalrolix.wings.utils.ParseUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jacoco.core.internal.analysis.BundleCoverageImpl;
import org.jacoco.core.internal.analysis.ClassCoverageImpl;
import org.jacoco.core.internal.analysis.SourceFileCoverageImpl;
import org.jacoco.core.internal.diff.ClassInfo;
import org.jacoco.core.internal.diff.MethodInfo;

public class CoverageBuilder implements ICoverageVisitor {

    private final List<ClassInfo> classInfos;

    private final List<String> excludes;

    private final Map<String, IClassCoverage> classes = new HashMap<>();

    private final Map<String, SourceFileCoverageImpl> sourceFiles = new HashMap<>();

    /**
     * @param classInfos the changed classes and methods that count; null: every class counts
     * @param excludes classes (a.b.C) or packages (a.b.*) left out
     */
    public CoverageBuilder(List<ClassInfo> classInfos, List<String> excludes) {
        this.classInfos = classInfos;
        this.excludes = excludes;
    }

    public List<ClassInfo> getClassInfos() {
        return classInfos;
    }

    public IBundleCoverage getBundle(String name) {
        return new BundleCoverageImpl(name, classes.values(), new ArrayList<ISourceFileCoverage>(sourceFiles.values()));
    }

    @Override
    public void visitCoverage(IClassCoverage coverage) {
        if (isExcluded(coverage.getName().replace('/', '.'))) {
            return;
        }
        IClassCoverage classCoverage = classInfos == null ? coverage : diffCoverage(coverage);
        // A second class under a name already held is dropped silently here, while JaCoCo's own
        // CoverageBuilder throws IllegalStateException when the two have different ids.
        if (classCoverage == null || classes.putIfAbsent(coverage.getName(), classCoverage) != null) {
            return;
        }
        String sourceFileName = classCoverage.getSourceFileName();
        if (sourceFileName != null) {
            String packageName = classCoverage.getPackageName();
            sourceFiles.computeIfAbsent(packageName + "/" + sourceFileName, k -> new SourceFileCoverageImpl(sourceFileName, packageName))
                    .increment(classCoverage);
        }
    }

    private boolean isExcluded(String className) {
        if (excludes == null) {
            return false;
        }
        for (String exclude : excludes) {
            if (exclude.equals(className) || (exclude.endsWith(".*")
                    && className.startsWith(exclude.substring(0, exclude.length() - 1)))) {
                return true;
            }
        }
        return false;
    }

    /**
     * The class with only the methods that its ClassInfo names with the same parameter types, or
     * null when the diff does not name the class.
     */
    private IClassCoverage diffCoverage(IClassCoverage coverage) {
        for (ClassInfo classInfo : classInfos) {
            if (!(classInfo.getPackages().replace(".", "/") + "/" + classInfo.getClassName()).equals(coverage.getName())) {
                continue;
            }
            ClassCoverageImpl diff = new ClassCoverageImpl(coverage.getName(), coverage.getId(), coverage.isNoMatch());
            diff.setSignature(coverage.getSignature());
            diff.setSuperName(coverage.getSuperName());
            diff.setInterfaces(coverage.getInterfaceNames());
            diff.setSourceFileName(coverage.getSourceFileName());
            for (IMethodCoverage method : coverage.getMethods()) {
                for (MethodInfo methodInfo : classInfo.getMethodInfos()) {
                    if (methodInfo.getMethodName().equals(method.getName())
                            && ParseUtils.parseParamTypesFromMethodInfo(methodInfo.getParameters()).equals(ParseUtils.getParamTypes(method.getDesc()))) {
                        diff.addMethod(method);
                    }
                }
            }
            return diff;
        }
        return null;
    }
}
