/*
 * One edge of a call path; in the paths the tests check, source is the called method and target is
 * its caller.
 */
package cn.dalrolix.wings.model;

import lombok.Data;

import java.io.Serializable;

/**
 * @Description 调用关系中的一条边
 */
@Data
public class CallRelation implements Serializable {

    private static final long serialVersionUID = 1L;

    private String source;

    private String target;

    public static CallRelation getInstance() {
        return new CallRelation();
    }
}
