package ru.privonor.trackme.trackme;

import com.bumptech.glide.p.a_2;

/**
 * Declares no members of its own; all behaviour comes from the superclass.
 */
public class MyGlideModule extends a_2 {
}
