/*
 * Declares an empty final class with no members and no behaviour.
 */
package com.garsanex.android.xgen;

public final class EmptyMarker {
}
