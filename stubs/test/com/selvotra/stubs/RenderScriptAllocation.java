// Stand-in for RenderScript's allocations, on Robolectric's RenderScript: an allocation keeps the bytes
// copied into it or computed by RenderScriptYuvToRgb, and copies them out again.
package com.selvotra.stubs;

import android.renderscript.Allocation;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Allocation.class)
public class RenderScriptAllocation {
    byte[] data;

    @Implementation
    protected void copyFromUnchecked(byte[] d) {
        data = d.clone();
    }

    @Implementation
    protected void copyTo(byte[] d) {
        if (data != null) {
            System.arraycopy(data, 0, d, 0, Math.min(data.length, d.length));
        }
    }
}
