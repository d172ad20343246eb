/*
 * Finds methods that were added, or whose bodies changed, between two Git revisions, and returns
 * them as JaCoCo diff ClassInfo records. The three public entry points differ only in how they
 * turn branches, commits or tags into revision strings. Each opens the repository, fetches through
 * GitAdapter, and then calls diff. diff walks the tree diff of Java files and reads both blob
 * versions. diffClass then parses each version with JavaParser and compares methods by signature
 * and body text.
 */
package cn.dalrolix.wings.executor.diff;

import cn.dalrolix.wings.constant.ConstantVar;

import com.github.javaparser.JavaParser;
import com.github.javaparser.ParserConfiguration;
import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.Node;
import com.github.javaparser.ast.PackageDeclaration;
import com.github.javaparser.ast.body.MethodDeclaration;
import com.github.javaparser.ast.body.TypeDeclaration;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.diff.DiffEntry;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectReader;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.treewalk.CanonicalTreeParser;
import org.jacoco.core.internal.diff.ClassInfo;
import org.jacoco.core.internal.diff.MethodInfo;

/**
 * @Description 计算两个版本之间新增或修改的方法
 */
public class CodeDiffGenerator {

    private CodeDiffGenerator() {
    }

    public static List<ClassInfo> diffBranchToBranch(String gitPath, String currentBranch, String compareBranch, String currentCommit) throws Exception {
        try (Git git = Git.open(new File(gitPath))) {
            // fetch returns the prefix that branch names live under. After a fetch from origin it
            // is refs/remotes/origin/, so dev becomes refs/remotes/origin/dev. Without origin it
            // is refs/heads/.
            String prefix = GitAdapter.fetch(git);
            // A given commit id takes the place of currentBranch on the new side. The compare side
            // is always a branch, and a blank one falls back to ConstantVar.DEFAULT_BRANCH.
            String current = StringUtils.isNotBlank(currentCommit) ? currentCommit : prefix + currentBranch;
            return diff(git, current, prefix + StringUtils.defaultIfBlank(compareBranch, ConstantVar.DEFAULT_BRANCH));
        }
    }

    public static List<ClassInfo> diffCommitToCommit(String gitPath, String branch, String currentCommit, String compareCommit) throws Exception {
        try (Git git = Git.open(new File(gitPath))) {
            // The returned prefix is not needed here because commit ids are resolved directly. The
            // fetch only makes remote commits available locally.
            GitAdapter.fetch(git);
            return diff(git, currentCommit, compareCommit);
        }
    }

    public static List<ClassInfo> diffTagToTag(String gitPath, String branch, String currentTag, String compareTag, String currentCommit) throws Exception {
        try (Git git = Git.open(new File(gitPath))) {
            GitAdapter.fetch(git);
            // Tags are addressed by their full ref name, and a given commit id again takes the
            // place of the current tag.
            String current = StringUtils.isNotBlank(currentCommit) ? currentCommit : "refs/tags/" + currentTag;
            return diff(git, current, "refs/tags/" + compareTag);
        }
    }

    /**
     * 新增或修改的 java 文件中，新增或方法体变化的方法
     */
    private static List<ClassInfo> diff(Git git, String current, String compare) throws Exception {
        Repository repository = git.getRepository();
        List<ClassInfo> classInfos = new ArrayList<>();
        try (ObjectReader reader = repository.newObjectReader(); RevWalk revWalk = new RevWalk(reader)) {
            // compare supplies the old tree and current the new one, so ADD means the file exists
            // only in current.
            List<DiffEntry> entries = git.diff()
                    .setOldTree(new CanonicalTreeParser(null, reader, revWalk.parseCommit(resolve(repository, compare)).getTree()))
                    .setNewTree(new CanonicalTreeParser(null, reader, revWalk.parseCommit(resolve(repository, current)).getTree()))
                    .call();
            for (DiffEntry entry : entries) {
                // Only ADD and MODIFY entries for .java paths are examined, and every other change
                // type is skipped.
                if (!entry.getNewPath().endsWith(".java")
                        || (entry.getChangeType() != DiffEntry.ChangeType.ADD && entry.getChangeType() != DiffEntry.ChangeType.MODIFY)) {
                    continue;
                }
                // Blob bytes are decoded as UTF-8. getBytes loads the whole file into memory.
                String newSource = new String(reader.open(entry.getNewId().toObjectId()).getBytes(), StandardCharsets.UTF_8);
                String oldSource = entry.getChangeType() == DiffEntry.ChangeType.ADD ? null
                        : new String(reader.open(entry.getOldId().toObjectId()).getBytes(), StandardCharsets.UTF_8);
                // The class name is the file name without its extension, so
                // src/main/java/a/Foo.java gives Foo. The added leading slash makes a top-level
                // Foo.java give Foo as well, not an empty string.
                String className = StringUtils.substringBeforeLast(StringUtils.substringAfterLast("/" + entry.getNewPath(), "/"), ".");
                ClassInfo classInfo = diffClass(className, newSource, oldSource);
                if (classInfo != null) {
                    classInfos.add(classInfo);
                }
            }
        }
        return classInfos;
    }

