/*
 * Pages come from the caller's list as it stands. The adapter keeps the list itself, not a copy,
 * so the pager sees later changes only after notifyDataSetChanged.
 */
package com.valletor.newiot.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

/**
 * One page per fragment of the list, in the list's order.
 */
public class TabViewPagerAdapter extends FragmentPagerAdapter {

	private List<Fragment> list;

	public TabViewPagerAdapter(FragmentManager fm, List<Fragment> list) {
		super(fm);
		this.list = list;
	}

	@Override
	public Fragment getItem(int position) {
		// A position outside 0..size-1 makes the list throw.
		return list.get(position);
	}

	@Override
	public int getCount() {
		return list.size();
	}
}
