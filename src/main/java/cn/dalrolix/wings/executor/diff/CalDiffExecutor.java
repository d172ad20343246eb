/*
 * Chooses the changed classes a coverage run should cover. cal first registers any Git password or
 * SSH credentials with GitAdapter. It then picks a CodeDiffGenerator comparison of branches,
 * commits or tags in the project root, based on the coverage type, and returns that ClassInfo
 * list.
 */
package cn.dalrolix.wings.executor.diff;

import cn.dalrolix.wings.enums.CoverageType;
import cn.dalrolix.wings.model.ProjectParam;

import java.io.FileInputStream;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.jacoco.core.internal.diff.ClassInfo;

/**
 * @Description 差异执行器
 */
public class CalDiffExecutor {

    /**
     * 差异执行入口
     *
     * @param param 执行参数
     * @return 执行结果
     * @throws Exception 异常信息
     */
    public static List<ClassInfo> cal(ProjectParam param) throws Exception {
        if (StringUtils.isNotBlank(param.getGitUser()) && StringUtils.isNotBlank(param.getGitPassword())) {
            GitAdapter.setCredentialsProvider(param.getGitUser(), param.getGitPassword());
        }
        //SSH验证
        if (StringUtils.isNotBlank(param.getSshKnownHosts()) && StringUtils.isNotBlank(param.getSshPrivateKeyPath())) {
            GitAdapter.setSshSessionFactory(param.getSshPrivateKeyPath(), new FileInputStream(param.getSshKnownHosts()));
        }
        List<ClassInfo> classInfos;
        // ALL, and any type that matches none of the constants, yield null instead of a diff list.
        if (CoverageType.ALL.getType().equals(param.getType())) {
            classInfos = null;
        } else if (CoverageType.BRANCH_DIFF.getType().equals(param.getType())) {
            // Branch comparison also takes the current commit, as the tag comparison below does;
            // the commit comparison uses the current and compare commits.
            classInfos = CodeDiffGenerator.diffBranchToBranch(param.getProjectRootPath(), param.getCurrentBranch(), param.getCompareBranch(), param.getCurrentCommit());
        } else if (CoverageType.COMMIT_DIFF.getType().equals(param.getType())) {
            classInfos = CodeDiffGenerator.diffCommitToCommit(param.getProjectRootPath(), param.getCurrentBranch(), param.getCurrentCommit(), param.getCompareCommit());
        } else if (CoverageType.TAG_DIFF.getType().equals(param.getType())) {
            classInfos = CodeDiffGenerator.diffTagToTag(param.getProjectRootPath(), param.getCurrentBranch(), param.getCurrentTag(), param.getCompareTag(), param.getCurrentCommit());
        } else {
            classInfos = null;
        }
        return classInfos;
    }
}
