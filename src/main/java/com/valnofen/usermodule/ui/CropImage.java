/*
 * Runs the avatar flow as a chain of activity requests. takePicture or openGallery starts a camera
 * or picker, onActivityResult passes the returned image to startCrop, and the crop result ends in
 * onCropOk. The host must route its onActivityResult through here, and must use the Fragment
 * overload when the request was started from a Fragment, so that the crop is launched from the
 * same place. A non-OK result, missing gallery data or no app to handle a request all end in
 * onCancel. The crop file has one fixed name in the cache dir, so every crop overwrites the
 * previous one.
 */
package com.valnofen.usermodule.ui;

import android.app.Activity;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import com.goyourfly.ln.Ln;

import java.io.File;

/**
 * 选择头像：拍照或从相册选图，然后裁剪。
 * 结果通过onActivityResult交给本类，裁剪完成或取消时回调OnCropImageListener。
 * 拍照和裁剪的文件放在缓存目录，通过FileProvider共享给相机和裁剪应用。
 */
public class CropImage {
    /**
     * The host must not use these three codes for its own requests, because onActivityResult
     * claims any result that carries them.
     */
    private static final int REQUEST_TAKE_PICTURE = 2101;
    private static final int REQUEST_OPEN_GALLERY = 2102;
    private static final int REQUEST_CROP = 2103;

    /**
     * Must equal the authority of the FileProvider declared for the app, and that provider's paths
     * must cover the cache dir. Otherwise getUriForFile throws IllegalArgumentException.
     */
    private static final String AUTHORITY = "com.valnofen.usermodule.fileprovider";
    private static final String CAPTURE_FILE_NAME = "crop_capture.jpg";
    private static final String CROP_FILE_NAME = "crop_avatar.jpg";
    /**
     * The crop output is 200 by 200 pixels, matching the 1:1 aspect set in startCrop.
     */
    private static final int OUTPUT_SIZE = 200;

    private Activity mActivity;
    private OnCropImageListener mListener;
    /**拍照的输出位置，相机返回后从这里裁剪**/
    private Uri mCaptureUri;

    public CropImage(Activity activity) {
        mActivity = activity;
    }

    public void setCropListener(OnCropImageListener listener) {
        mListener = listener;
    }

    public void takePicture(Uri uri) {
        takePicture(null, uri);
    }

    /**
     * 拍照。uri不指向具体文件时（如Uri.fromFile(new File(""))，其路径是当前目录）改用缓存目录里自己的文件。
     */
    public void takePicture(Fragment fragment, Uri uri) {
        // A caller's Uri is kept only when namesFile accepts it; a null Uri falls back to the
        // capture file in the cache dir.
        mCaptureUri = namesFile(uri) ? uri : getShareUri(getCaptureFile());
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, mCaptureUri);
        // The grant flags let the camera app write through the FileProvider Uri it was given.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        start(fragment, intent, REQUEST_TAKE_PICTURE);
    }

    public void openGallery() {
        openGallery(null);
    }

    public void openGallery(Fragment fragment) {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        start(fragment, intent, REQUEST_OPEN_GALLERY);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        onActivityResult(null, requestCode, resultCode, data);
    }

    /**
     * 只处理本类发出的请求，其他请求码忽略。
     */
    public void onActivityResult(Fragment fragment, int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_TAKE_PICTURE && requestCode != REQUEST_OPEN_GALLERY
                && requestCode != REQUEST_CROP) {
            return;
        }
        // This check runs before the request code branches, so a cancelled camera, picker or crop
        // all end in onCancel.
        if (resultCode != Activity.RESULT_OK) {
            cancel();
            return;
        }
        if (requestCode == REQUEST_TAKE_PICTURE) {
            // mCaptureUri is lost if the process was killed while the camera ran
            startCrop(fragment, mCaptureUri != null ? mCaptureUri : getShareUri(getCaptureFile()));
        } else if (requestCode == REQUEST_OPEN_GALLERY) {
            if (data == null || data.getData() == null) {
                cancel();
                return;
            }
            startCrop(fragment, data.getData());
        } else {
            // The crop file is reported as it is, without looking at the result Intent.
            if (mListener != null) {
                mListener.onCropOk(getCropFile());
            }
        }
    }

    private void startCrop(Fragment fragment, Uri source) {
        Uri output = getShareUri(getCropFile());
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(source, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", OUTPUT_SIZE);
        intent.putExtra("outputY", OUTPUT_SIZE);
        // With return-data false, the crop app writes to EXTRA_OUTPUT instead of returning the
        // bitmap in the result Intent.
        intent.putExtra("return-data", false);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
        // the grant flags cover the data and the clip, so the output goes into the clip too
        intent.setClipData(ClipData.newRawUri(null, output));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        start(fragment, intent, REQUEST_CROP);
    }

    private void start(Fragment fragment, Intent intent, int requestCode) {
        try {
            if (fragment != null) {
                fragment.startActivityForResult(intent, requestCode);
            } else {
                mActivity.startActivityForResult(intent, requestCode);
            }
        } catch (ActivityNotFoundException e) {
            // A missing app counts as a cancel, so the listener still hears back even though
            // nothing was launched.
            Ln.d("No activity for " + intent.getAction());
            cancel();
        }
    }

    private void cancel() {
        if (mListener != null) {
            mListener.onCancel();
        }
    }

    /**
     * uri的路径是否指向一个文件（非空且不是目录）
     */
    private static boolean namesFile(Uri uri) {
        if (uri == null) {
            return false;
        }
        String path = uri.getPath();
        return path != null && !path.isEmpty() && !new File(path).isDirectory();
    }

    private File getCaptureFile() {
        return new File(mActivity.getCacheDir(), CAPTURE_FILE_NAME);
    }

    private File getCropFile() {
        return new File(mActivity.getCacheDir(), CROP_FILE_NAME);
    }

    private Uri getShareUri(File file) {
        return FileProvider.getUriForFile(mActivity, AUTHORITY, file);
    }

    public interface OnCropImageListener {
        void onCropOk(File file);

        void onCancel();
    }
}
