/*
 * Runs small encoded programs that decrypt a value, verify a value, or compute a signature over a
 * list. Each public method loads its inputs into the static VmState registers, runs its own
 * program through runOperations, and then either reads register 0 or only checks that no exception
 * escaped. The registers are static and shared by all three methods, so each call overwrites what
 * the previous call left there.
 */
package com.elravo.fzmobile.fzsecurity;

import android.content.Context;
import android.util.Base64;

import com.elravo.ic.sec.VmState;
import com.elravo.ic.sec.VmOperation;
import com.elravo.ic.sec.OpcodeConverter;
import com.elravo.ic.sec.OpcodeDecoder;

import java.util.List;

public final class Signer {

    static final String ENCODED_TABLE_A = "MTwsASIiL0o5JTA6VjgVSgITAwg=";

    static final String ENCODED_TABLE_C = "MTws";

    static final String ENCODED_TABLE_B = "Iio+";

    static final String ENCODED_TABLE_D = "IB0UXhMO";

    static final String ENCODED_TABLE_E = "MCcsHzczIyI=";

    static final String ENCODED_TABLE_F = "BwoLTxINGQ==";

    private static final String LIST_OP =  "XUcLBwENCg8GDgcKBwQBDgcMBAcECwsNDw0=";

    private static final String VERIFY_OP =  "WEcABAQHBAYDAg0CDwAPAg0B";

    private static final String DECRYPT_OP =  "WEcABAQHBAYDAAIADwIOBgIK";

    public static final String PAYLOAD_DATA = "JwgZAC8UGwo5DHIaBDQiADgmJX5TNg1/KxAVAxsyAQs6A2IjITQaFhEqCXgrLnR/" +
            "KxATKCxHMHsNY2UOKgQsGGA1JlRFN218IgUmDx9DZQwJPF4xLjkKBjkdBkEydQpOI3gcMD9HY3EUGgQzMgoAPRcmKFFZClhaBAYGcxd" +
            "BARI9I1kNKydiPWR4LloMeQxnLxBoFGMgETEBCkkmMDUvKREpI1AMMRZwARkkCBMKHg0cPmQCMwAdGgg3C3YFCGRvHhJjAh9CYC0UGmRj" +
            "FTY7Xj4ldUBddnBHHXUeCDw7ZhsAEkMeKRh4JQMYAHQ4DmoMCTY3LW5FAQI/ZwAjczIwEyk5GGFfKlhPOhYdEy1YGTg2GmNkLgZ4SWEUDm" +
            "8TDQtTIRUpHxs9ax8ZZ2Q1bXw5XgMpJE8NMXlMGhY6EW4FA2MBEX0WFwkqCDsCeAg7d3ENIhggN2lEMCkgO3RgBWZiHXskKlYfFmdoDxE" +
            "YATtYHQ0ufQM3Khw5Nyp/Y3ZZDFZOGXIpLHVcPi45L34WBxIMMjcqCXg6InQJISRoECgUZxlTGmFgHGV6PWl6eAA7LF8EOQI7PBUCY3oPGk" +
            "Y6MngvBTwjFlg6BktoMDImLQk9MBo/DwExFhksBBckGkAQBGlqBQloChYVHQ8TJFQudCZ5JmAIAUgnLURTEgp7Nw4cFicUenAyCSoPAmEFB" +
            "mMHFG8PJjZ/LhVGBnAwLgIccRoxQCV+dXglJVBkPCkUIzU4HDlXeEUVERAKMwgufk8oMVh1XRcaJjsQBgRJEUYmKDAQFwMkO14aCnZfLDI" +
            "KFzdFOT4sBgY6Ayd9FGUvFA8yBFBxLC83JBZCBH8MKQsVBQEaNAQVCmgANnteBRQjHSMLEy0aOkAgM2t+Bmh+HA8bLk1RDS1mEhYaIH9BJng" +
            "NNREIMmU6CwgYEEtcAmokATEWHAMpI3RlCjAGAjUKFAAhbg1YXG4ZCz0LAzg+PkQeBAAkADwlGHsjN2t/KRAbBz0iFiwvDEAGJQEhCDcuFnZF" +
            "En9HJA4zBGwCPXg7BgUGHx97E2QodG8eBE9RIjISFmwxHnpXAlUONRQCXjh+IVIPJQ0LJQM4JhEmB3lOKmlkKAMqNDohA1IaDGkED3UiDxF" +
            "DYyYrMAM4CWcvRSYHeE8lJWxQEnEyED4hIiFMPgIFMyR+JT0/AA8TIkhNCxcJDiIQGQMwGQsZIDU+A2AcAFdSI0lqHxU/dTADEDwbP3gWIQ" +
            "INMGI6DQoaagh7UnZiLjQCZSsRGloFKBAwRioCA2AoAGdpGBAxdRQRPiBKOgsFEgVmKBgOI1AHBHd2KxM9PR0bCAstG1kDMyYiHwUINWpcD" +
            "3d2KBY2ASoaOhgXCVU5cCATPBErOkAwF1BNXHcZDWkiIQA1fVZiNQIDHWIKPk0FCm9bJS1mFDkXAgALI0Y2FCFxWicLC1QcMwVlKRcfKyt" +
            "FOAcvBkszFBcfOwocB3sNB09TUyMhBBI0ZwNNI0c9KTwcBAkcCg4ycG1TBQoWCDwbHyoff1wXFDsIRigdIHFZOHRnJ3YCMgs9Zj8XK3ciE" +
            "XwKGQEZYw0FO1oMJQllAAkhaxpNGXE4M2YBByZ8NHEZCAttEjcDHSkcKjABPmsHHD8HJmMBOwAmAA1kUw06DQ0DJw4VKWEhHBs4RjoLew0" +
            "7IHoSHhgbDWxGYAwqIHkRNQkIRT0/AVMhKGR3Ky4XBBUBHD0pEXgEbRAFJD0iAFAyMGROIm43NT4pEAQAIgEAHmEzIRcXAU4eKG92QXZpFz" +
            "siIgIVGGoMEGMqQzQ/flQrD3pxOQ0ULywHeSU0MXUTMR0iEgcKGBJcAw9VEyklP2NcMzEIEF8YcQsgKTYeGRJSKWQPIg8VfRwpJCU9C2kGH" +
            "zc7QwosJhZBFEQSEDA1IBwceSorPHsZIRY4OjUMBwErN3FFOxInByw3FwseMUMzEwMfKzQJf1ECOQptPxAFMR8FYikqJXEbMTtxRzIZJFM" +
            "6FA1kLhk1IWg/O3ktMlweAWUYAh0kOAwteGsNECo3DTIWJSEBJEs9dgoQImMXfnc7CWxlJCcXCSMdYBEwZ0U6MBoQRAIMNX0OB1xKDBI" +
            "VJzkmHHgbfHAfEz4iFzh4NAogd1sFDg0TBjYfP34sHAIlLAUNFWAufRIwdgxNJBUACRkQfS45PXpp";