    private static ObjectId resolve(Repository repository, String revision) throws Exception {
        // The ^{commit} suffix peels annotated tags down to their commit, so tag refs, branch refs
        // and plain ids all resolve to a commit.
        ObjectId objectId = repository.resolve(revision + "^{commit}");
        if (objectId == null) {
            throw new IllegalArgumentException("版本不存在: " + revision);
        }
        return objectId;
    }

    private static ClassInfo diffClass(String className, String newSource, String oldSource) {
        CompilationUnit newUnit = parse(newSource);
        Map<String, MethodDeclaration> oldMethods = new HashMap<>();
        if (oldSource != null) {
            // Only methods declared directly in the top-level type named after the file are
            // compared. Nested types and other top-level types are not looked at.
            for (MethodDeclaration method : getMethods(parse(oldSource), className)) {
                // Methods are keyed by JavaParser's signature string, which is the name plus
                // parameter types. Overloads are therefore told apart, and a changed parameter
                // list counts as a new method.
                oldMethods.put(method.getSignature().asString(), method);
            }
        }
        List<MethodInfo> methodInfos = new ArrayList<>();
        for (MethodDeclaration method : getMethods(newUnit, className)) {
            MethodDeclaration oldMethod = oldMethods.get(method.getSignature().asString());
            // Bodies are compared as printed text with comments left out, so edits to comments or
            // formatting alone do not mark a method as changed. Methods without a body have empty
            // Optionals, which compare equal.
            if (oldMethod == null || !method.getBody().map(Node::toString).equals(oldMethod.getBody().map(Node::toString))) {
                MethodInfo methodInfo = new MethodInfo();
                methodInfo.setMethodName(method.getNameAsString());
                // Parameters are recorded as their source text joined by commas, for example "int
                // a,String b", including names and any annotations or modifiers.
                methodInfo.setParameters(method.getParameters().stream().map(Node::toString).collect(Collectors.joining(",")));
                methodInfos.add(methodInfo);
            }
        }
        // A file with no added or changed methods returns null, and the caller leaves it out of
        // the result.
        if (methodInfos.isEmpty()) {
            return null;
        }
        ClassInfo classInfo = new ClassInfo();
        // A file in the default package gets an empty package string.
        classInfo.setPackages(newUnit.getPackageDeclaration().map(PackageDeclaration::getNameAsString).orElse(""));
        classInfo.setClassName(className);
        classInfo.setMethodInfos(methodInfos);
        return classInfo;
    }

    /**
     * A new parser is built on each call, and language level 17 decides which syntax is accepted.
     * A source that yields no parse result throws IllegalStateException, which ends the whole
     * diff.
     */
    private static CompilationUnit parse(String source) {
        // 不保留注释，只比较代码
        return new JavaParser(new ParserConfiguration().setAttributeComments(false)
                .setLanguageLevel(ParserConfiguration.LanguageLevel.JAVA_17)).parse(source).getResult()
                .orElseThrow(() -> new IllegalStateException("源码解析失败"));
    }

    private static List<MethodDeclaration> getMethods(CompilationUnit unit, String className) {
        // The first top-level type whose simple name equals className is used. With no such type
        // the list is empty. In the old source that makes every method count as new, and in the
        // new source nothing is reported.
        return unit.getTypes().stream().filter(type -> type.getNameAsString().equals(className))
                .findFirst().map(TypeDeclaration::getMethods).orElse(new ArrayList<>());
    }
}
