/*
 * Builds one CatalogFragment per tab from the partner's id, name and open flag plus the category
 * at that tab's position, and titles the tab with that category's name. The pager asks getCount
 * for the number of tabs, then calls getItem and getPageTitle only with positions below it, so
 * numOfTabs bounds every index into categories.
 */
package com.quameto.forcustomers.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.quameto.forcustomers.CatalogFragment;
import com.quameto.forcustomers.model.Category;

import java.util.ArrayList;

/**
 * One CatalogFragment page per product category of a partner, titled with the category name.
 * numOfTabs must not exceed the size of categories.
 */
public class CategoryPagerAdapter extends FragmentStatePagerAdapter {
    private String partnerId;
    private String partnerName;
    private ArrayList<Category> categories;
    /**
     * Handed to every page unchanged, still as the caller's string.
     */
    private String isOpen;
    private int numOfTabs;

    public CategoryPagerAdapter(FragmentManager fm, String partnerId, String partnerName,
                                ArrayList<Category> categories, String isOpen, int numOfTabs) {
        super(fm);
        this.partnerId = partnerId;
        this.partnerName = partnerName;
        this.categories = categories;
        this.isOpen = isOpen;
        this.numOfTabs = numOfTabs;
    }

    @Override
    public Fragment getItem(int position) {
        return CatalogFragment.newInstance(partnerId, partnerName, categories.get(position).getId(), isOpen);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return categories.get(position).getName();
    }

    @Override
    public int getCount() {
        // Returned as given rather than taken from categories.size(), so it has to stay in step
        // with the list the constructor received.
        return numOfTabs;
    }
}
