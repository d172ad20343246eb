/*
 * Clones a remote repository into a fixed local directory. The target path and optional
 * authentication are held in one JGitParam that the constructors fill. The username/password
 * constructor and the SSH key constructor both delegate to the path-only constructor, and
 * cloneRepository then applies whichever authentication was set.
 */
package cn.dalrolix.wings.executor;

import cn.dalrolix.wings.constant.ConstantVar;
import cn.dalrolix.wings.executor.diff.GitAdapter;
import cn.dalrolix.wings.model.JGitParam;

import java.io.File;
import java.io.FileInputStream;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.api.errors.JGitInternalException;
import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @Description 代码操作入口
 */
public class JGitExecutor {

    private static final Logger log = LoggerFactory.getLogger(JGitExecutor.class);

    /**
     * Per-instance settings. Each constructor fills only the part it needs, and the other
     * authentication field stays unset.
     */
    private final JGitParam jGitParam = new JGitParam();

    public JGitExecutor(String projectBasePath) {
        jGitParam.setProjectBasePath(projectBasePath);
    }

    public JGitExecutor(String projectBasePath, String username, String password) {
        this(projectBasePath);
        jGitParam.setUsernamePasswordCredentialsProvider(new UsernamePasswordCredentialsProvider(username, password));
    }

    public JGitExecutor(String projectBasePath, String privateKeyPath, FileInputStream knownHosts) {
        this(projectBasePath);
        // The factory reads the private key and the knownHosts stream when the first SSH session
        // is created, not here, so the stream must still be open when cloning starts.
        jGitParam.setSshSessionFactory(GitAdapter.buildSshSessionFactory(privateKeyPath, knownHosts));
    }

    /**
     * 克隆代码到 projectBasePath
     * @param gitUrl 仓库地址
     * @param branch 分支，为空时为默认分支
     * @return 克隆结果
     */
    public boolean cloneRepository(String gitUrl, String branch) {
        // A blank branch is replaced by ConstantVar.DEFAULT_BRANCH. The transport callback changes
        // only SSH transports, and only when a session factory was set.
        try (Git git = Git.cloneRepository()
                .setURI(gitUrl)
                .setDirectory(new File(jGitParam.getProjectBasePath()))
                .setBranch(StringUtils.defaultIfBlank(branch, ConstantVar.DEFAULT_BRANCH))
                .setCredentialsProvider(jGitParam.getUsernamePasswordCredentialsProvider())
                .setTransportConfigCallback(GitAdapter.transportConfig(jGitParam.getSshSessionFactory()))
                .call()) {
            // The Git handle is closed right away by try-with-resources. The clone itself stays on
            // disk.
            return true;
        } catch (GitAPIException | JGitInternalException e) {
            // JGitInternalException is unchecked and is caught alongside the API errors, so
            // internal JGit failures also return false instead of propagating.
            log.error("Clone failed: {}, {}", gitUrl, e.getMessage());
            return false;
        }
    }
}
