/*
 * Shows sectioned data in a ListView by flattening it: each section takes one header position
 * followed by one position per row, and an adapter maps flat positions back to section and row
 * index paths. Every constructor builds the same adapter over the dataSource field, sets it on the
 * list and registers a click listener that reports index paths to the delegate. The dataSource and
 * delegate fields are read on each call, so both can be swapped at any time, but only
 * setDataSource and reloadData tell the list to re-read counts and views.
 */
package com.galrevan.android.framework.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

public class FMListView extends ListView {
    /**
     * Supplies counts and views. Returning 0 from numberOfSectionsInListView makes the adapter
     * treat the data as one section with no header, counting rows from numberOfRowsInSection(…,
     * 0). mConvertView is the recycled view the list offers, which may be null.
     */
    public interface DataSource {
        int numberOfSectionsInListView(FMBaseAdapter mAdapter);
        int numberOfRowsInSection(FMBaseAdapter mAdapter, int section);

        View getSectionView(FMListView mListView, View mConvertView, int section);
        View getItemView(FMListView mListView, View mConvertView, FMIndexPath indexPath);
    }

    /**
     * Receives clicks; a click on a section header arrives with row -1.
     */
    public interface Delegate {
        void didSelectRowAtIndexPath(View mView, FMIndexPath indexPath);
    }

    /**
     * Assigning this field directly does not refresh the list; setDataSource does.
     */
    public DataSource dataSource = null;
    public Delegate delegate = null;

    /**
     * Created and set on the list by each constructor, then set again after every addHeaderView or
     * addFooterView.
     */
    public FMBaseAdapter adapter = null;

    /**
     * Inner adapter type that adds the flat-position to index-path mapping, which both getView and
     * the click listener use.
     */
    public abstract class FMBaseAdapter extends BaseAdapter {
        public abstract FMIndexPath indexPathForPosition(int pos);
    }

    public FMListView(Context context) {
        super(context);

        // The same adapter is built in all three constructors, so a change here must be made in
        // each copy.
        adapter = new FMBaseAdapter() {
            int _count = 0;

            @Override
            public int getCount() {
                int count = 0;

                // With no data source the count is 0 and the list asks for no views.
                if (dataSource == null) {
                    return 0;
                }

                if (dataSource.numberOfSectionsInListView(this) == 0) {
                    _count = dataSource.numberOfRowsInSection(this, 0);

                    return _count;
                }

                // Each section adds one header position plus its rows: rows [2, 3] give (1 + 2) +
                // (1 + 3) = 7.
                for (int section = 0; section < dataSource.numberOfSectionsInListView(this); section++) {
                    count++;
                    count += dataSource.numberOfRowsInSection(this, section);
                }

                _count = count;

                return count;
            }

            @Override
            public Object getItem(int position) {
                return null;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View mConvertView, ViewGroup mParent) {
                // A row below 0 marks a section header, which gets its view from getSectionView;
                // all other positions use getItemView. The parent is cast to FMListView, so this
                // adapter must only be set on this list.
                FMIndexPath indexPath = indexPathForPosition(position);

                if (indexPath.row < 0) {
                    return dataSource.getSectionView((FMListView) mParent, mConvertView, indexPath.section);
                }

                return dataSource.getItemView((FMListView) mParent, mConvertView, indexPath);
            }

            @Override
            public FMIndexPath indexPathForPosition(int pos) {
                int section           = 0;
                int relativePosition  = pos;
                int numberOfSections  = dataSource.numberOfSectionsInListView(this);

                // Without sections the position is the row itself, matching the headerless count
                // in getCount.
                if (numberOfSections == 0) {
                    return FMIndexPath.instance(0, relativePosition);
                }

                // Walks the sections, taking one header slot plus sectionRows row slots off the
                // position until the position falls inside a section. With rows [2, 3]: position 0
                // gives (0, -1), 2 gives (0, 1), 3 becomes 0 in section 1 and gives (1, -1), and 4
                // gives (1, 0).
                while (section < numberOfSections) {
                    int row         = -1;
                    int sectionRows = dataSource.numberOfRowsInSection(this, section);

                    if (0 == relativePosition) {
                        row = -1;//item的section，返回-1
                    }
                    else if (0 == relativePosition || 0 == sectionRows || relativePosition >= sectionRows + 1) {
                        // Skips this section's header and rows; a section with no rows still uses
                        // one header slot.
                        relativePosition -= sectionRows + 1;
                        section++;

                        continue;
                    }
                    else {
                        row = relativePosition - 1;
                    }

                    return FMIndexPath.instance(section, row);
                }

                // A position past the last row, such as 7 for rows [2, 3], leaves the loop and
                // returns null.
                return null;
            }
        };

        this.setAdapter(adapter);

        init();
    }

