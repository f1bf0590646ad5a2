/*
 * Supplies the four pages of the main ViewPager and their tab titles. The pages are a control
 * page, the user's tracks and two shared-track lists that differ only in the argument passed to
 * SharedListFragment.newInstance.
 */
package ru.privonor.trackme.trackme;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

public class MainPagerAdapter extends FragmentPagerAdapter {

    Context context;

    public MainPagerAdapter(FragmentManager fragmentManager, Context cont) {
        super(fragmentManager);
        context = cont;
    }

    @Override
    public int getCount() {
        // Fixed page count; getPageTitle and getItem each handle positions 0 to 3.
        return 4;
    }

    @Override
    public int getItemPosition(Object object) {
        // With POSITION_NONE the ViewPager treats every page as gone on notifyDataSetChanged, so
        // pages are rebuilt through getItem instead of being kept.
        return -2; // POSITION_NONE
    }

    @Override
    public CharSequence getPageTitle(int position) {
        String title;
        // Default title, so a position outside 0 to 3 still gets the control page title.
        title = context.getResources().getString(R.string.controlframe);
        switch (position) {
            case 0:
                    title = context.getResources().getString(R.string.controlframe);
                break;

            case 1:
                    title = context.getResources().getString(R.string.tracksframe);
                break;

            case 2:
                    title = context.getResources().getString(R.string.sharedframe);
                break;

            case 3:
                    title = context.getResources().getString(R.string.publicTracks);
                break;
        }
        return title;
    }

        @Override
        public Fragment getItem(int position) {
        // Built up front because both position 0 and the default branch return it.
        ControlFragment controlFragment = ControlFragment.newInstance("","");
        switch (position) {
            case 0:
                return controlFragment;

            case 1:
                return TracksFragment.newInstance(1);

            case 2:
                return SharedListFragment.newInstance(1);

            case 3:
                return SharedListFragment.newInstance(2);

            default:
                return controlFragment;
        }
    }
}
