package com.misavio.laguBTSkorea.BTSkorea;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;

public class GlideConfiguration implements a {
    @Override
    public final void a(f_2 builder) {
        // PREFER_ARGB_8888 asks for the full 32-bit ARGB decode format.
        builder.g = com.bumptech.glide.load.a_2.PREFER_ARGB_8888;
    }
}
