package cn.dalrolix.wings.model;

import com.google.common.collect.Lists;
import lombok.Data;

import java.util.List;

/**
 * 项目参数
 **/
@Data
public class ProjectParam {
    /**
     * 项目类型
     */
    private Integer type;

    /**
     * 项目根目录
     */
    private String projectRootPath;


    /**
     * 当前分支名称
     */
    private String currentBranch;

    /**
     * 比较分支名称
     */
    private String compareBranch;

    /**
     * 当前版本号,commit hash
     */
    private String currentCommit;

    /**
     * 比较版本号,commit hash
     */
    private String compareCommit;

    /**
     * 当前tag
     */
    private String currentTag;

    /**
     * 比较tag
     */
    private String compareTag;

    /**
     * git用户名
     */
    private String gitUser;

    /**
     * git密码
     */
    private String gitPassword;
    /**
     * git ssh私钥地址
     */
    private String sshPrivateKeyPath;
    /**
     * ssh rsa hosts
     */
    private String sshKnownHosts;

    /**
     * 排除项，包名或者类名
     */
    private List<String> excludes = Lists.newArrayList();
}