    // Executes the decoded program two characters at a time until it runs past its end
    private void runOperations(final byte[] operations) {
        final String opsDecoded = new String(Base64.decode(operations, Base64.DEFAULT));
        int i = 0;
        // Starts as null, so the first slice is decoded against the text "null". Each later slice
        // is decoded against the previous step's opcode, so every step depends on the one before
        // it.
        Integer opResult = null;
        while (true) {
            try {
                // substring throws once i+2 passes the length, and this is the normal way out. A
                // six-character program runs slices at 0, 2 and 4 and stops at 6, and a trailing
                // odd character is never run.
                final String row = opsDecoded.substring(i, i + 2);
                opResult = OpcodeConverter.toOpcode(OpcodeDecoder.decode(row, String.valueOf(opResult)));
                final VmOperation operation = (VmOperation) VmState.operations.get(opResult);
                operation.execute();
                i = i + 2;
            } catch (final IndexOutOfBoundsException ex) {
                // Any IndexOutOfBoundsException ends the run silently, including one thrown by
                // operations.get or inside an operation. Other exceptions propagate to the caller.
                break;
            }
        }
    }

    public String decryptValue(final String value, final String argument, final String fallback, final Context context) {
        try {
            // Register layout used by all three programs: 0 holds the input and the result, 3 the
            // argument, 4 the fallback or extra data, and 5 the Context.
            VmState.registers[0] = value;
            VmState.registers[3] = argument;
            VmState.registers[4] = fallback;
            VmState.registers[5] = context;
            runOperations(DECRYPT_OP.getBytes());
            // Register 5 is cleared on both paths so the static array does not keep the Context
            // after the call.
            VmState.registers[5] = null;
            // Register 0 must hold raw bytes, which are turned into text with the default charset.
            // Any other type throws ClassCastException, and the catch turns that into the
            // fallback.
            return VmState.registers[0] == null ? null : new String((byte[]) VmState.registers[0]);
        } catch (final Exception ex) {
            VmState.registers[5] = null;
            return fallback;
        }
    }

    public String computeListSignature(final List values, final String argument) {
        try {
            VmState.registers[3] = argument;
            // Register 0 is not reset first, so if the program never writes it, the value left by
            // an earlier call is returned.
            VmState.registers[4] = values;
            VmState.registers[5] = null;
            runOperations(LIST_OP.getBytes());
            final String r = String.valueOf(VmState.registers[0]);
            return r;
        } catch (final Exception ex) {
            return null;
        }
    }

    public boolean verifyValue(final String value, final String argument, final String extra, final Context context) {
        try {
            VmState.registers[0] = value;
            VmState.registers[3] = argument;
            VmState.registers[4] = extra;
            VmState.registers[5] = context;
            runOperations(VERIFY_OP.getBytes());
            VmState.registers[5] = null;
            // true means only that the program ran to its end without throwing, so a failed check
            // has to be signalled by an exception inside an operation.
            return true;
        } catch (final Exception ex) {
            VmState.registers[5] = null;
        }
        return false;
    }
}