    public FMListView(Context context, AttributeSet attrs) {
        super(context, attrs);

        adapter = new FMBaseAdapter() {
            int _count = 0;

            @Override
            public int getCount() {
                int count = 0;

                if (dataSource == null) {
                    return 0;
                }

                if (dataSource.numberOfSectionsInListView(this) == 0) {
                    _count = dataSource.numberOfRowsInSection(this, 0);

                    return _count;
                }

                for (int section = 0; section < dataSource.numberOfSectionsInListView(this); section++) {
                    count++;
                    count += dataSource.numberOfRowsInSection(this, section);
                }

                _count = count;

                return count;
            }

            @Override
            public Object getItem(int position) {
                return null;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View mConvertView, ViewGroup mParent) {
                FMIndexPath indexPath = indexPathForPosition(position);

                if (indexPath.row < 0) {
                    return dataSource.getSectionView((FMListView) mParent, mConvertView, indexPath.section);
                }

                return dataSource.getItemView((FMListView) mParent, mConvertView, indexPath);
            }

            @Override
            public FMIndexPath indexPathForPosition(int pos) {
                int section           = 0;
                int relativePosition  = pos;
                int numberOfSections  = dataSource.numberOfSectionsInListView(this);

                if (numberOfSections == 0) {
                    return FMIndexPath.instance(0, relativePosition);
                }

                while (section < numberOfSections) {
                    int row         = -1;
                    int sectionRows = dataSource.numberOfRowsInSection(this, section);

                    if (0 == relativePosition) {
                        row = -1;//item的section，返回-1
                    }
                    else if (0 == relativePosition || 0 == sectionRows || relativePosition >= sectionRows + 1) {
                        relativePosition -= sectionRows + 1;
                        section++;

                        continue;
                    }
                    else {
                        row = relativePosition - 1;
                    }

                    return FMIndexPath.instance(section, row);
                }

                return null;
            }
        };

        this.setAdapter(adapter);

        init();
    }

    public FMListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        adapter = new FMBaseAdapter() {
            int _count = 0;

            @Override
            public int getCount() {
                int count = 0;

                if (dataSource == null) {
                    return 0;
                }

                if (dataSource.numberOfSectionsInListView(this) == 0) {
                    _count = dataSource.numberOfRowsInSection(this, 0);

                    return _count;
                }

                for (int section = 0; section < dataSource.numberOfSectionsInListView(this); section++) {
                    count++;
                    count += dataSource.numberOfRowsInSection(this, section);
                }

                _count = count;

                return count;
            }

            @Override
            public Object getItem(int position) {
                return null;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View mConvertView, ViewGroup mParent) {
                FMIndexPath indexPath = indexPathForPosition(position);

                if (indexPath.row < 0) {
                    return dataSource.getSectionView((FMListView) mParent, mConvertView, indexPath.section);
                }

                return dataSource.getItemView((FMListView) mParent, mConvertView, indexPath);
            }

            @Override
            public FMIndexPath indexPathForPosition(int pos) {
                int section           = 0;
                int relativePosition  = pos;
                int numberOfSections  = dataSource.numberOfSectionsInListView(this);

                if (numberOfSections == 0) {
                    return FMIndexPath.instance(0, relativePosition);
                }

                while (section < numberOfSections) {
                    int row         = -1;
                    int sectionRows = dataSource.numberOfRowsInSection(this, section);

                    if (0 == relativePosition) {
                        row = -1;//item的section，返回-1
                    }
                    else if (0 == relativePosition || 0 == sectionRows || relativePosition >= sectionRows + 1) {
                        relativePosition -= sectionRows + 1;
                        section++;

                        continue;
                    }
                    else {
                        row = relativePosition - 1;
                    }

                    return FMIndexPath.instance(section, row);
                }

                return null;
            }
        };

        this.setAdapter(adapter);

        init();
    }

    private void init() {
        // Clicks go to the delegate as index paths computed by the shared adapter.
        this.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // With no delegate, clicks are ignored.
                if (null == delegate) {
                    return;
                }

                // Section header positions are passed on too, with row -1. List header views
                // added with addHeaderView come before the adapter's positions.
                delegate.didSelectRowAtIndexPath(view, adapter.indexPathForPosition(position - getHeaderViewsCount()));
            }
        });
    }

    @Override
    public void addFooterView(View v) {
        // The adapter is taken off before the footer is added, and the same adapter is set again
        // afterwards, so the list rebuilds its wrapping with the new footer in place.
        if (null != getAdapter()) {
            setAdapter(null);
        }

        super.addFooterView(v);

        setAdapter(adapter);
    }

    @Override
    public void addHeaderView(View v) {
        // Same detach, add and re-attach order as addFooterView.
        if (null != getAdapter()) {
            setAdapter(null);
        }

        super.addHeaderView(v);

        setAdapter(adapter);
    }

    public void reloadData() {
        // Makes the list call getCount and getView again with the current data source.
        adapter.notifyDataSetChanged();
    }

    public void setDataSource(DataSource dataSource) {
        this.dataSource = dataSource;

        // Stores the source and refreshes in one step; the data is read later, when the list lays
        // out.
        adapter.notifyDataSetChanged();
    }
}
