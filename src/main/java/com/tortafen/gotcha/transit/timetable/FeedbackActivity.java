/*
 * Collects a user report and submits it through WebSearch, along with photos attached to three
 * image slots. The report is either a wrong-line or wrong-stop problem for an existing timetable
 * entry, or a request for a new route. onCreate reads the report type, category, id and name from
 * the launching intent, and setViews builds the section for that type, wiring listeners that write
 * into the shared fields strName, strHeadline and nCategoryID. Photos are picked or captured
 * through startActivityForResult, decoded off the UI thread in onActivityResult, shown in the
 * tapped slot and kept Base64-encoded in uploadPhotos. The send button validates input in
 * startSendingFeedback and runs WrongReportTask, which posts the report and then finishes the
 * activity.
 */
package com.tortafen.gotcha.transit.timetable;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.tortafen.gotcha.transit.R;
import com.tortafen.gotcha.transit.ui.framework.BaseActivity;
import com.tortafen.gotcha.transit.util.Macro;
import com.tortafen.gotcha.transit.webservice.WebSearch;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Pattern;

import org.kobjects.base64.Base64;

public class FeedbackActivity extends BaseActivity {
	
	//Feedback Types
	public static final int TYPE_WRONG_LINE=0;               
	public static final int TYPE_WRONG_STOP=1;
	/**
	 * Any type other than 2 takes the wrong-report path, and only 0 selects the wrong-line problem
	 * list. This value is also the default when the intent has no FEEDBACK_TYPE extra.
	 */
	public static final int TYPE_NEW_ROUTE_FEEDBACK=2;         
	
	public static final String CATEGORY_ID="nCategoryID";   //intent extra key
	public static final String WRONG_ID="nWrongID";         //intent extra key
	public static final String FEEDBACK_TYPE="nFeedbackType"; //intent extra key
	public static final String WRONG_NAME="strName";   //intent extra key of the route name
	
	private static final String TAG="Feedback/Wrong Report";
	private static final String REGEX_EMAIL_VALIDATION="[\\w+-]+(\\.[\\w+-]+)*@[\\w-]+(\\.[\\w-]+)+";
	/**
	 * Item height in dp; setViews multiplies it by the screen density to size the problem list.
	 */
	private static final int LIST_ITEM_HEIGHT=45;
	
	/**
	 * These ids are both the positions of items in the photo dialog and the request codes passed
	 * to startActivityForResult, so onActivityResult can tell an album pick from a camera capture.
	 */
	private static final int MENU_ID_ATTACH_PHOTO_FROM_ALBUM=0;
	private static final int MENU_ID_ATTACH_PHOTO_TAKE_PIC=1;
	private static final int MENU_ID_ATTACH_PHOTO_DELETE_PIC=2;
	
	/**
	 * Variables
	 */
	int nFeedbackType;
	int nCategoryID;
	int nWrongID;
	String strName;        //route name
	String strHeadline;
	/**
	 * The slot tapped most recently; onActivityResult writes its result into whichever view this
	 * holds when the decode finishes.
	 */
	private ImageView mCurrentView;
	/**
	 * Maps an image slot's view id to its Base64 JPEG, so each slot holds at most one upload.
	 * HashMap order decides the order of the images sent, not slot order.
	 */
	HashMap<Integer,String> uploadPhotos=new HashMap<Integer,String>();

	/**
	 * UI Components
	 */
	private EditText fieldComments;
	private EditText fieldEmail;
	/**
	 * Set just before the camera is launched and read back in the background decode, because the
	 * camera writes to this path rather than returning the image.
	 */
	private static Uri outputFileUri;
	
