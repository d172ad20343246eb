/*
 * Holds Git authentication for fetches in static fields shared by the whole JVM. It also builds
 * the SSH and transport pieces that JGitExecutor and CodeDiffGenerator pass to JGit. The setters
 * must run before fetch for their credentials to apply. fetch pulls from origin, including tags,
 * when that remote exists, and tells the caller which ref prefix branch names live under.
 */
package cn.dalrolix.wings.executor.diff;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;

import java.io.InputStream;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.TransportConfigCallback;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.transport.CredentialsProvider;
import org.eclipse.jgit.transport.JschConfigSessionFactory;
import org.eclipse.jgit.transport.SshSessionFactory;
import org.eclipse.jgit.transport.SshTransport;
import org.eclipse.jgit.transport.TagOpt;
import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider;
import org.eclipse.jgit.util.FS;

/**
 * @Description git仓库操作，保存拉取代码时使用的认证信息
 */
public class GitAdapter {

    private static final String REMOTE = "origin";

    /**
     * Set once and read by every later fetch. Calling the setter again replaces the credentials
     * for all callers.
     */
    private static CredentialsProvider credentialsProvider;

    private static SshSessionFactory sshSessionFactory;

    private GitAdapter() {
    }

    public static void setCredentialsProvider(String user, String password) {
        credentialsProvider = new UsernamePasswordCredentialsProvider(user, password);
    }

    public static void setSshSessionFactory(String privateKeyPath, InputStream knownHosts) {
        sshSessionFactory = buildSshSessionFactory(privateKeyPath, knownHosts);
    }

    /**
     * SSH认证：私钥文件作为身份，known hosts 从流中读取
     */
    public static SshSessionFactory buildSshSessionFactory(String privateKeyPath, InputStream knownHosts) {
        return new JschConfigSessionFactory() {
            @Override
            protected JSch createDefaultJSch(FS fs) throws JSchException {
                JSch jsch = super.createDefaultJSch(fs);
                // The key file is loaded when JSch is created, which happens when the first SSH
                // session opens, not when the factory is built.
                jsch.addIdentity(privateKeyPath);
                jsch.setKnownHosts(knownHosts);
                return jsch;
            }
        };
    }

    /**
     * SSH传输时使用给定的 SshSessionFactory
     */
    public static TransportConfigCallback transportConfig(SshSessionFactory factory) {
        return transport -> {
            // Non-SSH transports are left untouched, and a null factory leaves SSH on JGit's
            // default session factory.
            if (factory != null && transport instanceof SshTransport) {
                ((SshTransport) transport).setSshSessionFactory(factory);
            }
        };
    }

    /**
     * 仓库有远端 origin 时先拉取
     * @return 分支所在的引用前缀
     */
    static String fetch(Git git) throws GitAPIException {
        // Without an origin remote nothing is fetched, and branches are looked up as local heads.
        if (!git.getRepository().getRemoteNames().contains(REMOTE)) {
            return "refs/heads/";
        }
        git.fetch().setRemote(REMOTE).setTagOpt(TagOpt.FETCH_TAGS)
                .setCredentialsProvider(credentialsProvider)
                .setTransportConfigCallback(transportConfig(sshSessionFactory)).call();
        return "refs/remotes/" + REMOTE + "/";
    }
}
