/*
 * Declares an empty final class with no fields, methods or behaviour.
 */
package com.lorrozo.app;

public final class LorroZoApp_ComponentTreeDeps {
}
