// Stand-in for RenderScript's YUV to RGB intrinsic, on Robolectric's RenderScript: converts the NV21 bytes of
// its input allocation to RGBA (BT.601, alpha 255) into the output allocation, sized by the output's type.
package com.selvotra.stubs;

import android.renderscript.Allocation;
import android.renderscript.ScriptIntrinsicYuvToRGB;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

/**
 * Converts in plain Java on the calling thread, reading only the bytes that RenderScriptAllocation
 * holds for the input, whereas the real intrinsic runs as a RenderScript kernel.
 */
@Implements(ScriptIntrinsicYuvToRGB.class)
public class RenderScriptYuvToRgb {
    private Allocation input;

    @Implementation
    protected void setInput(Allocation ain) {
        input = ain;
    }

    @Implementation
    protected void forEach(Allocation aout) {
        byte[] nv21 = ((RenderScriptAllocation) Shadow.extract(input)).data;
        int width = aout.getType().getX();
        int height = aout.getType().getY();
        byte[] rgba = new byte[width * height * 4];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int uv = width * height + (y / 2) * width + (x / 2) * 2;
                int c = (nv21[y * width + x] & 0xff) - 16;
                int d = (nv21[uv + 1] & 0xff) - 128;
                int e = (nv21[uv] & 0xff) - 128;
                int out = (y * width + x) * 4;
                rgba[out] = clamp((298 * c + 409 * e + 128) >> 8);
                rgba[out + 1] = clamp((298 * c - 100 * d - 208 * e + 128) >> 8);
                rgba[out + 2] = clamp((298 * c + 516 * d + 128) >> 8);
                rgba[out + 3] = (byte) 255;
            }
        }
        ((RenderScriptAllocation) Shadow.extract(aout)).data = rgba;
    }

    private static byte clamp(int value) {
        return (byte) Math.max(0, Math.min(255, value));
    }
}
