/*
 * Shows the device's images in a grid, lets the user tick up to a maximum count, then compresses
 * each ticked image to a temporary JPEG and uploads the files one after another. Its result is a
 * JSON string of the returned URLs and the local paths. onCreate reads the extras and checks
 * storage permission, and init builds the grid, its adapter and the listeners. The confirm tap
 * starts a thread that fills sendList through saveImage and then posts WHAT_START. Each WHAT_START
 * uploads the next entry through sendImage, whose callback appends to urlList and posts WHAT_START
 * again, until position reaches the end of sendList and the activity finishes with the JSON.
 */
package com.dratalin;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dratalin.multicheckgallery.ImageModel;
import com.dratalin.multicheckgallery.ImageWork;
import com.dratalin.multicheckgallery.Utils;
import com.dratalin.utils.BitmapUtils;
import com.dratalin.utils.CommonUtil;
import com.dratalin.utils.FileUtils;
import com.dratalin.utils.PermissionUtils;
import com.uzmap.pkg.uzcore.UZResourcesIDFinder;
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

public class ImageChoiceActivity extends Activity implements View.OnClickListener {

    private GridView mGridView;
    /**
     * mImageList holds every image from Utils.getImages, and mImageListSelect holds the same
     * ImageModel objects that are ticked, in tap order.
     */
    private ArrayList<ImageModel> mImageList, mImageListSelect;
    private ImageWork mImageWork;
    private LayoutInflater mLayoutInflater;
    private TextView confirm;
    private String uploadflowUrl = "";
    private int maxstr = 0;
    private boolean typeAll = true;
    /**
     * Counts ticked images; the item click handler changes it together with mImageListSelect, so
     * the two stay equal in size.
     */
    int count = 0;

    private static final int WHAT_START = 1;
    private static final int WHAT_STOP = 2;

