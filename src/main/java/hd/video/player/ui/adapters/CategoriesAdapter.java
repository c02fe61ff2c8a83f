/*
 * Pages the stream categories in a fixed order: video, aww, wow, lol, buzz. Each page is a new
 * StreamFragment that gets its category in its arguments, and each tab title is the category's
 * name string resolved through the stored context. Position maps straight to the array index, so
 * positions must lie between 0 and 4.
 */
package hd.video.player.ui.adapters;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import hd.video.player.R;
import hd.video.player.model.Category;
import hd.video.player.ui.fragments.StreamFragment;

public class CategoriesAdapter extends FragmentPagerAdapter {

	private Category[] mCategories = new Category[] { Category.VIDEO, Category.AWW, Category.WOW, Category.LOL, Category.BUZZ };
	/**
	 * Used only to resolve title strings.
	 */
	private Context mAppContext;

	public CategoriesAdapter(FragmentManager fm, Context appContext) {
		super(fm);
		mAppContext = appContext;
	}

	public Category getCategory(int position) {
		return mCategories[position];
	}

	/**
	 * The pager adapter asks for a page only when none exists yet for that position; the fragment
	 * reads its category back from ARG_CATEGORY.
	 */
	@Override
	public Fragment getItem(int position) {
		StreamFragment fragment = new StreamFragment();
		Bundle args = new Bundle();
		args.putSerializable(StreamFragment.ARG_CATEGORY, mCategories[position]);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public int getCount() {
		return mCategories.length;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return getString(mCategories[position].getNameResId());
	}

	private CharSequence getString(int resId) {
		return mAppContext.getString(resId);
	}

	public static class PlaceholderFragment extends Fragment {

		@Override
		public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
				@Nullable Bundle savedInstanceState) {
			// Not attached to the container here; the fragment manager attaches the returned view.
			View rootView = inflater.inflate(R.layout.fragment_placeholder, container, false);
			return rootView;
		}
	}
}
