/*
 * Binds parallel arrays to rows of the common_list_item layout for a list view. The titles array
 * is required and sets the row count; summaries, icons, comments, times and per-row indicator
 * icons are optional. A null array, or one shorter than titles, hides that field for the rows it
 * does not cover. setNewContents swaps the arrays and notifies the list, while setMoreIndicator
 * only sets the fallback visibility of the indicator view.
 */
package com.tortafen.gotcha.transit.util;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.tortafen.gotcha.transit.R;

public class CommonListAdapter extends BaseAdapter 
{
	
	protected LayoutInflater mInflater;
	
	private String[] mTitles;
	protected String[] mSummaries;	
	private int[] mIcons;
	private String[] mComments;
	private int[] mMoreIcons;
	private String[] mTimes;

	/**
	 * Applied to the list_more view only for rows that have no entry in mMoreIcons.
	 */
	private int visibility = View.VISIBLE;	// more button,  arrow icon
	
	public CommonListAdapter(Context context, String[] titles)
	{
		// These shorter constructors leave mTimes null, so no row shows a time.
		this(context, titles, null, null, null);
	}
	
	public CommonListAdapter(Context context, String[] titles, String[] summaries)
	{
		this(context, titles, summaries, null, null);
	}
	
	public CommonListAdapter(Context context, String[] titles, String[] summaries, int[] icons)
	{
		this(context, titles, summaries, icons, null);
	}
	
	public CommonListAdapter(Context context, String[] titles, String[] summaries, int[] icons, String[] comments)
	{
		this(context, titles, summaries, icons, comments, null);
	}
	
	public CommonListAdapter(Context context, String[] titles, String[] summaries, int[] icons, String[] comments, int[] moreIcons)
	{
		mTitles = titles;
		mSummaries = summaries;
		mIcons = icons;
		mComments = comments;
		mMoreIcons = moreIcons;
		
		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	}
	
	public CommonListAdapter(Context context, String[] titles, String[] summaries, int[] icons, String[] comments, int[] moreIcons, String[] times)
	{
		mTitles = titles;
		mSummaries = summaries;
		mIcons = icons;
		mComments = comments;
		mMoreIcons = moreIcons;
		mTimes = times;
		
		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	}
	
	/**
	 * Does not notify the list, so rows already on screen keep their old state until they are
	 * redrawn.
	 */
	public void setMoreIndicator(int visibility)
	{
		this.visibility = visibility;
	}
	
	/**
	 * This overload and the next one leave mTimes unchanged, so earlier times stay on screen; use
	 * the six-argument form to replace or clear them.
	 */
	public void setNewContents(String[] titles, String[] summaries, int[] icons, String[] comments)
	{
		setNewContents(titles, summaries, icons, comments, null);
	}

	public void setNewContents(String[] titles, String[] summaries, int[] icons, String[] comments, int[] moreIcons)
	{
		mTitles = titles;
		mSummaries = summaries;
		mIcons = icons;
		mComments = comments;
		mMoreIcons = moreIcons;
		
		notifyDataSetChanged();
	}

	public void setNewContents(String[] titles, String[] summaries, int[] icons, String[] comments, int[] moreIcons, String[] times)
	{
		mTitles = titles;
		mSummaries = summaries;
		mIcons = icons;
		mComments = comments;
		mMoreIcons = moreIcons;
		mTimes = times;
		
		notifyDataSetChanged();
	}
	
	public int getCount() 
	{
		// mTitles must not be null, since its length is the row count.
		return mTitles.length;
	}

	public Object getItem(int position)
	{
		return mTitles[position];
	}

	public Object getSummary(int position)
	{
		return mSummaries[position];
	}
	
	public long getItemId(int position)
	{
		// The position doubles as the ID, so IDs refer to rows rather than entries and change
		// after setNewContents.
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent)
	{
		View v = convertView;
		// Views are recycled, so each field below is set or hidden on every call instead of
		// relying on layout defaults.
		if(v == null)
		{
			v = mInflater.inflate(R.layout.common_list_item, null);
		}
		
		TextView title = (TextView)v.findViewById(R.id.list_title);
		title.setText(mTitles[position]);	
		
		TextView summary = (TextView)v.findViewById(R.id.list_summary);
		// Example: with three titles and two summaries, row 2 has its summary set to GONE, taking
		// no space.
		if(mSummaries != null && mSummaries.length > position)
		{
			summary.setText(mSummaries[position]);				  
			summary.setVisibility(View.VISIBLE);
		}
		else
		{
			summary.setVisibility(View.GONE);
		}


		if(mIcons != null && mIcons.length > position)
		{
			ImageView icon = (ImageView)v.findViewById(R.id.list_icon);
			// An icon value of -1 means no icon; INVISIBLE keeps its space, so titles stay aligned
			// with rows that have icons.
			if(mIcons[position] != -1)
			{
				icon.setImageResource(mIcons[position]);
				icon.setVisibility(View.VISIBLE);
			}
			else
			{
				icon.setImageResource(R.drawable.icon_bus);
				icon.setVisibility(View.INVISIBLE);
			}
		}
		
		if(mComments != null && mComments.length > position)
		{
			TextView Comments = (TextView)v.findViewById(R.id.list_comments);
			Comments.setText(mComments[position]);
			

			// The match is exact, including the four trailing spaces.
			if(mComments[position].equals("每日    ") || 
			   mComments[position].equals("平日    "))
			{
				Comments.setTextColor(Color.WHITE);
			}
			else if(mComments[position].equals("假日    "))
			{
				Comments.setTextColor(Color.RED);
			}

			Comments.setVisibility(View.VISIBLE);
		}
		else
		{
			// A recycled row must not keep another row's comment.
			v.findViewById(R.id.list_comments).setVisibility(View.GONE);
		}
		
		
		if(mTimes != null && mTimes.length > position)
		{
			TextView Times = (TextView)v.findViewById(R.id.list_times);
			Times.setText(mTimes[position]);
			Times.setVisibility(View.VISIBLE);
		}
		else
		{
			v.findViewById(R.id.list_times).setVisibility(View.GONE);
		}

		
		View more = v.findViewById(R.id.list_more); 
		ImageView moreIcon = (ImageView)more;
		if(more != null)
		{
			if(mMoreIcons != null && mMoreIcons.length > position)
			{
				// Clearing the background leaves only this row's own image in the indicator.
				moreIcon.setBackgroundResource(0);
				
				if(mMoreIcons[position] != -1)
				{
					moreIcon.setImageResource(mMoreIcons[position]);
					moreIcon.setVisibility(View.VISIBLE);
				}
				else
				{
					moreIcon.setImageResource(R.drawable.icon_bus);
					moreIcon.setVisibility(View.INVISIBLE);
				}
			}
			else
			{
				// When hidden, the image and background are cleared and the title is set to 20 sp;
				// any other visibility value is applied to the view as given.
				if(visibility == View.INVISIBLE)
				{
					moreIcon.setImageBitmap(null);
					moreIcon.setBackgroundDrawable(null);
					title.setTextSize(20);
					moreIcon.setVisibility(View.INVISIBLE);
				}
				more.setVisibility(visibility);
			}
		}
		

		return v;
	}
}
