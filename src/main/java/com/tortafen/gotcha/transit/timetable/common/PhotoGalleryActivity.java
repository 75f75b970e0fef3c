/*
 * Shows up to four photos of a line or stop, downloaded from a comma-separated list in the Intent.
 * Its first element is a base prefix joined to each later element. onCreate reads the extras, sets
 * the title and wires the views in setViews. loadPhotos then either reuses bitmaps retained across
 * a configuration change or downloads them on a background thread and installs the gallery adapter
 * on the UI thread. Selecting a gallery item updates the "n/total" label and the large switcher
 * image, both taken from mPhotos. The menu adds the line or stop to favourites, opens feedback, or
 * returns home.
 */
package com.tortafen.gotcha.transit.timetable.common;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.tortafen.gotcha.transit.MainActivity;
import com.tortafen.gotcha.transit.R;
import com.tortafen.gotcha.transit.timetable.FeedbackActivity;
import com.tortafen.gotcha.transit.ui.framework.BaseActivity;
import com.tortafen.gotcha.transit.util.CommonDBHelper;
import com.tortafen.gotcha.transit.util.Macro;

import java.util.LinkedList;

public class PhotoGalleryActivity extends BaseActivity 
									implements AdapterView.OnItemSelectedListener, ViewSwitcher.ViewFactory {
	
	/**
	 * Only successful downloads count toward this cap. With "base,a,b,c,d,e" and b failing, the
	 * photos kept are a, c, d and e.
	 */
	private static final int MAX_PHOTO_TO_SHOW = 4;
	public static final String URL_DELIMITER = ",";
	public static final String KEY_PHOTO_TITLE = "strPhotoTitle";
	public static final String KEY_PHOTO_URLS = "strPhotoURLs";
	
	public static final String KEY_PHOTO_TYPE = "nPhotoType";
	public static final String KEY_PHOTO_DATAID = "nDataID";
	public static final String KEY_TRANS_CATEGORY = "nTransCategory";
	
	public static final int PHOTO_TYPE_LINE = 0;
	public static final int PHOTO_TYPE_STOP = 1;
	
	private Gallery mGallery;
	private ImageSwitcher mImagePhoto;
	private TextView mTextIndex;
	/**
	 * Written by the download thread before it posts back to the UI thread, and handed to
	 * onRetainNonConfigurationInstance, so a rotation after loading reuses it instead of
	 * downloading again.
	 */
	private Bitmap[] mPhotos;
	
	private int nTransCategory;
	private int nPhotoType;
	private int nDataID;
	private String strPhotoTitle, strPhotoURLs;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photo_gallery);
		
		Intent callerIntent = getIntent();
		nPhotoType = callerIntent.getIntExtra(KEY_PHOTO_TYPE, PHOTO_TYPE_LINE);
		nDataID = callerIntent.getIntExtra(KEY_PHOTO_DATAID, 0);
		nTransCategory = callerIntent.getIntExtra(KEY_TRANS_CATEGORY, Macro.TRANS_CATEGORY_BUS);
		strPhotoTitle = callerIntent.getStringExtra(KEY_PHOTO_TITLE);
		strPhotoURLs = callerIntent.getStringExtra(KEY_PHOTO_URLS);
		// Without URLs there is nothing to load, so the activity finishes before any view is
		// wired.
		if (strPhotoURLs == null) {
			Toast.makeText(this, R.string.search_result_parse_error_hint, Toast.LENGTH_LONG).show();
			
			finish();
			return;
		}
		
		setTitle(getString((nPhotoType == PHOTO_TYPE_LINE) ? R.string.photo_title_line : R.string.photo_title_stop, 
								strPhotoTitle));
		
		// setViews must run first because loadPhotos uses mGallery.
		setViews();
		
		loadPhotos();
	}
	
	private void setViews() {
		mTextIndex = (TextView)findViewById(R.id.photo_index);
		mImagePhoto = (ImageSwitcher)findViewById(R.id.photo_content);
		mGallery = (Gallery)findViewById(R.id.photo_gallery);
		
		mImagePhoto.setFactory(this);
		mImagePhoto.setInAnimation(this, android.R.anim.fade_in);
		mImagePhoto.setOutAnimation(this, android.R.anim.fade_out);
		
		mGallery.setOnItemSelectedListener(this);
	}
	
	private void loadPhotos() {
		Object data = getLastNonConfigurationInstance();
		if (data != null) {
			mPhotos = (Bitmap[])data;
			mGallery.setAdapter(new ImageAdapter(this, mPhotos));
		} else {
			// The dialog is built by onCreateDialog through Macro.createDialog.
			showDialog(Macro.DIALOG_PROGRESS);
			
			new Thread(new Runnable() {
				public void run() {
					// The first entry is the base URL, the rest are photo paths
					String[] mPhotoURLs = strPhotoURLs.split(URL_DELIMITER);
					LinkedList<Bitmap> list = new LinkedList<Bitmap>();
					// Starts at 1 because index 0 is the prefix, not a photo.
					for (int i = 1; i < mPhotoURLs.length; i++) {
						try {
							if (list.size() >= MAX_PHOTO_TO_SHOW) {
								break;
							}
							
							Bitmap bm = Macro.getPhotoByURL(mPhotoURLs[0] + mPhotoURLs[i]);
							list.add(bm);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					
					mPhotos = list.toArray(new Bitmap[0]);
					
					runOnUiThread(new Runnable() {
						public void run() {
							// removeDialog, unlike dismissDialog, does not throw when this
							// activity was destroyed by a rotation meanwhile.
							removeDialog(Macro.DIALOG_PROGRESS);
							
							// An empty result means every download failed or there were no paths,
							// so the screen closes instead of showing an empty gallery.
							if (mPhotos.length > 0) {
								mGallery.setAdapter(new ImageAdapter(PhotoGalleryActivity.this, mPhotos));
							} else {
								Toast.makeText(PhotoGalleryActivity.this,
												R.string.tab_cannot_get_photo_hint,
												Toast.LENGTH_LONG).show();
								
								finish();
							}
						}
					});
				}
			}).start();
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		return Macro.createDialog(this, id);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, Macro.MENU_ADD_FAVORITE, 0, 
					(nPhotoType == PHOTO_TYPE_LINE) ? R.string.options_menu_add_favorite_route : R.string.options_menu_add_favorite_station)
			.setIcon(android.R.drawable.ic_menu_add);
		menu.add(0, Macro.MENU_BUG_FEEDBACK, 0, R.string.options_menu_bug_feedback)
			.setIcon(android.R.drawable.ic_menu_close_clear_cancel);
		menu.add(0, Macro.MENU_BACK_TO_HOME, 0, R.string.options_menu_back_to_home)
			.setIcon(R.drawable.ic_menu_home);
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		
		switch (item.getItemId()) {
			case Macro.MENU_ADD_FAVORITE:
				// The record to save is looked up by nDataID in "historyList", as a route or as a
				// station depending on the photo type. The helper is closed before the record is
				// passed on.
				CommonDBHelper dbHelper = new CommonDBHelper(this);
				CommonDBHelper.DBData mDBData;
				if (nPhotoType == PHOTO_TYPE_LINE) {
					mDBData = dbHelper.getRouteByID("historyList", nDataID);
				} else {
					mDBData = dbHelper.getStationByID("historyList", nDataID);
				}
				
				dbHelper.close();
				
				if (nPhotoType == PHOTO_TYPE_LINE) {
					Macro.addFavRoute(this, mDBData);
				} else {
					Macro.addFavStation(this, mDBData);
				}
				
				break;
			case Macro.MENU_BUG_FEEDBACK:
				Intent i = new Intent(this, FeedbackActivity.class);
				// The feedback screen receives the wrong-line or wrong-stop type, the record ID,
				// the title and the transport category.
				i.putExtra("nFeedbackType", 
							(nPhotoType == PHOTO_TYPE_LINE) ? FeedbackActivity.TYPE_WRONG_LINE : FeedbackActivity.TYPE_WRONG_STOP);
				i.putExtra("nWrongID", nDataID);
				i.putExtra("strName", strPhotoTitle);
				i.putExtra("nCategoryID", nTransCategory);
				
				startActivity(i);
				break;
			case Macro.MENU_BACK_TO_HOME:
				MainActivity.backToHome(this);
				
				break;
			default:
				result = false;
				break;
		}
		
		return result;
	}
	
	@Override
	public Object onRetainNonConfigurationInstance() {
		// Null until a download finishes, in which case loadPhotos starts a new download after the
		// change.
		return mPhotos;
	}
	
	/**
	 * Supplies square thumbnails of default_gallery_item_size to the Gallery, reusing convertView
	 * when one is passed in.
	 */
	class ImageAdapter extends BaseAdapter {
		
		private Context mContext;
		private int mGalleryItemBackground;
		
		private Bitmap[] mPhotos;
		
		private int nDefaultItemSize;
		
		public ImageAdapter(Context context, Bitmap[] photos) {
			mContext = context;
			mPhotos = photos;
			
			TypedArray attr = context.obtainStyledAttributes(R.styleable.GalleryStyle);
			// Reads the background resource from the first attribute of GalleryStyle, 0 if unset,
			// and recycles the TypedArray afterwards.
			mGalleryItemBackground = attr.getResourceId(0, 0);
			attr.recycle();
			
			nDefaultItemSize = (int)context
										.getResources()
										.getDimension(R.dimen.default_gallery_item_size);
		}
		
		public int getCount() {
			return mPhotos.length;
		}

		public Object getItem(int position) {
			return mPhotos[position];
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView mImageView;
			if (convertView == null) {
				mImageView = new ImageView(mContext);
			} else {
				mImageView = (ImageView)convertView;
			}
			
			mImageView.setImageBitmap(mPhotos[position]);
			
			mImageView.setLayoutParams(new Gallery.LayoutParams(nDefaultItemSize, nDefaultItemSize));
			mImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			mImageView.setBackgroundResource(mGalleryItemBackground);
			
			return mImageView;
		}
		
	}

	/**
	 * The label is one-based, so the third of four photos shows "3/4". The large image comes from
	 * the activity's mPhotos, the same array the adapter holds.
	 */
	public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
		ImageAdapter adapter = (ImageAdapter)parent.getAdapter();
		mTextIndex.setText(new StringBuilder().append(position + 1)
					.append("/").append(adapter.getCount())
					.toString());
		
		mImagePhoto.setImageDrawable(new BitmapDrawable(mPhotos[position]));
	}

	public void onNothingSelected(AdapterView<?> parent) {
		
	}

	/**
	 * Called by the ImageSwitcher to create its child views: each fills the frame and centres its
	 * image.
	 */
	public View makeView() {
		ImageView mImageView = new ImageView(this);
		mImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
												FrameLayout.LayoutParams.FILL_PARENT, 
												FrameLayout.LayoutParams.FILL_PARENT);
		params.gravity = Gravity.CENTER;
		mImageView.setLayoutParams(params);
		
		return mImageView;
	}
	
}
