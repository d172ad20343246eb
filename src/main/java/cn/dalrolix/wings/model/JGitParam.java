/*
 * Lombok-generated accessors carry a project base path with a username/password credentials
 * provider and an SSH session factory for JGit operations.
 */
package cn.dalrolix.wings.model;

import lombok.Data;
import org.eclipse.jgit.transport.SshSessionFactory;
import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider;

/**
 * @Description JGit参数
 */
@Data
public class JGitParam {

    private UsernamePasswordCredentialsProvider usernamePasswordCredentialsProvider;

    private String projectBasePath;

    private SshSessionFactory sshSessionFactory;
}
