/*
 * Checks that the diff between two sides of the sample repository names the changed methods,
 * whether the sides are branches, commits or tags. It also checks that analysis built on a project
 * diff returns the matching URLs. methods() flattens ClassInfo lists into a map from dotted class
 * name to name(parameters) strings, so a whole result compares with one equals.
 */
package cn.dalrolix.wings.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import cn.dalrolix.wings.SampleProject;
import cn.dalrolix.wings.enums.CoverageType;
import cn.dalrolix.wings.model.MethodCallResult;
import cn.dalrolix.wings.model.MethodsCallResult;
import cn.dalrolix.wings.model.ProjectParam;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.jgit.api.Git;
import org.jacoco.core.internal.diff.ClassInfo;
import org.junit.Test;

public class CodeDiffTest {

    static ProjectParam branchDiff(Path root) {
        // Each call builds a new object, so a test can change the type or the sides of the copy it
        // gets.
        ProjectParam param = new ProjectParam();
        param.setType(CoverageType.BRANCH_DIFF.getType());
        param.setProjectRootPath(root.toString());
        param.setCurrentBranch("feature");
        param.setCompareBranch("master");
        return param;
    }

    static Map<String, List<String>> methods(List<ClassInfo> classInfos) {
        // toMap throws on two ClassInfo entries for the same class, so this also checks that each
        // class appears only once.
        return classInfos.stream().collect(Collectors.toMap(c -> c.getPackages() + "." + c.getClassName(),
                c -> c.getMethodInfos().stream().map(m -> m.getMethodName() + "(" + m.getParameters() + ")").collect(Collectors.toList())));
    }

    /**
     * feature changes the body of find(String) and adds count(), and parameters stay in source
     * form.
     */
    private static final Map<String, List<String>> CHANGED = Map.of(
            "demo.dao.UserDao", List.of("find(String id)"), "demo.service.UserServiceImpl", List.of("count()"));

    @Test
    public void codeDiffFindsTheChangedMethodsOfBranchesCommitsAndTags() throws Exception {
        Path root = SampleProject.root();
        assertEquals(CHANGED, methods(CodeDiff.codeDiff(branchDiff(root))));

        ProjectParam commits = branchDiff(root);
        commits.setType(CoverageType.COMMIT_DIFF.getType());
        try (Git git = Git.open(root.toFile())) {
            // resolve gives the commits the branch names point at, so the commit diff compares the
            // same two trees.
            commits.setCurrentCommit(git.getRepository().resolve("feature").name());
            commits.setCompareCommit(git.getRepository().resolve("master").name());
        }
        assertEquals(CHANGED, methods(CodeDiff.codeDiff(commits)));

        ProjectParam tags = branchDiff(root);
        tags.setType(CoverageType.TAG_DIFF.getType());
        tags.setCurrentTag("v2");
        tags.setCompareTag("v1");
        // v2 and v1 mark the same commits as feature and master.
        assertEquals(CHANGED, methods(CodeDiff.codeDiff(tags)));

        ProjectParam all = branchDiff(root);
        all.setType(CoverageType.ALL.getType());
        // The ALL type computes no diff and gets null, not an empty list.
        assertNull(CodeDiff.codeDiff(all));

        ProjectParam reverse = branchDiff(root);
        reverse.setCurrentBranch("master");
        reverse.setCompareBranch("feature");
        // With the sides reversed, count() does not exist on the current side and is not reported,
        // while the changed body of find still is.
        assertEquals(Map.of("demo.dao.UserDao", List.of("find(String id)")), methods(CodeDiff.codeDiff(reverse)));
    }

    @Test
    public void aCloneTakesItsBranchesFromOrigin() throws Exception {
        Path clone = Files.createTempDirectory("clone");
        // After the clone only master is a local branch, so feature has to come from the origin
        // remote.
        Git.cloneRepository().setURI(SampleProject.root().toUri().toString()).setDirectory(clone.toFile()).setBranch("master").call().close();
        assertEquals(CHANGED, methods(CodeDiff.codeDiff(branchDiff(clone))));
    }

    @Test
    public void analyzeTakesTheDiffOfAProject() throws Exception {
        List<MethodCallResult> results = CodeAnalyze.analyze(branchDiff(SampleProject.root()), null);
        // Of the changed methods, only find(String) leads to a URL.
        assertEquals(List.of("/user/get"), results.stream().map(MethodCallResult::getMappingUrl).collect(Collectors.toList()));

        List<MethodsCallResult> full = CodeAnalyze.analyze(branchDiff(SampleProject.root()), null, true);
        assertEquals("/user/get", full.get(0).getMappingUrl());
        assertEquals(1, full.size());

        // a second project whose feature branch also changes the other overload
        Path second = SampleProject.create(Files.createTempDirectory("second"));
        Path dao = second.resolve("src/demo/dao/UserDao.java");
        // Changes the body of find(String,int), which the committed feature branch must then hold
        // as well.
        Files.writeString(dao, Files.readString(dao).replace("name + \":\" + age", "name + age"));
        try (Git git = Git.open(second.toFile())) {
            // setAll stages the change, since the edited file is already tracked.
            git.commit().setAll(true).setMessage("save").setAuthor("test", "test@localhost").setCommitter("test", "test@localhost").call();
        }
        // The diffs of two projects are merged, and each URL appears only once.
        List<MethodsCallResult> both = CodeAnalyze.analyze(List.of(branchDiff(SampleProject.root()), branchDiff(second)), null, true);
        Map<String, MethodsCallResult> byUrl = both.stream().collect(Collectors.toMap(MethodsCallResult::getMappingUrl, r -> r));
        assertEquals(Set.of("/user/get", "/user/save"), byUrl.keySet());
        MethodCallResult get = byUrl.get("/user/get").getList().get(0);
        // The entry point keeps its parameters in source form.
        assertEquals("String id", get.getParameters());
        // Both projects change find(String), yet /user/get keeps a single call path, so the same
        // path from two projects is kept once.
        assertEquals(1, get.getCallRelationsList().size());
    }
}
