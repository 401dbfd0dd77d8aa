/*
 * Static helpers that log under the XGEN tag, prefixing each message with a class name.
 */
package com.garsanex.android.xgen;

import android.util.Log;

public final class XGenLog
{
    public static void d(String className, String fmt, Object... args)
    {
        // With no args the message part is empty and fmt is not logged at all.
        Log.d("XGEN", String.format("%s: %s", className, args != null && args.length > 0 ? String.format(fmt, args) : ""));
    }

    public static void d(String className, String message)
    {
        Log.d("XGEN", String.format("%s: %s", className, message));
    }

    private XGenLog()
    {
        throw new AssertionError();
    }
}
