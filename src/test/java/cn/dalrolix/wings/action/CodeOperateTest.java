/*
 * Checks that the JGit executor clones a repository at a given branch and returns false when a
 * clone fails. It also checks that the executor can be built with a username and password, or with
 * a key name and a known-hosts stream.
 */
package cn.dalrolix.wings.action;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import cn.dalrolix.wings.SampleProject;

import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.jgit.api.Git;
import org.junit.Test;

public class CodeOperateTest {

    @Test
    public void cloneRepositoryChecksOutTheBranch() throws Exception {
        Path bare = Files.createTempDirectory("bare");
        // A bare clone of the sample serves as the remote.
        Git.cloneRepository().setBare(true).setURI(SampleProject.root().toUri().toString()).setDirectory(bare.toFile()).call().close();
        Path path = Files.createTempDirectory("code").resolve("sample");
        // feature is checked out, which is the only branch that holds count().
        assertTrue(CodeOperate.initJGitExecutor(path.toString()).cloneRepository(bare.toUri().toString(), "feature"));
        assertTrue(Files.readString(path.resolve("src/demo/service/UserServiceImpl.java")).contains("count()"));

        Path nothing = Files.createTempDirectory("nothing");
        // An empty directory is not a repository, so the clone returns false rather than throwing.
        assertFalse(CodeOperate.initJGitExecutor(path.resolve("other").toString()).cloneRepository(nothing.toUri().toString(), ""));

        assertNotNull(CodeOperate.initJGitExecutor(path.toString(), "user", "password"));
        Path knownHosts = Files.createTempFile("known_hosts", "");
        // Only construction is checked here.
        assertNotNull(CodeOperate.initJGitExecutor(path.toString(), "id_rsa", new FileInputStream(knownHosts.toFile())));
    }
}
