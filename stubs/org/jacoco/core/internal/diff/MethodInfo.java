/*
 * Stand-in: part of a patched JaCoCo that no registry serves. Holds one changed method of a diff,
 * with only the members that wings calls.
 */
package org.jacoco.core.internal.diff;

import lombok.Data;

@Data
public class MethodInfo {

    private String methodName;

    /**
     * The parameter declarations as written in the source, joined by ",".
     */
    private String parameters;
}
