package com.selranex.socketjw;

/**
 * A class of this jar, whose class loader finds the jar's resources.
 */
public final class ResourceLocator {
}
