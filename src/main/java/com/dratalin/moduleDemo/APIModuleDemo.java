/*
 * Exposes image picking and uploading to JavaScript in a web view. choice opens a multi-image
 * picking activity, and Takingone offers a dialog to pick from the gallery or take a photo. Picker
 * results come back as JSON and go straight to the stored callback. A camera shot is compressed,
 * queued in mImageList and uploaded one file at a time through mHandler. Each WHAT_START uploads
 * the next path, and each successful reply adds its "ok" value to mList and posts WHAT_START
 * again, until the queue is drained and both lists go to the callback.
 */
package com.dratalin.moduleDemo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.dratalin.ImageChoiceActivity;
import com.dratalin.multicheckgallery.ImageModel;
import com.dratalin.utils.BitmapUtils;
import com.dratalin.utils.CommonUtil;
import com.dratalin.utils.FileUtils;
import com.dratalin.utils.PermissionUtils;
import com.dratalin.utils.PhotoBitmapUtils;
import com.uzmap.pkg.openapi.APICloud;
import com.uzmap.pkg.uzcore.UZResourcesIDFinder;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;
import com.uzmap.pkg.uzkit.request.APICloudHttpClient;
import com.uzmap.pkg.uzkit.request.HttpParams;
import com.uzmap.pkg.uzkit.request.HttpPost;
import com.uzmap.pkg.uzkit.request.HttpResult;
import com.uzmap.pkg.uzkit.request.RequestCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class APIModuleDemo extends UZModule {

	private static final String TAG = "APIModuleDemo";
	/**
	 * Request code for the multi-image picker, matched in onActivityResult.
	 */
	static final int ACTIVITY_REQUEST_CODE_A = 100;// 选择图片的页面

	/**
	 * Callback of the latest JavaScript call; after its one success it is set to null, so a later
	 * result with no pending call is ignored.
	 */
	private UZModuleContext mJsCallback;
	private AlertDialog.Builder mAlert;
	/**
	 * Camera output file, set before capture and read back in onActivityResult.
	 */
	private String curPhotoPath = "";
	private static final int RESULT_CAMERA = 300;// 照相后保存返回
	private static final int RESULT_GALLERY = 200;//从相册选择图片返回
	private Vibrator mVibrator;
	private View rootview = null;
	private RelativeLayout.LayoutParams rlp;
	private String uploadflowUrl = "";
	/**
	 * Selects the reply keys: allimgjs/alllocalpath when true, oneimgjs/onelocalpath when false.
	 */
	private boolean typeAll = true;
	/**
	 * Upload queue; mList gathers the returned values so that mList[i] belongs to mImageList[i],
	 * and position indexes the next file to send.
	 */
	private ArrayList<ImageModel> mImageList = new ArrayList<ImageModel>();
	private List<String> mList = new ArrayList<String>();
	private int position = 0;

	private static final int WHAT_START = 1;
	private static final int WHAT_STOP = 2;
	/**
	 * Runs each upload step on the handler's thread, one per message, so uploads are strictly
	 * sequential.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case WHAT_START:

					// position advances before the reply arrives, so the next WHAT_START picks the
					// following file. With one photo: 0 < 1, upload, position becomes 1; the reply
					// posts WHAT_START, 1 < 1 fails, and the reply is sent.
					if (position < mImageList.size()) {
						String imageurl = mImageList.get(position).getPath();
						sendImage(imageurl);
						position++;
					} else {
						if (mList != null && mJsCallback != null) {
							JSONObject ret = new JSONObject();
							JSONArray jsonArray = new JSONArray();
							JSONArray jsonArray1 = new JSONArray();
							for (int i = 0; i < mList.size(); i++) {

								jsonArray.put(mList.get(i));
								jsonArray1.put(mImageList.get(i).getPath());
								Log.d(TAG, "handleMessage: " + mList.get(i) + " == " + mImageList.get(i).getPath());
							}
							try {
								if (typeAll) {
									ret.put("allimgjs", jsonArray);
									ret.put("alllocalpath", jsonArray1);
								} else {
									ret.put("oneimgjs", jsonArray);
									ret.put("onelocalpath", jsonArray1);
								}
								mJsCallback.success(ret, true);
								mJsCallback = null;
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						// Reset so the next batch starts empty, then remove the progress overlay.
						position = 0;
						mImageList.clear();
						mList.clear();
						removeViewFromCurWindow(rootview);
					}
					break;
				// Failure: the batch is dropped without calling the callback, and the error panel
				// shows for 1500 ms.
				case WHAT_STOP:
					position = 0;
					mImageList.clear();
					mList.clear();
					removeViewFromCurWindow(rootview);

					//加载图片失败显示
					int resLayoutID = UZResourcesIDFinder.getResLayoutID("view_image_progress");
					// show=false makes createItemRootView display the error panel instead of the
					// progress one.
					rootview = createItemRootView(null, resLayoutID, false);
					rlp = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
					insertViewToCurWindow(rootview, rlp);

					runOnUiThreadDelay(new Runnable() {
						@Override
						public void run() {
							removeViewFromCurWindow(rootview);
						}
					}, 1500);
					break;
			}

		}
	};

	/**
	 * Sets up APICloud and the HTTP client singleton that sendImage later reaches through
	 * instance().
	 */
	public APIModuleDemo(UZWebView webView) {
		super(webView);
		APICloud.initialize(mContext);
		APICloudHttpClient.createInstance(mContext);
	}

	/**
	 * Passes uploadflowUrl and maxstr from the JavaScript call to the picker with typeAll true;
	 * the picker's JSON returns under ACTIVITY_REQUEST_CODE_A.
	 */
	public void jsmethod_choice(UZModuleContext moduleContext) {
		typeAll = true;
		this.mJsCallback = moduleContext;
		Intent intent = new Intent(getContext(), ImageChoiceActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("uploadflowUrl", moduleContext.optString("uploadflowUrl"));
		bundle.putBoolean("typeAll", true);
		bundle.putInt("maxstr", moduleContext.optInt("maxstr"));
		intent.putExtras(bundle);
		startActivityForResult(intent, ACTIVITY_REQUEST_CODE_A);
		position = 0;
		mImageList.clear();
		mList.clear();
	}

	/**
	 * The upload URL is kept in a field because the camera path uploads later through sendImage,
	 * outside this call.
	 */
	public void jsmethod_Takingone(UZModuleContext moduleContext) {
		typeAll = false;
		this.mJsCallback = moduleContext;
		uploadflowUrl = moduleContext.optString("uploadflowUrl");
		new AlertDialog.Builder(mContext).setItems(new String[]{"从相册选择", "拍照"}, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case 0:
						Intent intent = new Intent(getContext(), ImageChoiceActivity.class);
						Bundle bundle = new Bundle();
						bundle.putString("uploadflowUrl", uploadflowUrl);
						bundle.putBoolean("typeAll", false);
						// A maxstr of 1 lets the picker return a single image.
						bundle.putInt("maxstr", 1);
						intent.putExtras(bundle);
						startActivityForResult(intent, RESULT_GALLERY);
						try {
							position = 0;
							mImageList.clear();
							mList.clear();
						} catch (Exception e) {
							e.printStackTrace();
						}
						break;
					case 1:
						// If the permission is not yet granted, a request is made and this tap
						// does nothing more; the user must choose Take photo again.
						if (checkPermissionsAll(PermissionUtils.CAMERA)) {
							// A timestamped name gives each capture its own file.
							String filename = System.currentTimeMillis() + ".jpg";
							File tempFile = FileUtils.createTmpFile(FileUtils.getTempPath(mContext), filename);
							if (tempFile != null && tempFile.exists()) {
								curPhotoPath = tempFile.getPath();
								Intent intentPhoto = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
									ContentValues contentValues = new ContentValues(1);
									contentValues.put(MediaStore.Images.Media.DATA, tempFile.getAbsolutePath());
									Uri uri = mContext.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
									intentPhoto.putExtra(MediaStore.EXTRA_OUTPUT, uri);
								} else {
									intentPhoto.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tempFile));
								}
								startActivityForResult(intentPhoto, RESULT_CAMERA);
							}
						}
						break;
				}
			}
		}).create().show();
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed results are ignored, and mJsCallback stays set.
		if (resultCode == Activity.RESULT_OK) {
			// Fresh lists, so the camera upload starts from an empty queue.
			mImageList = new ArrayList<ImageModel>();
			mList = new ArrayList<String>();
			switch (requestCode) {
				case RESULT_CAMERA:
					saveImage(curPhotoPath);
					break;
				case RESULT_GALLERY: {
					// The picker returns its JSON in the "result" extra, which is forwarded
					// unchanged.
					String json = data.getStringExtra("result");
					if (json != null && mJsCallback != null) {
						try {
							JSONObject result = new JSONObject(json);
							Log.i("jsonobjcet", "" + result.toString());
							mJsCallback.success(result, true);
							mJsCallback = null;
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
				break;
				case ACTIVITY_REQUEST_CODE_A: {
					String json = data.getStringExtra("result");
					if (json != null && mJsCallback != null) {
						try {
							JSONObject result = new JSONObject(json);
							Log.i("jsonobjcet", "" + result.toString());
							mJsCallback.success(result, true);
							mJsCallback = null;
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
				break;
			}
		}
	}

	/**
	 * The first decode reads only the bounds. A sample size for 1080x1920 is then chosen, and the
	 * full decode is rotated by the degree read from the file before a compressed copy is written.
	 */
	private void saveImage(String path) {
		// 压缩并旋转拍摄的照片
		if (!CommonUtil.isBlank(path)) {
			try {
				int degree = PhotoBitmapUtils.readPictureDegree(path);
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(path, options);

				options.inSampleSize = BitmapUtils.calculateInSampleSize(options, 1080, 1920);
				options.inJustDecodeBounds = false;
				Bitmap bt = BitmapFactory.decodeFile(path, options);

				bt = PhotoBitmapUtils.rotateImageView(degree, bt);

				final String path_cut = "IMAGE_" + System.currentTimeMillis() + ".jpg";
				File fileCut = FileUtils.createTmpFile(FileUtils.getTempPath(mContext), path_cut);

				FileUtils.compressBmpToFile(bt, fileCut, 600);
				ImageModel mCurrentModel = new ImageModel(null, fileCut.getPath(), true);
				mImageList.add(mCurrentModel);

				// Shows the progress overlay and starts the upload queue.
				if (mImageList.size() > 0) {
					rootview = createItemRootView(null, UZResourcesIDFinder.getResLayoutID("view_image_progress"), true);
					rlp = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
					insertViewToCurWindow(rootview, rlp);
					mHandler.sendEmptyMessage(WHAT_START);

				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Posts the file as the multipart field "file" to uploadflowUrl with a 60-second timeout. The
	 * reply is handled asynchronously in onFinish and must be JSON with a string "ok".
	 */
	public void sendImage(String path) {
		Log.d(TAG, "sendImage: path " + path);
		try {
			File file = new File(path);
			HttpParams params = new HttpParams();
			params.addFile("file", file.getAbsolutePath());
			HttpPost post = new HttpPost(uploadflowUrl, params);
			post.setTimeout(60 * 1000);
			post.setCallback(new RequestCallback() {

				@Override
				public void onFinish(HttpResult result) {
					Log.d(TAG, "onFinish: result.data " + result.data);
					// A blank response (the upload failed or the body is empty) ends the batch
					// through WHAT_STOP, as an unparsable reply does.
					if (!CommonUtil.isBlank(result.data)) {
						String mediaUrl;
						try {
							// A missing "ok" key or a non-JSON body throws, and the catch below
							// ends the batch through WHAT_STOP.
							mediaUrl = new JSONObject(result.data).getString("ok");
							Log.d(TAG, "sendImage: mediaUrl " + mediaUrl);
							mList.add(mediaUrl);
							mHandler.sendEmptyMessage(WHAT_START);
						} catch (Exception e) {
							e.printStackTrace();
							mHandler.sendEmptyMessage(WHAT_STOP);
						}
					} else {
						mHandler.sendEmptyMessage(WHAT_STOP);
					}
				}
			});
			APICloudHttpClient.instance().request(post);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The layout must contain the ids progress and error; show picks which of the two is visible.
	 */
	private View createItemRootView(ViewGroup parent, int resLayoutID,boolean show) {
		View view = View.inflate(getContext(), resLayoutID, parent);
		LinearLayout progress = view.findViewById(UZResourcesIDFinder.getResIdID("progress"));
		LinearLayout error = view.findViewById(UZResourcesIDFinder.getResIdID("error"));
		if (show) {
			error.setVisibility(View.GONE);
			progress.setVisibility(View.VISIBLE);
		} else {
			progress.setVisibility(View.GONE);
			error.setVisibility(View.VISIBLE);
		}
		return view;
	}

	@Override
	protected void onClean() {
		if (mAlert != null) {
			mAlert = null;
		}
		if (mJsCallback != null) {
			mJsCallback = null;
		}
	}


	/**
	 * Returns true below M or when already granted; otherwise it requests the permission with
	 * request code 1 and returns false.
	 */
	public boolean checkPermissionsAll(String permissions) {
		boolean flag = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (!PermissionUtils.checkPermissionAllGranted(mContext, permissions)) {
				PermissionUtils.requestPermissions(mContext, permissions, 1);
				flag = false;
			}
		}
		return flag;
	}

}
