package com.kk.kkpicbook;

import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;

/**
 * Makes Glide's annotation processor generate GlideRequests, which GlideHelper hands out.
 */
@GlideModule
public final class KKGlideModule extends AppGlideModule {
}