    private static final String TAG = "ImageChoiceActivity";
    private static final int RESULT_STORAGE = 100;
    /**
     * Paths of the compressed temp files in selection order, with "" for an image whose
     * compression threw; written by the background thread before WHAT_START is posted.
     */
    private List<String> sendList = new ArrayList<>();
    /**
     * One entry per upload response, in the same order as sendList, holding "" when the response
     * is blank or cannot be read.
     */
    private List<String> urlList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(UZResourcesIDFinder.getResLayoutID("activity_image_choice"));
        findViewById(UZResourcesIDFinder.getResIdID("back")).setOnClickListener(this);
        findViewById(UZResourcesIDFinder.getResIdID("cancel")).setOnClickListener(this);
        Bundle bundle = getIntent().getExtras();
        uploadflowUrl = bundle.getString("uploadflowUrl");
        // getInt returns 0 when the extra is absent, and with maxstr 0 any unticked image only
        // produces the toast.
        maxstr = bundle.getInt("maxstr");
        typeAll = bundle.getBoolean("typeAll");
        // When permission is still missing, init runs later from onRequestPermissionsResult once
        // the user grants it.
        if (checkPermissionsAll(PermissionUtils.STORAGE, RESULT_STORAGE)) {
            init();
        }
    }

    private void init() {
        int viewid = UZResourcesIDFinder.getResIdID("gv_main");
        int progressid = UZResourcesIDFinder.getResIdID("progress");
        mGridView = findViewById(viewid);
        progress = findViewById(progressid);
        mImageWork = new ImageWork(this);
        mLayoutInflater = LayoutInflater.from(this);
        mImageList = Utils.getImages(this);
        mImageListSelect = new ArrayList<>();

        mAdapter = new Adapter();
        mGridView.setAdapter(mAdapter);

        //滚动时停止加载
        mGridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                // Loading pauses only during a fling on versions before Honeycomb; any other
                // scroll state resumes it.
                if (scrollState == SCROLL_STATE_FLING) {
                    if (!Utils.hasHoneycomb()) {
                        mImageWork.setPauseWork(true);
                    }
                } else {
                    mImageWork.setPauseWork(false);
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2) {

            }
        });

        //GridView的点击事件
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Taps come in three outcomes: a ticked image is unticked at any count, an
                // unticked one is ticked while below the limit, and an unticked one at the limit
                // only shows the toast. Example with maxstr 3 and count 3: tapping a ticked image
                // drops count to 2.
                if (count >= maxstr && !mImageList.get(position).getIsChecked()) {
                    Toast.makeText(getApplication(), "图片选择完成", Toast.LENGTH_SHORT).show();
                } else if (count >= maxstr && mImageList.get(position).getIsChecked()) {
                    count--;
                    mImageList.get(position).setIsChecked(false);
                    mImageListSelect.remove(mImageList.get(position));
                } else if (count < maxstr && !mImageList.get(position).getIsChecked()) {
                    count++;
                    mImageList.get(position).setIsChecked(true);
                    mImageListSelect.add(mImageList.get(position));
                } else if (count < maxstr && mImageList.get(position).getIsChecked()) {
                    count--;
                    mImageList.get(position).setIsChecked(false);
                    mImageListSelect.remove(mImageList.get(position));
                }
                // The label reads like "2/9 完成" and turns red once at least one image is ticked.
                if (count > 0) {
                    confirm.setTextColor(Color.RED);
                } else {
                    confirm.setTextColor(Color.GRAY);
                }
                confirm.setText(count + "/" + maxstr + " 完成");
                mAdapter.notifyDataSetChanged();//更新适配器
            }
        });

        // confirm is looked up after the item listener is set, which works because that listener
        // reads the field only when a tap arrives.
        confirm = findViewById(UZResourcesIDFinder.getResIdID("confirm"));
        confirm.setText("0/" + maxstr + " 完成");
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                if (mImageListSelect.size() > 0) {
                    // Compressing runs off the main thread. The progress view is shown through
                    // view.post because views may only be changed on the main thread. It works on a
                    // copy of the selection, which taps on the grid may change meanwhile, and a
                    // second tap on confirm starts no second compression and upload chain.
                    final List<ImageModel> selected = new ArrayList<>(mImageListSelect);
                    view.setOnClickListener(null);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            view.post(new Runnable() {
                                @Override
                                public void run() {
                                    progress.setVisibility(View.VISIBLE);
                                }
                            });
                            // saveImage skips blank paths without adding an entry, so sendList can
                            // be shorter than the selection.
                            for (ImageModel imageModel : selected) {
                                saveImage(imageModel.getPath());
                            }

                            Log.d(TAG, "run: sendList "+ sendList.size());
                            // mHandler was created on the main thread, so the upload chain and the
                            // final finish() run there.
                            mHandler.sendEmptyMessage(WHAT_START);
                        }
                    }).start();

                } else {
                    Toast.makeText(getApplication(), "请选择图片", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void saveImage(String imgPath) {
        if (!CommonUtil.isBlank(imgPath)) {
            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // This first decode reads only the dimensions, without allocating pixels, so the
                // sample size can be worked out before the real decode.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(imgPath, options);

                int reqWidth = 1080;
                int reqHeight = 1920;
                // The sample size is taken from the bounds against a 1080 by 1920 target and
                // shrinks the bitmap as it is decoded.
                options.inSampleSize = BitmapUtils.calculateInSampleSize(options,
                        reqWidth, reqHeight);

                options.inJustDecodeBounds = false;

                Bitmap bitmap = BitmapFactory.decodeFile(imgPath, options);
                String imgFileName = "IMAGE_" + System.currentTimeMillis() + ".jpg";
                File tmpFile = FileUtils.createTmpFile(FileUtils.getTempPath(getApplication()), imgFileName);
                FileUtils.compressBmpToFile(bitmap, tmpFile, 600);

                // Entries are appended in the order of the loop over the copied selection, which
                // keeps local paths aligned with the later upload order.
                sendList.add(tmpFile.getPath());
            } catch (Exception e) {
                e.printStackTrace();
                // A failed image still takes a slot, so that later images keep their positions and
                // sendImage still receives an entry.
                sendList.add("");
            }

        }
    }

    /**
     * Index of the next sendList entry to upload; the handler moves it forward right after
     * starting each upload.
     */
    private int position = 0;
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case WHAT_START: {
                    // Example with two entries: the first message uploads entry 0 and sets
                    // position to 1. Its callback posts again and entry 1 is uploaded. The third
                    // message finds position 2 equal to the size and builds the result.
                    if (position < sendList.size()) {
                        sendImage(sendList.get(position));
                        position++;
                    } else {
                        JSONObject object = new JSONObject();
                        JSONArray urlJs = new JSONArray();
                        JSONArray localpathJS = new JSONArray();
                        // Each upload adds exactly one urlList entry, so by now urlList and
                        // sendList have the same length and index j pairs a URL with its local
                        // path.
                        for (int j = 0; j < urlList.size(); j++) {
                            urlJs.put(urlList.get(j));
                            localpathJS.put(sendList.get(j));
                        }
                        try {
                            // typeAll only picks the key names, giving either allimgjs and
                            // alllocalpath or oneimgjs and onelocalpath.
                            if (typeAll) {
                                object.put("allimgjs", urlJs);
                                object.put("alllocalpath", localpathJS);
                            } else {
                                object.put("oneimgjs", urlJs);
                                object.put("onelocalpath", localpathJS);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        progress.setVisibility(View.GONE);
                        Intent intent = new Intent();
                        intent.putExtra("result", object.toString());
                        // The caller receives the JSON as a string under the "result" extra
                        // together with RESULT_OK.
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                }
                break;
                // WHAT_STOP resets the upload index and empties the grid's list.
                case WHAT_STOP: {
                    position = 0;
                    mImageList.clear();
                }
                break;
                default:
                    break;
            }
        }
    };

    public void sendImage(String imgPath) {

        try {
            final File file = new File(imgPath);
            HttpParams params = new HttpParams();
            // The file goes out as the multipart field "file" in a POST to uploadflowUrl, with a
            // 60 second timeout.
            params.addFile("file", file.getAbsolutePath());
            HttpPost post = new HttpPost(uploadflowUrl, params);
            post.setTimeout(60000);
            post.setCallback(new RequestCallback() {
                @Override
                public void onFinish(HttpResult result) {
                    Log.d(TAG, "onFinish: result.data " + result.data);
                    if (!CommonUtil.isBlank(result.data)) {
                        try {
                            JSONObject jsonObject = new JSONObject(result.data);
                            // The response must be a JSON object whose "ok" field is a string URL;
                            // a missing field or bad JSON throws and falls into the catch below.
                            String imgUrl = jsonObject.getString("ok");
                            urlList.add(imgUrl);
                            // Every branch of onFinish appends exactly one urlList entry and posts
                            // WHAT_START, which keeps the chain moving and the lists aligned.
                            mHandler.sendEmptyMessage(WHAT_START);
                        } catch (Exception e) {
                            e.printStackTrace();
                            urlList.add("");
                            mHandler.sendEmptyMessage(WHAT_START);
                            Log.d(TAG, "onFinish: Exception ");
                        }
                    } else {
                        urlList.add("");
                        mHandler.sendEmptyMessage(WHAT_START);
                    }


                }
            });
            APICloudHttpClient.instance().request(post);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private Adapter mAdapter;
    private View progress;

    @Override
    public void onClick(View view) {
        // Back and cancel both finish without calling setResult, so the caller gets the default
        // RESULT_CANCELED.
        int backid = UZResourcesIDFinder.getResIdID("back");
        int cancelid = UZResourcesIDFinder.getResIdID("cancel");
        if (view.getId() == backid) {
            finish();
        } else if (view.getId() == cancelid) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // progress stays null when init never ran, for example when the permission request is
        // still open.
        if (progress != null) {
            progress.setVisibility(View.GONE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.d(TAG, "onRequestPermissionsResult: " + requestCode);
        if (requestCode == RESULT_STORAGE) {
            boolean granted = true;
            // Every entry of PermissionUtils.storage must be granted in order, otherwise the
            // activity closes without a result.
            for (int i = 0; i < PermissionUtils.storage.length; i++) {
                // an interrupted request delivers fewer results than were asked for
                if (i >= grantResults.length || grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                    break;
                }
            }
            if (granted) {
                init();
            } else {
                finish();
            }
        }
    }

    public boolean checkPermissionsAll(String permissions, int requestCode) {
        // Below Android M, permissions are granted at install time, so the method returns true at
        // once. Otherwise it returns false after starting the request, and the answer arrives in
        // onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !PermissionUtils.checkPermissionAllGranted(
                this, permissions
        )) {
            PermissionUtils.requestPermissions(this, permissions, requestCode);
            return false;
        }
        return true;
    }

    /**
     * The adapter reads mImageList directly, so calling notifyDataSetChanged after a tap redraws
     * the check marks from each model's checked flag.
     */
    private class Adapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mImageList.size();
        }

        @Override
        public Object getItem(int position) {
            return mImageList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            final ImageModel imageModel = (ImageModel) getItem(position);
            final String imageUrl = imageModel.getPath();
            // A recycled cell keeps its ViewHolder in the tag, so the inflation and the view
            // lookups happen only once per cell.
            if (convertView == null) {
                holder = new ViewHolder();
                int layoutID = UZResourcesIDFinder.getResLayoutID("imageview");
                int imageViewID = UZResourcesIDFinder.getResIdID("iv_imageView");
                int cb_imageViewID = UZResourcesIDFinder.getResIdID("cb_imageview");
                convertView = mLayoutInflater.inflate(layoutID, null);
                holder.imageView = convertView.findViewById(imageViewID);
                holder.cb_imageView = convertView.findViewById(cb_imageViewID);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // The check mark is set on every bind, because a recycled cell may still show the
            // state of the image it displayed before.
            if (imageModel.getIsChecked()) {
                int checkDrawable = UZResourcesIDFinder.getResDrawableID("btn_check_dark");
                holder.cb_imageView.setBackgroundResource(checkDrawable);
            } else {
                int checkDrawable = UZResourcesIDFinder.getResDrawableID("btn_check_light");
                holder.cb_imageView.setBackgroundResource(checkDrawable);
            }

            // The image is loaded by its path into the reused view; during a fling, whether it
            // loads is governed by the pause flag set in the scroll listener.
            mImageWork.loadImage(imageUrl, holder.imageView);
            Log.i("Imagepath", "Imagepath" + imageUrl);
            return convertView;
        }

        class ViewHolder {
            ImageView imageView;
            ImageView cb_imageView;
        }
    }
}