	private AdapterView.OnItemSelectedListener spinnerListener=new AdapterView.OnItemSelectedListener(){
		@Override
		public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
			// For example, picking position 2 gives TRANS_CATEGORY_BUS+2, so the order of
			// R.array.timetable_category must follow the numbering of the category ids.
			nCategoryID=Macro.TRANS_CATEGORY_BUS+position;   //category id is the base plus the selected position.
		}
		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			//do nothing here.
		}
	};
	
	private TextWatcher fieldRouteNameWatcher=new TextWatcher(){
		@Override
		public void onTextChanged(CharSequence s, int start, int before,int count) {		
		}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}
		@Override
		public void afterTextChanged(Editable s) {
			// In new-route mode the typed route name replaces the name taken from the intent;
			// startSendingFeedback requires it to be non-empty.
			strName=s.toString();
		}		
	};
	
	private TextWatcher fieldRouteCompanyWatcher=new TextWatcher(){
		@Override
		public void onTextChanged(CharSequence s, int start, int before,int count) {		
		}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}
		@Override
		public void afterTextChanged(Editable s) {
			// Holds the company text in new-route mode; WrongReportTask passes it to insertNew in
			// two argument positions.
			strHeadline=s.toString();
		}		
	};
	
	private AdapterView.OnItemClickListener mItemClickListener=new AdapterView.OnItemClickListener(){
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position,
				long id){
			((CheckedTextView) v).setChecked(true);
			@SuppressWarnings("unchecked")
			ArrayAdapter<String> adapter=(ArrayAdapter<String>) parent.getAdapter();
			// The selected problem text becomes the headline, and wrong reports are refused while
			// it is null or empty.
			strHeadline=adapter.getItem(position);
		}
	};
	

	private View.OnClickListener mPhotoClickListener=new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			final ImageView iv=(ImageView)v;
			mCurrentView=(ImageView)v;
			CharSequence[] items;
			
			// An empty slot offers two choices; a filled one adds delete as the third, so
			// positions 0 to 2 line up with the MENU_ID constants.
			if(iv.getDrawable()!=null)
			{
				items=new CharSequence[]
				       {getText(R.string.attach_photo_from_album_again),
					    getText(R.string.attach_photo_take_pic_again),
					    getText(R.string.attach_photo_delete_pic)};
			}
			else
			{
				items=new CharSequence[]
				       {getText(R.string.attach_photo_from_album),
					    getText(R.string.attach_photo_take_pic)};
			}
			AlertDialog.Builder builder=new AlertDialog.Builder(v.getContext());
			builder.setTitle(R.string.attach_photo)
			.setItems(items, new DialogInterface.OnClickListener(){

				@Override
				public void onClick(final DialogInterface dialog, final int which) {
					switch(which){
					case MENU_ID_ATTACH_PHOTO_FROM_ALBUM:{
						Intent apIntent=new Intent(Intent.ACTION_GET_CONTENT);
						apIntent.setType("image/*");
						startActivityForResult(apIntent,MENU_ID_ATTACH_PHOTO_FROM_ALBUM);
						
						break;
					}
					case MENU_ID_ATTACH_PHOTO_TAKE_PIC:{
						Intent takeIntent=new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
						// The directory must exist before the camera can write into it. Naming the
						// file after the current millisecond gives each capture a new file.
						File file = new File(Environment.getExternalStorageDirectory() + "/GotchaTransit_ReportFile");
						if (!file.exists()) {
							file.mkdir();
						}
						File tmpFile = new File(Environment.getExternalStorageDirectory() + "/GotchaTransit_ReportFile", String.valueOf(System.currentTimeMillis()) + ".jpg");
						outputFileUri=Uri.fromFile(tmpFile);
						takeIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
						startActivityForResult(takeIntent,MENU_ID_ATTACH_PHOTO_TAKE_PIC);
						
						break;
					}
					case MENU_ID_ATTACH_PHOTO_DELETE_PIC:{
						new AlertDialog.Builder(iv.getContext())
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setTitle(R.string.attach_photo_delete_pic)
						.setMessage(R.string.attach_photo_delete_pic_confirm)
						.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener(){

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Clearing the image and the map entry together keeps the shown
								// slots and the uploaded images in step, and the next tap offers
								// the two-item menu again.
								iv.setImageDrawable(null);
								uploadPhotos.remove(iv.getId());
							}							
						})
						.setNegativeButton(R.string.cancel, null)
						.show();
						
						break;
					}
					}
				}
			});
			builder.show();
		}
		
	};
	
	private View.OnClickListener mSendButtonClickListener=new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			new AlertDialog.Builder(v.getContext())
			.setIcon(android.R.drawable.ic_dialog_info)
			.setTitle(R.string.wrong_report_send_remind_title)
			.setMessage(R.string.wrong_report_send_remind)
			.setPositiveButton(R.string.wrong_report_send_confirmed,
				new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Validation runs only after this confirmation; if it fails, a toast is
						// shown and the screen stays open for editing.
						startSendingFeedback();						
					}					
			})
			.setNegativeButton(R.string.wrong_report_return_editing, null).show();
		}		
	};
	
	private View.OnClickListener mCancelButtonClickListener=new View.OnClickListener(){
		@Override
		public void onClick(View v){			
			AlertDialog.Builder builder=new AlertDialog.Builder(v.getContext());
			// Confirming either title finishes the activity, which leads to onDestroy removing any
			// captured photos.
			if(nFeedbackType==TYPE_NEW_ROUTE_FEEDBACK)
				builder.setTitle(R.string.new_route_feedback_cancel_confirm);
			else
				builder.setTitle(R.string.wrong_report_cancel_confirm);

			builder.setIcon(android.R.drawable.ic_dialog_alert)
			.setPositiveButton(R.string.yes,
			new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			})
			.setNegativeButton(R.string.no, null).show();
		}

	};
	
	/**Override Methods**/
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feedback_layout);
		
		//Retrieve Data from Intent
		Intent callerIntent=getIntent();
		// Missing extras fall back to a new-route report, the bus category and wrong id 0.
		nFeedbackType=callerIntent.getIntExtra(FEEDBACK_TYPE, TYPE_NEW_ROUTE_FEEDBACK);
		nCategoryID=callerIntent.getIntExtra(CATEGORY_ID,Macro.TRANS_CATEGORY_BUS);
		nWrongID=callerIntent.getIntExtra(WRONG_ID, 0);
		strName=callerIntent.getStringExtra(WRONG_NAME);   //the route name for timetable feedback data.
		
		if(nFeedbackType==TYPE_NEW_ROUTE_FEEDBACK)
			setTitle(R.string.new_route_feedback_title);
		else
			setTitle(strName);
		
		// Must come after the intent values are read, since the layout it builds depends on
		// nFeedbackType.
		setViews();
		
	}

	@Override
	public void onDestroy() {
		//clear the photos if there are any.
		String filePath=Environment.getExternalStorageDirectory()+"/GotchaTransit_ReportFile";
		File file=new File(filePath);
		// Files are deleted first because File.delete removes a directory only when it is empty,
		// so captured photos do not outlive the screen.
		if(file.exists()){
			File[] fileList=file.listFiles();
			if(fileList.length!=0)
			{
				for(int i=0;i<fileList.length;i++)
				{
					fileList[i].delete();
				}
			}
			file.delete();
		}
		super.onDestroy();
	}	//end Override Methods
	
	/**Additional helper methods**/
	private void setViews(){
		if(nFeedbackType==TYPE_NEW_ROUTE_FEEDBACK){
			// Only the new-route section is inflated from a ViewStub; the wrong-report section
			// already exists in the layout and is only made visible.
			View view=((ViewStub)findViewById(R.id.new_route_feedback_part)).inflate();
			
			TextView spinnerTitle=(TextView)view.findViewById(R.id.spinner_title);
			spinnerTitle.setText(R.string.new_route_category_spinner_title);

			TextView routeNameTitle=(TextView)view.findViewById(R.id.edittext_1_title);
			routeNameTitle.setText(Html.fromHtml(getString(R.string.new_route_route_name_edittext_title)));
			TextView routeCompanyTitle=(TextView)view.findViewById(R.id.edittext_2_title);
			routeCompanyTitle.setText(R.string.new_route_route_company_editext_title);
			
			Spinner spinner=(Spinner)view.findViewById(R.id.spinner);
			spinner.setPromptId(R.string.new_route_category_spinner_prompt);
			
			ArrayAdapter<String> adapter= new ArrayAdapter<String>(this,
					android.R.layout.simple_spinner_item,
					getResources().getStringArray(R.array.timetable_category));
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner.setAdapter(adapter);
			spinner.setOnItemSelectedListener(spinnerListener);
			// The category id itself is updated by spinnerListener whenever a selection is
			// reported.
			spinner.setSelection(0);      //default selection: the first category
			
			EditText fieldRouteName=(EditText)view.findViewById(R.id.editext_1_entry);
			fieldRouteName.setHint(R.string.new_route_route_name_edittext_hint);
			fieldRouteName.addTextChangedListener(fieldRouteNameWatcher);
			EditText fieldRouteCompany=(EditText)view.findViewById(R.id.editext_2_entry);
			fieldRouteCompany.setHint(R.string.new_route_route_company_editext_hint);
			fieldRouteCompany.addTextChangedListener(fieldRouteCompanyWatcher);
		}
		else {
			findViewById(R.id.wrong_report_part).setVisibility(View.VISIBLE);
			String[] strArray;
			if(nFeedbackType==TYPE_WRONG_LINE)
				strArray=getResources().getStringArray(R.array.itemsOfWrongLineProblem);
			else
				strArray=getResources().getStringArray(R.array.itemsOfWrongStopProblem);
			
			//convert the height of items(px) according to the density of device			
			final float scale=getResources().getDisplayMetrics().density;
			
			ListView mListView=(ListView)findViewById(R.id.problem_list);
			mListView.setAdapter(new ArrayAdapter(this,R.layout.list_item_radio,strArray));  
			// Fixes the list height to fit every item, so the list does not scroll inside the
			// page. For example, 3 items at density 2.0 give 3*(45*2.0+1)=273 px, where the +1
			// covers each divider.
			mListView.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT,(int) (strArray.length *(LIST_ITEM_HEIGHT*scale+1)))); //+1px for the height of divider
			mListView.setOnItemClickListener(mItemClickListener);
			// Single choice keeps one problem checked at a time, matching the single headline
			// value.
			mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		}
		fieldComments=(EditText)findViewById(R.id.problem_comments);
		fieldEmail=(EditText)findViewById(R.id.problem_email);
		
		//Set OnClickListeners for attached photos.
		ImageView ap1=(ImageView)findViewById(R.id.attched_photo_1);
		ImageView ap2=(ImageView)findViewById(R.id.attched_photo_2);
		ImageView ap3=(ImageView)findViewById(R.id.attched_photo_3);
		ap1.setOnClickListener(mPhotoClickListener);
		ap2.setOnClickListener(mPhotoClickListener);
		ap3.setOnClickListener(mPhotoClickListener);
		ap1.setTag(new Integer("1"));
		ap2.setTag(new Integer("2"));
		ap3.setTag(new Integer("3"));


		Button btnSend=(Button)findViewById(R.id.bottom_button_send);
		btnSend.setOnClickListener(mSendButtonClickListener);
		Button btnCancel=(Button)findViewById(R.id.bottom_button_cancel);
		btnCancel.setOnClickListener(mCancelButtonClickListener);

	}

	void startSendingFeedback(){
		if(nFeedbackType==TYPE_NEW_ROUTE_FEEDBACK)
		{
			// The checks run in this order: route name or problem, then email presence, then email
			// format. The first failure shows a toast and returns without sending.
			if(strName==null||strName.length()==0)
			{
				Toast.makeText(this, R.string.new_route_hint_need_route_name, Toast.LENGTH_SHORT).show();
				return;
			}
		}
		else
		{
			if(strHeadline==null||strHeadline.length()==0)
			{
				Toast.makeText(this, R.string.wrong_report_hint_need_problem, Toast.LENGTH_SHORT).show();
				return;
			}
		}
				
		String strIntro=fieldComments.getText().toString();
		String strEmail=fieldEmail.getText().toString();
		
		Pattern pattern=Pattern.compile(REGEX_EMAIL_VALIDATION, Pattern.CASE_INSENSITIVE);
		
		if(strEmail==null||strEmail.length()==0)
		{
			Toast.makeText(this, R.string.wrong_report_hint_need_email, Toast.LENGTH_SHORT).show();
			return;
		}
		else if(!pattern.matcher(strEmail).matches()){
			Toast.makeText(this, R.string.wrong_report_hint_invalid_email, Toast.LENGTH_SHORT).show();
			return;
		}
		
		// Collects one encoded image per filled slot; with no photos the array is empty.
		ArrayList<String> listPhotos=new ArrayList<String>(uploadPhotos.values());
		String[] images=new String[listPhotos.size()];
		images=listPhotos.toArray(images);	
		
		// Images travel through the constructor, while the comment and email become
		// doInBackground's params[0] and params[1].
		WrongReportTask task=new WrongReportTask(images);
		task.execute(strIntro,strEmail);

	}
	
	/* Decodes the picked or captured photo in the background and stores it for upload */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed picks are ignored, so the slot keeps whatever it showed before.
		if(resultCode==RESULT_OK){
			// Copied into a final local so the anonymous task can tell album and camera results
			// apart.
			final int Choose_Photo_Method=requestCode;
			AsyncTask<Intent,Void,Object[]> task=new AsyncTask<Intent,Void,Object[]>(){
				private Dialog mDialog;
				@Override
				protected void onPreExecute() {
					mDialog=Macro.createDialog(FeedbackActivity.this, Macro.DIALOG_PROGRESS);   //progress dialog
					((ProgressDialog)mDialog).setMessage("圖片處理中，請稍候");
					mDialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
						@Override
						public void onDismiss(DialogInterface dialog) {
							// Dismissing the progress dialog cancels the task, so onPostExecute
							// does not run and the slot and uploadPhotos stay unchanged.
							cancel(true);
						}
					});
					mDialog.show();
				}
				
				@Override
				protected Object[] doInBackground(Intent... params) {
					Intent data=params[0];
					Bitmap bmpData_update = null, bmpData_setImage = null;
					
					// The content stream is reopened for every decode because a consumed
					// InputStream cannot be read again.
					if(Choose_Photo_Method==MENU_ID_ATTACH_PHOTO_FROM_ALBUM)   //Choose photo from galleries.
					{						
						try{
							Uri uri=data.getData();
							if(uri!=null)
							{
								InputStream image_stream=getContentResolver().openInputStream(uri);
								BitmapFactory.Options options=new BitmapFactory.Options();
								options.inJustDecodeBounds=true;
								bmpData_update=BitmapFactory.decodeStream(image_stream, null, options);
								image_stream.close();
								
								image_stream=getContentResolver().openInputStream(uri);
								options=new BitmapFactory.Options();
								options.inJustDecodeBounds=true;
								bmpData_setImage=BitmapFactory.decodeStream(image_stream, null, options);
								image_stream.close();
								
								// Two downscaled copies are decoded from the same image: half size
								// for upload and quarter size for display. For example, a
								// 2000x1500 photo gives a 1000x750 upload and a 500x375 thumbnail.
								image_stream=getContentResolver().openInputStream(uri);
								options=new BitmapFactory.Options();
								options=getBitmapOptions(2);
								bmpData_update=BitmapFactory.decodeStream(image_stream, null, options);
								image_stream.close();
								
								image_stream=getContentResolver().openInputStream(uri);
								options=getBitmapOptions(4);
								bmpData_setImage=BitmapFactory.decodeStream(image_stream, null, options);
								image_stream.close();
							}
						}							
						catch (FileNotFoundException e) {
							Log.e(TAG,"Get gallery result error - file not found.",e);
						}													
						catch (Exception e) {
							Log.e(TAG, "", e);
						}							
					}
					else if(Choose_Photo_Method==MENU_ID_ATTACH_PHOTO_TAKE_PIC) //Take a photo
					{
						BitmapFactory.Options options;
						// Reads back the file the camera wrote at the path saved before launch,
						// decoding it at the same two sample sizes as album photos.
						String filePath=outputFileUri.getPath();										
						options=new BitmapFactory.Options();
						options=getBitmapOptions(2);
						bmpData_update=BitmapFactory.decodeFile(filePath,options);
						
						options=new BitmapFactory.Options();
						options=getBitmapOptions(4);
						bmpData_setImage=BitmapFactory.decodeFile(filePath, options);										
					}
					
					String strImageBase64=null;
					// If decoding failed, the string stays null and no upload entry is added.
					// Otherwise the upload bitmap is re-encoded as JPEG at full quality and then
					// Base64-encoded.
					if(bmpData_update!=null)
					{
						ByteArrayOutputStream baos=new ByteArrayOutputStream();
						bmpData_update.compress(Bitmap.CompressFormat.JPEG,100, baos);
						strImageBase64=Base64.encode(baos.toByteArray());
					}
									
					return new Object[]{bmpData_setImage,strImageBase64};
				}
				
				@Override
				protected void onPostExecute(Object[] result) {
					try{
						mDialog.dismiss();					
					}catch(IllegalArgumentException  ex){
						//the dialog may already be detached from the window.
					}
					// Index 0 is the thumbnail for display and index 1 is the encoded upload,
					// matching the array built in doInBackground.
					if(result[0]!=null)
					{
						mCurrentView.setImageBitmap((Bitmap)result[0]); 
					}
					
					if(result[1]!=null)
					{
						//pair the encoded photo with the id of the view it was attached to
						uploadPhotos.remove(mCurrentView.getId());
						// Putting the entry under the same view id replaces any earlier photo in
						// that slot, so re-attaching never adds a second image.
						uploadPhotos.put(mCurrentView.getId(),(String)result[1]);
					}
				}				
			};
			task.execute(new Intent[]{data});
		}
	} //end onActivityResult
	
	/**
	 * inSampleSize makes the decoder skip pixels, so a scale of 2 halves each dimension and a
	 * scale of 4 quarters it. The purgeable and shareable flags let the platform reclaim the
	 * bitmap's pixel memory.
	 */
	public BitmapFactory.Options getBitmapOptions(int scale)
	{
		 BitmapFactory.Options options=new BitmapFactory.Options();
		 options.inPurgeable=true;
		 options.inInputShareable=true;
		 options.inSampleSize=scale;
		 return options;
	}
	
	/**
	 * Shows a progress dialog, sends the report on a background thread through WebSearch, then
	 * reports success or failure in a toast and closes the screen.
	 */
	class WrongReportTask extends AsyncTask<String,Void,Boolean>{
		private Dialog mDialog;
		private String[] images;
		
		public WrongReportTask(String[] images){
			this.images=images;
		}

		@Override
		protected void onPreExecute(){
			mDialog=Macro.createDialog(FeedbackActivity.this, Macro.DIALOG_PROGRESS);   //progress dialog
			mDialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
				@Override
				public void onDismiss(DialogInterface dialog) {
					// Dismissing the dialog cancels the task; onCancelled then runs instead of
					// onPostExecute, so no toast is shown and the activity stays open.
					WrongReportTask.this.cancel(true);
				}
			});
			mDialog.show();
		}
		
		protected void onCancelled()
		{
			Log.v("WrongReportTask","WrongReportTask is cancelled by user.");
		}
		
		@Override
		protected Boolean doInBackground(String... params) {
			String strIntro=params[0];
			String strEmail=params[1];
			
			boolean result;
			
			WebSearch ws=new WebSearch(FeedbackActivity.this);
			// A new-route report sends the typed name, the company text and the spinner category.
			// A wrong report also sends the report type and the entry id from the intent.
			if(nFeedbackType==TYPE_NEW_ROUTE_FEEDBACK) //Sending New Route Feedback:
				result=ws.insertNew(strName, strHeadline, strHeadline, nCategoryID, strIntro, strEmail, images);			
			else
				result=ws.insertFB(nFeedbackType, nWrongID, strName, strHeadline, nCategoryID, strIntro, strEmail, images);
			return result;
		}

		@Override
		protected void onPostExecute(Boolean result){
			try{
				mDialog.dismiss();									
			}catch(IllegalArgumentException ex){
				//the dialog may already be detached from the window.
			}
			
			// Unboxes the Boolean returned by doInBackground, which is always a non-null value
			// here.
			boolean feedbackSuccess=result;
			int messageId;
			if(nFeedbackType==TYPE_NEW_ROUTE_FEEDBACK)
				messageId=(feedbackSuccess)? R.string.new_route_feedback_hint_success : R.string.new_route_feedback_hint_fail;
			else
				messageId=(feedbackSuccess)? R.string.wrong_report_hint_success : R.string.wrong_report_hint_fail;

			// The activity finishes after either message, so a failed report has to be started
			// again from the caller.
			Toast.makeText(FeedbackActivity.this,messageId, Toast.LENGTH_LONG).show();
			
			//finish regardless of the result
			finish();

		}
		
	}  //end class WrongReportTask
				
}
