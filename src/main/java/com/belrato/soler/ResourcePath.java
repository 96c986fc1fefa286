/*
 * Splits a "/"-separated path into a type (segment 3) and an id (segment 4); for example
 * "a/b/c/items/42" gives items and 42.
 */
package com.belrato.soler;

public class ResourcePath {
    public final String resourceId;
    public final String resourceType;

    ResourcePath(String firebaseReferencePath) {
        if (firebaseReferencePath == null || firebaseReferencePath.isEmpty()) {
            resourceId = null;
            resourceType = null;
        } else {
            String[] pathSegments = firebaseReferencePath.split("/");
            if (pathSegments.length > 4) {
                resourceType = pathSegments[3];
                resourceId = pathSegments[4];
            } else if (pathSegments.length > 3 && pathSegments[3].length() == 36) {
                resourceType = null;
                resourceId = pathSegments[3];
            } else {
                resourceType = null;
                resourceId = null;
            }
        }
    }
}
