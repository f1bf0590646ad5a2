/*
 * Empty subclass of Glide's AppGlideModule; it overrides nothing.
 */
package ru.privonor.trackme.trackme;

import com.bumptech.glide.module.AppGlideModule;

public class MyGlideModule extends AppGlideModule {
}
