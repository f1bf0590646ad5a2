package ru.privonor.trackme.trackme;

import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.b.b_2;
import butterknife.b.c_2;

/**
 * Binds profileAvatar to imgProfile. Clicks on both the avatar and img_plus go to
 * onProfileImageClick.
 */
public class ProfileActivity_ViewBinding implements Unbinder {
    public ProfileActivity_ViewBinding(final ProfileActivity target, View source) {
        View view;
        view = c_2.a(source, R.id.profileAvatar, "field 'imgProfile' and method 'onProfileImageClick'");
        target.imgProfile = c_2.a(view, R.id.profileAvatar, "field 'imgProfile'", ImageView.class);
        view.setOnClickListener(new b_2() {
            @Override
            public void a(View v) {
                target.onProfileImageClick();
            }
        });
        view = c_2.a(source, R.id.img_plus, "method 'onProfileImageClick'");
        view.setOnClickListener(new b_2() {
            @Override
            public void a(View v) {
                target.onProfileImageClick();
            }
        });
    }
}
