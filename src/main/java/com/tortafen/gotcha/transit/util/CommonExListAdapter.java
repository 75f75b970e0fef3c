/*
 * Backs an expandable list of string groups with string children, holding the caller's lists
 * directly so addChildData grows them in place. The selected child and the disabled child are each
 * kept as a group-child position pair, with -1 meaning none. Every state change calls
 * notifyDataSetChanged, so getChildView redraws the highlight and the enabled look.
 * isChildSelectable is the single check behind both the greyed look and whether the list lets a
 * child be picked.
 */
package com.tortafen.gotcha.transit.util;

import java.util.List;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

/**
 * Groups (city or line names) with their children (station names). One child can be selected,
 * and is shown highlighted; one child can be disabled, so it cannot be picked.
 */
public class CommonExListAdapter extends BaseExpandableListAdapter
{
	private LayoutInflater mInflater;
	private List<String> mGroups;
	private List<List<String>> mChildren;
	/**
	 * Both stay -1 until selectChild runs; hasSelectedChild needs both to be non-negative.
	 */
	private int selectedGroup = -1, selectedChild = -1;
	/**
	 * With the -1 defaults no real position matches, so every child starts selectable.
	 */
	private int disabledGroup = -1, disabledChild = -1;

	public CommonExListAdapter(Context context, List<String> groups, List<List<String>> children)
	{
		mInflater = LayoutInflater.from(context);
		mGroups = groups;
		mChildren = children;
	}

	/** Adds the loaded children of a group and refreshes the list. */
	public void addChildData(int group, List<String> children)
	{
		// The group's child list must already exist, since this appends to it rather than creating
		// it.
		mChildren.get(group).addAll(children);
		notifyDataSetChanged();
	}

	/** Selects a child and returns it. */
	public Object selectChild(int group, int child)
	{
		selectedGroup = group;
		selectedChild = child;
		notifyDataSetChanged();
		// The selection is stored and redrawn before the lookup, so an out-of-range pair still
		// changes state before getChild throws.
		return getChild(group, child);
	}

	public boolean hasSelectedChild()
	{
		return selectedGroup >= 0 && selectedChild >= 0;
	}

	public int getSelectedGroupPosition()
	{
		return selectedGroup;
	}

	public int getSelectedChildPosition()
	{
		return selectedChild;
	}

	public Object getSelectedChild()
	{
		return hasSelectedChild() ? getChild(selectedGroup, selectedChild) : null;
	}

	public void clearSelection()
	{
		selectedGroup = selectedChild = -1;
		notifyDataSetChanged();
	}

	/** Disables one child; an earlier disabled child is enabled again. */
	public void disableChild(int group, int child)
	{
		disabledGroup = group;
		disabledChild = child;
		notifyDataSetChanged();
	}

	@Override
	public int getGroupCount()
	{
		return mGroups.size();
	}

	@Override
	public int getChildrenCount(int group)
	{
		// Groups may outnumber child lists; a group with no list yet reports 0 children instead of
		// throwing.
		return group < mChildren.size() ? mChildren.get(group).size() : 0;
	}

	@Override
	public Object getGroup(int group)
	{
		return mGroups.get(group);
	}

	@Override
	public Object getChild(int group, int child)
	{
		return mChildren.get(group).get(child);
	}

	@Override
	public long getGroupId(int group)
	{
		return group;
	}

	@Override
	public long getChildId(int group, int child)
	{
		// Ids are positions within a group and repeat across groups, which is why hasStableIds
		// returns false.
		return child;
	}

	@Override
	public boolean hasStableIds()
	{
		return false;
	}

	@Override
	public boolean isChildSelectable(int group, int child)
	{
		return !(group == disabledGroup && child == disabledChild);
	}

	@Override
	public View getGroupView(int group, boolean isExpanded, View convertView, ViewGroup parent)
	{
		// A recycled row is reused as is, so every property set below must be set again on each
		// call.
		TextView text = (TextView) (convertView != null ? convertView
				: mInflater.inflate(android.R.layout.simple_expandable_list_item_1, parent, false));
		text.setText(mGroups.get(group));
		return text;
	}

	@Override
	public View getChildView(int group, int child, boolean isLastChild, View convertView, ViewGroup parent)
	{
		TextView text = (TextView) (convertView != null ? convertView
				: mInflater.inflate(android.R.layout.simple_list_item_1, parent, false));
		text.setText((String) getChild(group, child));
		boolean selected = group == selectedGroup && child == selectedChild;
		// The background is set in both cases so a recycled row does not keep an old highlight.
		text.setBackgroundColor(selected ? Color.rgb(255, 200, 0) : Color.TRANSPARENT);
		text.setEnabled(isChildSelectable(group, child));
		return text;
	}
}
