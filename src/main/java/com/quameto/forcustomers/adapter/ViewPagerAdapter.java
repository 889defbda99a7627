package com.quameto.forcustomers.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.quameto.forcustomers.Tab1;
import com.quameto.forcustomers.Tab2;

public class ViewPagerAdapter  extends FragmentStatePagerAdapter {
	CharSequence Titles[]; // This will Store the Titles of the Tabs which are Going to be passed when ViewPagerAdapter is created
	int NumbOfTabs; // Store the number of tabs, this will also be passed when the ViewPagerAdapter is created


	/**
	 * mTitles needs at least mNumbOfTabs entries, or getPageTitle throws for later positions.
	 */
	public ViewPagerAdapter(FragmentManager fm , CharSequence mTitles[], int mNumbOfTabs)
	{
		super(fm);
		// Assign the values to the global variables
		Titles = mTitles;
		NumbOfTabs = mNumbOfTabs;
	}

	// This method return the fragment for the every position in the View Pager
	@Override
	public Fragment getItem(int position)
	{

		// Positions above 1 also get a Tab2. Each call builds a new fragment, which the pager
		// keeps or drops.
		if(position == 0) // if the position is 0 we are returning the First tab
		{
			Tab1 tab1 = new Tab1();
			return tab1;
		}
		else             // any other position returns the second tab
		{
			Tab2 tab2 = new Tab2();
			return tab2;
		}

	}
	@Override
	public CharSequence getPageTitle(int position)
	{
		return Titles[position];
	}
	// This method return the Number of tabs for the tabs Strip
	@Override
	public int getCount() {
		return NumbOfTabs;
	}
}
