/*
 * Connects ProfileActivity's layout to the activity. It looks up the img_profile view, stores it
 * in target.imgProfile, and makes both img_profile and img_plus call onProfileImageClick through a
 * debouncing click listener. The views that got listeners are kept in fields so unbind can detach
 * the listeners and drop the references. unbind may run only once; a second call finds target null
 * and throws IllegalStateException.
 */
package ru.privonor.trackme.trackme;

import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class ProfileActivity_ViewBinding implements Unbinder {
    private ProfileActivity target;
    private View viewImgProfile;
    private View viewImgPlus;

    public ProfileActivity_ViewBinding(final ProfileActivity target, View source) {
        this.target = target;
        View view;
        view = Utils.findRequiredView(source, R.id.img_profile, "field 'imgProfile' and method 'onProfileImageClick'");
        target.imgProfile = Utils.castView(view, R.id.img_profile, "field 'imgProfile'", ImageView.class);
        viewImgProfile = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onProfileImageClick();
            }
        });
        view = Utils.findRequiredView(source, R.id.img_plus, "method 'onProfileImageClick'");
        viewImgPlus = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onProfileImageClick();
            }
        });
    }

    @Override
    public void unbind() {
        ProfileActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.imgProfile = null;

        viewImgProfile.setOnClickListener(null);
        viewImgProfile = null;
        viewImgPlus.setOnClickListener(null);
        viewImgPlus = null;
    }
}
