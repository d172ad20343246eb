/*
 * Stand-in: part of a patched JaCoCo that no registry serves. Holds one changed class of a diff,
 * with only the members that wings calls.
 */
package org.jacoco.core.internal.diff;

import lombok.Data;

import java.util.ArrayList;
import java.util.List;

@Data
public class ClassInfo {

    /**
     * Dotted package, such as a.b
     */
    private String packages;

    /**
     * Simple class name, such as C
     */
    private String className;

    private List<MethodInfo> methodInfos = new ArrayList<>();
}
