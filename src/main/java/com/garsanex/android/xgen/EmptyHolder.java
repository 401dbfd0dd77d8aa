/*
 * Declares a final class with no fields and no methods.
 */
package com.garsanex.android.xgen;

public final class EmptyHolder {
}
