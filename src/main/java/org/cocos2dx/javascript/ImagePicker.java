/*
 * Lets the Cocos JavaScript side pick a gallery image or take a camera photo, optionally crop it,
 * and receive the result as a file path plus a base64 JPEG data URL. Everything runs through
 * static state. init stores the Activity that launches every intent and answers every permission
 * check, so it has to run before any picking call. useSystemAlbum and useSystemCamera set the crop
 * settings and IMAGE_FLAG, then pickImage or takePhoto check storage permissions and start the
 * album or camera intent. Results passed to onActivityResult are dispatched by request code and
 * may start a crop that returns through the same method; the final report calls
 * cc.JNIHelper.onPickImageResult on the GL thread via runJsCode.
 */
package org.cocos2dx.javascript;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.StrictMode;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.os.EnvironmentCompat;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONObject;

/**
 * Holds no instance state of its own; getInstance only gives callers a way to reach the instance
 * methods such as onActivityResult and startPhotoZoom.
 */
public class ImagePicker {


    /**
     * Crop output size in pixels; startPhotoZoom requests an explicit output size only when both
     * are nonzero, otherwise it sets only the 1:1 aspect.
     */
    private static int clipY = 0;
    private static int clipX = 0;
    /**
     * Set by init and read by every permission check, content resolver call and
     * startActivityForResult; null until init runs.
     */
    private static Activity activity;
    private static ImagePicker instance;
    /**
     * 1 sends the picked or captured image through startPhotoZoom before it is reported; any other
     * value reports it directly.
     */
    private static int needClip;

    /**
     * Lazily creates one shared instance on first call; since all state is static, any instance
     * behaves the same.
     */
    public static ImagePicker getInstance() {
        if (instance == null) instance = new ImagePicker();
        return instance;
    }


    public void init(Activity activity) {
        ImagePicker.activity = activity;
    }

    /**
     * Installs a thread policy that detects every StrictMode check on the calling thread and only
     * logs violations, replacing whatever penalties that thread had before.
     */
    public static void closeStrictMode() {
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                .detectAll()
                .penaltyLog()
                .build();
        StrictMode.setThreadPolicy(policy);
    }


    /**
     * Album entry point: true crops to 640 by 640 and sets type 1, false reports the uncropped
     * pick with type 0. type is the first argument of onPickImageResult, and useSystemCamera never
     * changes it, so camera results report whatever the last album call left. On false, clipX and
     * clipY keep their old values, which has no effect because needClip is 0.
     */
    public static void useSystemAlbum(boolean value) {
        if (value) {
            clipX = 640;
            clipY = 640;
            type = 1;
            needClip = 1;
        } else {
            needClip = 0;
            type = 0;
        }
        IMAGE_FLAG = true;
        pickImage();
    }

    //相机 相册
    // android 6.0 动态权限
    private static int type;

    private static int REQUEST_CODE_ALBUM = 2;//修改此处可以修改相册业务的rquestCode，其余不要做修改

    /**
     * 1 after pickImage and 2 after takePhoto; startPhotoZoom and the crop-result branch read it
     * to choose the output Uri and the file to decode, so it must match the request whose crop is
     * in flight.
     */
    private static int photoType;


    /**
     * Opens the gallery only when both storage permissions are already granted. Otherwise it
     * requests the missing ones with code 5 and returns, and nothing in this class opens the album
     * after that request.
     */
    public static void pickImage() {
        photoType = 1;
        String[] permissionsToCheck = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};

        List<String> permissionsNeedRequest = new ArrayList<>();
        for (String permission : permissionsToCheck) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                permissionsNeedRequest.add(permission);
            }
        }
        if (permissionsNeedRequest.size() == 0) {
            goPhotoAlbum();
        } else if (!permissionsNeedRequest.isEmpty()) {
            ActivityCompat.requestPermissions(activity, permissionsNeedRequest.toArray(new String[permissionsNeedRequest.size()]), 5);
            Log.i(TAG, "尝试获取权限！");
        }
    }

    public static void goPhotoAlbum() {
        try {
            // ACTION_PICK on the external images collection limits the choice to images and
            // returns the chosen item's content Uri in the result data.
            Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, null);
            photoPickerIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
            activity.startActivityForResult(photoPickerIntent, REQUEST_CODE_ALBUM);
        } catch (Exception e) {
            Log.e(TAG, "goPhotoAlbum: exception " + e.toString());
        }
    }

    /**
     * clipX and clipY are zeroed first, so a missing key leaves them at 0, but needClip keeps its
     * previous value if parsing fails before that key. Example: {"needClip":1,"clipX":300} sets
     * needClip 1 and clipX 300, then throws on clipY, leaving clipY 0, so the crop asks for no
     * output size.
     */
    public static void useSystemCamera(String clipInfos) {
//clipInfos：
//		needClip：是否需要裁剪
//		clipX：裁剪宽度
//		clipY：裁剪高度


        clipX = 0;
        clipY = 0;
        try {
            JSONObject clipInfo = new JSONObject(clipInfos);
            needClip = clipInfo.getInt("needClip");
            clipX = clipInfo.getInt("clipX");
            clipY = clipInfo.getInt("clipY");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Raised before takePhoto, so it stays raised until the next activity result arrives even
        // when takePhoto only shows the permission notice.
        IMAGE_FLAG = true;
        takePhoto();
    }

    //相机 相册
    // android 6.0 动态权限
    private static int REQUEST_CODE_CAMERA = 1;//修改此处可以修改相机业务的rquestCode，其余不要做修改

    //相机 相册
// 相机拍照
    public static void takePhoto() {
        // Marks the flow as camera, so a later crop result decodes the camera output rather than
        // the album crop output.
        photoType = 2;
        String[] permissionsToCheck = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};

        List<String> permissionsNeedRequest = new ArrayList<>();
        for (String permission : permissionsToCheck) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                permissionsNeedRequest.add(permission);
            }
        }
        // Unlike pickImage it never requests permissions; with either one missing it only sends
        // cc.JNIHelper.permissionNotice with a fixed message to JS.
        if (permissionsNeedRequest.size() == 0) {
            callCamera();
        } else {
            Log.e(TAG, "takePhoto: 读取相册权限已关闭，请前往设置界面打开!");
            String permissionNoticeText = "读取存储权限失败，请前往设置界面打开!";
            String jsCode = String.format("cc.JNIHelper.permissionNotice('%s');", permissionNoticeText);
            runJsCode(jsCode);
        }
    }

    /**
     * Capture target written by callCamera, null when no Uri could be made; on Android 10 and
     * later it is the only record of the photo and is read again by both the result path and the
     * crop path.
     */
    public static Uri mCameraUri;
    /**
     * File path of the capture, set only on the pre-Android 10 path; on Android 10 and later it
     * keeps whatever an earlier capture stored.
     */
    public static String mCameraImagePath;

    public static void callCamera() {
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // When no app handles image capture, nothing is launched, so no result comes back and
        // IMAGE_FLAG stays raised.
        if (cameraIntent.resolveActivity(activity.getPackageManager()) != null) {
            Uri uri = null;
            // Android 10 and later insert a MediaStore row. Older versions expose a file under
            // external storage through FileProvider, whose authority must match the provider
            // declared for the app.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // 创建imageUri
                uri = createImageUri();
            } else {
                File imageFile = null;
                try {
                    imageFile = createImageFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (imageFile != null) {
                    mCameraImagePath = imageFile.getAbsolutePath();
                    // 创建imageUri
                    uri = FileProvider.getUriForFile(activity, "com.heart.LudoMatePro.fileprovider", imageFile);
                }
            }

            System.out.println("photoUri = " + uri);
            // Overwritten on every call, even with null, so the result handlers see this capture's
            // Uri.
            mCameraUri = uri;

            if (uri != null) {


                // Below Lollipop, each activity that can handle the capture intent is granted read
                // and write access to the Uri directly, because only later versions carry the
                // intent's grant flags over to EXTRA_OUTPUT.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {

                    List<ResolveInfo> resInfoList = activity.getPackageManager()
                            .queryIntentActivities(cameraIntent, PackageManager.MATCH_DEFAULT_ONLY);
                    for (ResolveInfo resolveInfo : resInfoList) {
                        String packageName = resolveInfo.activityInfo.packageName;
                        activity.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }

                }

                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);//将拍取的照片保存到指定URI
                // Lets the camera app write the full-size photo into the Uri; the result handlers
                // therefore read mCameraUri rather than the result data.
                cameraIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                activity.startActivityForResult(cameraIntent, REQUEST_CODE_CAMERA);
            }
        }
    }

    /**
     * Inserts a JPEG entry named by the current millisecond time, placed under Pictures/preventpro
     * on Android 10 and later. It returns null if the insert fails, and callCamera treats that as
     * having no target.
     */
    private static Uri createImageUri() {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, System.currentTimeMillis() + "");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/preventpro");
        }
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/JPEG");
        return activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    /**
     * Builds, but does not create, a File named by the yyyyMMdd_HHmmss time plus .jpg in
     * Pictures/abc on external storage, making the folder if needed. It returns null when that
     * storage is not mounted, and callCamera then sends no intent; two captures in the same second
     * get the same name.
     */
    private static File createImageFile() throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        String imageFileName = timeStamp + ".jpg";
        File storageDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + Environment.DIRECTORY_PICTURES + File.separator + "abc");
        if (!storageDir.exists()) {
            storageDir.mkdirs();
        }
        File imageFile = new File(storageDir, imageFileName);
        String state = EnvironmentCompat.getStorageState(imageFile);
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            return null;
        }
        return imageFile;
    }


    /**
     * Handles results only while IMAGE_FLAG is raised and lowers it first, so results of other
     * requests, or a repeated delivery, are ignored. Any result code other than RESULT_OK clears
     * the flag and sends nothing to JS.
     */
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (!IMAGE_FLAG) {
            return;
        }
        IMAGE_FLAG = false;

        Log.e(TAG, requestCode + " onActivityResult " + resultCode);

        String imgPath = null;
        // With cropping on, the chosen Uri goes to startPhotoZoom and the report waits for the
        // crop result. Otherwise the path is resolved only for reporting, while the image bytes
        // are decoded straight from the Uri, so a null path still yields an image.
        if (requestCode == REQUEST_CODE_ALBUM && resultCode == RESULT_OK) {
            Log.e(TAG, "调用相册回调  是否裁剪" + needClip);
            if (data != null) {
                if (needClip == 1) {
                    startPhotoZoom(data.getData());
                } else {
                    //获取选中照片的路径
                    if (resultCode == RESULT_OK) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {/*4.4及以上系统使用这个方法处理图片*/
                            imgPath = handleImageOnKitkat(data);
                        } else {/*4.4以下系统使用这个方法处理图片*/
                            imgPath = handleImageBeforeKitkat(data);
                        }
                    }
                    String base64 = bitmapToBase64(decodeUri(data.getData()));
                    String imageBase64 = "data:image/jpeg;base64," + base64;
                    // jsEscape stops quotes in the path from ending the single-quoted JS string; a
                    // null path is formatted as the text null, so JS receives 'null'.
                    String jsCode = String.format("cc.JNIHelper.onPickImageResult('%s','%s','%s');", type, jsEscape(imgPath), imageBase64);
                    runJsCode(jsCode);
                }
            }
        } else if (requestCode == REQUEST_CODE_CAMERA && resultCode == RESULT_OK) {

            // On Android 10 and later the path is derived from the MediaStore Uri; older versions
            // report the file path saved by callCamera.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                if (needClip == 1) {
                    startPhotoZoom(mCameraUri);
                } else {
                    String imagePath = changeUriToPath(mCameraUri);
                    // 拍照结果写入了 EXTRA_OUTPUT 指定的 Uri
                    String base64 = bitmapToBase64(decodeUri(mCameraUri));
                    String imageBase64 = "data:image/jpeg;base64," + base64;
                    String jsCode = String.format("cc.JNIHelper.onPickImageResult('%s','%s','%s');", type, jsEscape(imagePath), imageBase64);
                    runJsCode(jsCode);
                }
            } else if (needClip == 1) {
                startPhotoZoom(mCameraUri);
            } else {
                String base64 = bitmapToBase64(decodeUri(mCameraUri));
                String imageBase64 = "data:image/jpeg;base64," + base64;
                String jsCode = String.format("cc.JNIHelper.onPickImageResult('%s','%s','%s');", type, jsEscape(mCameraImagePath), imageBase64);
                runJsCode(jsCode);
            }

        } else if (requestCode == REQUEST_CODE_CROP && resultCode == RESULT_OK) {
            // The cropped image is decoded from a file path rather than a Uri, so a path is needed
            // here. Album crops read the output Uri chosen in startPhotoZoom; camera crops read
            // the camera target.
            Log.e(TAG, photoType + "裁剪完成");
            if (data != null) {
                Log.e(TAG, "裁剪完成 --- " + photoType);
                if (photoType == 1) {
                    if (resultCode == RESULT_OK) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            // For an album crop the output is either a MediaStore row or a file
                            // Uri, depending on getClipUri; changeUriToPath resolves both kinds.
                            imgPath = changeUriToPath(uriClipUri);
                        } else {
                            imgPath = getImagePath(uriClipUri, null);
                        }
                    }
                    File imgFile = new File(imgPath);
                    Bitmap bitmap = BitmapFactory.decodeFile(imgPath);
                    String base64 = bitmapToBase64(bitmap);
                    String imageBase64 = "data:image/jpeg;base64," + base64;
                    String jsCode = String.format("cc.JNIHelper.onPickImageResult('%s','%s','%s');", type, jsEscape(imgPath), imageBase64);
                    runJsCode(jsCode);
                } else if (photoType == 2) {
                    Log.e(TAG, "相机拍照得到的图片 " + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q));
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        String imagePath = changeUriToPath(mCameraUri);
                        Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
                        String base64 = bitmapToBase64(bitmap);
                        String imageBase64 = "data:image/jpeg;base64," + base64;
                        String jsCode = String.format("cc.JNIHelper.onPickImageResult('%s','%s','%s');", type, jsEscape(imagePath), imageBase64);
                        runJsCode(jsCode);
                    } else {
                        Bitmap bitmap = BitmapFactory.decodeFile(mCameraImagePath);
                        String base64 = bitmapToBase64(bitmap);
                        String imageBase64 = "data:image/jpeg;base64," + base64;
                        String byteString = bitmapToByteString(bitmap);
                        String jsCode = String.format("cc.JNIHelper.onPickImageResult('%s','%s','%s');", type, jsEscape(mCameraImagePath), imageBase64);
                        runJsCode(jsCode);
                    }
                }
            }

        }
    }

    private static String jsEscape(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(value.length());
        for (char c : value.toCharArray()) {
            switch (c) {
                case '\\': sb.append("\\\\"); break;
                case '\'': sb.append("\\'"); break;
                case '"': sb.append("\\\""); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                default:
                    if (c < 0x20 || c == 0x2028 || c == 0x2029 || c == '<' || c == '>') {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        return sb.toString();
    }

    /**
     * Posts the evaluation to the Cocos GL thread and returns at once; the script runs later on
     * that thread.
     */
    public static void runJsCode(String code) {
        Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                System.out.println("hahahhahhahah ------------------ ");
                Cocos2dxJavascriptJavaBridge.evalString(code);

            }
        });

    }


    /**
     * Raised by both entry points and by startPhotoZoom, and lowered by onActivityResult and by a
     * failed crop launch. It keeps results of unrelated requests out of the image flow.
     */
    private static boolean IMAGE_FLAG = false;


    private static String TAG = "ImagePicker";
    /**
     * Copy of Activity.RESULT_OK for the comparisons in onActivityResult.
     */
    private static int RESULT_OK = Activity.RESULT_OK;

    /**
     * On Android 6 and later it requests both storage permissions with code 101. The whole pair is
     * requested once for each permission still denied, so two denied permissions produce two
     * requests.
     */
    private void askPermissions() {
        int requestcode = 101;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {//版本必须好大于6.0才能支持动态授权
            return;
        }

        String[] permissionsneed = new String[]{
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE,
        };
        for (String permission : permissionsneed) {
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                //申请授权
                activity.requestPermissions(permissionsneed, requestcode);
            }
        }
    }


    /**
     * Request codes 1, 2 and 3 must stay distinct, because onActivityResult tells camera, album
     * and crop results apart only by them.
     */
    private static int REQUEST_CODE_CROP = 3;//修改此处可以修改裁剪业务的rquestCode，其余不要做修改


    /**
     * 4.4及以上系统使用这个方法处理图片
     *
     * @param data
     */
    private String handleImageOnKitkat(Intent data) {
        Uri uri = data.getData();
        String imagePath = changeUriToPath(uri);

        return imagePath;
    }

    /**
     * Returns null below Android 4.4 and for any Uri it does not recognise. Media documents carry
     * ids such as image:42, from which 42 is queried as _id=42 in the images table. Download
     * documents have their numeric id appended to the public downloads Uri, other content Uris are
     * queried directly, and file Uris return their own path.
     */
    private String changeUriToPath(Uri uri) {
        String imagePath = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (DocumentsContract.isDocumentUri(activity, uri)) {
                //如果是document类型的Uri，则通过document id处理
                String docId = DocumentsContract.getDocumentId(uri);
                if ("com.android.providers.media.documents".equals(uri.getAuthority())) {
                    Log.e(TAG, "changeUriToPath -- 1 ");
                    String id = docId.split(":")[1];//解析出数字格式的id
                    String selection = MediaStore.Images.Media._ID + "=" + id;
                    imagePath = getImagePath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, selection);
                } else if ("com.android.providers.downloads.documents".equals(uri.getAuthority())) {
                    Log.e(TAG, "changeUriToPath -- 2 ");
                    Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(docId));
                    imagePath = getImagePath(contentUri, null);
                }
            } else if ("content".equalsIgnoreCase(uri.getScheme())) {
                Log.e(TAG, "changeUriToPath -- 3 " + uri);
                imagePath = getImagePath(uri, null);
            } else if ("file".equalsIgnoreCase(uri.getScheme())) {
                Log.e(TAG, "changeUriToPath -- 4 ");
                imagePath = uri.getPath();
            }
        }
        Log.e(TAG, "changeUriToPath --  " + imagePath);
        return imagePath;
    }


    /**
     * 4.4以下系统使用这个方法处理图片
     */
    private String handleImageBeforeKitkat(Intent data) {
        Uri uri = data.getData();
        String imagePath = getImagePath(uri, null);
        return imagePath;
    }

    /**
     * Returns the DATA column of the first matching row, or null when the query gives no cursor or
     * no rows; the cursor is closed in both cases.
     */
    private String getImagePath(Uri uri, String select) {
        Log.e(TAG, "getImagePath");
        String path = null;
        Cursor cursor = activity.getContentResolver().query(uri, null, select, null, null);
        Log.e(TAG, "getImagePath" + (cursor != null));
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                Log.e(TAG, "getImagePath  --------------- ");
                path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
            }
            cursor.close();
        }
        return path;
    }


    /**
     * The first decode only fills opts with the image bounds and returns no bitmap; the returned
     * bitmap comes from a second, full-size decode with default options. An IOException gives
     * null, and the descriptor is closed either way.
     */
    public Bitmap decodeUri(Uri uri) {
        ParcelFileDescriptor parcelFileDescriptor = null;
        try {
            parcelFileDescriptor = activity.getContentResolver().openFileDescriptor(uri, "r");
            FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeFileDescriptor(fileDescriptor, null, opts);
            return BitmapFactory.decodeFileDescriptor(fileDescriptor, null, new BitmapFactory.Options());
        } catch (IOException e) {
            e.printStackTrace();
            Log.i(TAG, "decodeUri，IOException");
        } finally {
            if (parcelFileDescriptor != null) {
                try {
                    parcelFileDescriptor.close();
                } catch (IOException e) {
                }
            }
        }
        return null;
    }

    /**
     * 统一裁剪
     */

    public static Uri uriClipUri;//裁剪后图片的Uri路径

    /**
     * Crops to a 1:1 aspect and adds outputX and outputY only when clipX and clipY are both
     * nonzero, e.g. 640 by 640 after useSystemAlbum(true). The chosen output Uri is kept in
     * uriClipUri for the crop result. Raising IMAGE_FLAG here lets the crop's result through
     * onActivityResult.
     */
    public void startPhotoZoom(Uri uri) {
        Log.e(" ImagePicker uri=====", "" + uri);

        IMAGE_FLAG = true;

        try {
            Intent intent = new Intent("com.android.camera.action.CROP");
            intent.setDataAndType(uri, "image/*");
            intent.putExtra("crop", true);
            // 设置裁剪区域的宽高比
            intent.putExtra("aspectX", 1);
            intent.putExtra("aspectY", 1);
            // 设置裁剪区域的宽度和高度
            if (clipX != 0 && clipY != 0) {
                intent.putExtra("outputX", clipX);
                intent.putExtra("outputY", clipY);
            }
            // 7.0 开启临时权限位
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // From Android 7, camera images are cropped in place: the crop app gets read and
                // write grants for the camera Uri through ClipData and uses it as output. Album
                // images get a separate output from getClipUri. Earlier versions write to clip.jpg
                // in the app's external files directory.
                if (photoType == 2) {
                    intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    ClipData clipData = ClipData.newRawUri("output", uri);
                    intent.setClipData(clipData);
                    uriClipUri = uri;
                } else if (photoType == 1) {
                    uriClipUri = getClipUri();
                }

            } else {
                uriClipUri = Uri.parse("file:///" + activity.getExternalFilesDir(null).getPath() + "/" + "clip" + ".jpg");
            }

            Log.i(TAG, "pickImg uriClipUri=====" + uriClipUri);

            intent.putExtra(MediaStore.EXTRA_OUTPUT, uriClipUri);
            // Makes the crop write to EXTRA_OUTPUT instead of returning a bitmap in the result,
            // which is the output the crop branch of onActivityResult reads.
            intent.putExtra("return-data", false);
            intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
            intent.putExtra("noFaceDetection", true);

            activity.startActivityForResult(intent, REQUEST_CODE_CROP);
        } catch (Exception e) {
            // Lowered so that a later unrelated result is not taken for this crop.
            IMAGE_FLAG = false;
            Log.e(TAG, "startPhotoZoom: exception " + e.toString());
        }
    }

    /**
     * On Android 11 and later, or when HarmonyUtils reports a Harmony system whose version starts
     * with 3 or equals 2.0.1, it inserts a MediaStore row for Pictures/clip.jpg. Otherwise it uses
     * a file Uri to clip.jpg in the app's external files directory. Every crop reuses the name
     * clip.jpg, and the Uri is also stored in uriClipUri.
     */
    public Uri getClipUri() {
        if (HarmonyUtils.isHarmonyOs() && (HarmonyUtils.getHarmonyVersion().substring(0, 1).equals("3") || HarmonyUtils.getHarmonyVersion().equals("2.0.1")) || Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
             Log.d(TAG, "当前系统为鸿蒙或则andorid11以上机型");
            File outputImage = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + File.separator + "clip" + ".jpg");
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.ImageColumns.DATA, outputImage.getAbsolutePath());
            values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, "clip.jpg");
            values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpeg");
            uriClipUri = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        } else {
            uriClipUri = Uri.parse("file:///" + activity.getExternalFilesDir(null).getPath() + "/" + "clip" + ".jpg");
        }

        return uriClipUri;
    }

    /**
     * Compresses to JPEG at quality 30 and encodes without line breaks, so the text fits in one JS
     * string literal. A null bitmap gives null, which callers turn into
     * data:image/jpeg;base64,null. More than 1048756 compressed bytes gives an empty string,
     * leaving an empty payload after the prefix.
     */
    public static String bitmapToBase64(Bitmap bitmap) {

        String result = null;
        ByteArrayOutputStream baos = null;
        try {
            if (bitmap != null) {
                baos = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 30, baos);
                baos.flush();
                // Closing a ByteArrayOutputStream has no effect, so toByteArray still returns
                // everything written.
                baos.close();
                byte[] bitmapBytes = baos.toByteArray();
                if (bitmapBytes.length <= 1048756) {
                    result = Base64.encodeToString(bitmapBytes, Base64.NO_WRAP);
                } else {
                    //图片大小限制
                    return "";
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            Log.i("pickImg", "io exception111");
        } finally {
            try {
                if (baos != null) {
                    baos.flush();
                    baos.close();
                }
            } catch (IOException e) {
                Log.i("pickImg", "io exception222");
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Uses the same compression and size limit as bitmapToBase64, but returns the bytes as
     * comma-separated signed decimals, e.g. 0x7F, 0x80 becomes 127,-128.
     */
    private String bitmapToByteString(Bitmap bitmap) {
        ByteArrayOutputStream baos = null;
        byte[] bitmapBytes = null;
        try {
            if (bitmap != null) {
                baos = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 30, baos);
                baos.flush();
                baos.close();
                bitmapBytes = baos.toByteArray();
                if (bitmapBytes.length > 1048756) {
                    //图片大小限制
                    return "";
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            Log.i(TAG, "io exception111");
        } finally {
            try {
                if (baos != null) {
                    baos.flush();
                    baos.close();
                }
            } catch (IOException e) {
                Log.i(TAG, "io exception222");
                e.printStackTrace();
            }
        }
        return byteToString(bitmapBytes);
    }

    /**
     * An empty array gives an empty string, since no separator is added after the last element.
     */
    private String byteToString(byte[] data) {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < data.length; i++) {
            result.append(data[i]);
            if (i != data.length - 1) {
                result.append(",");
            }
        }
        return result.toString();
    }

    // 文件转换成字节码
    private String imgToByteString(File file) {
        // Reads the file in a single read sized by available() and formats it with byteToString;
        // it returns an empty string on IOException.
        String result = "";
        try {
            System.out.println("以字节为单位读取文件内容，一次读一个字节：");
            InputStream in = new FileInputStream(file);
            byte[] tempbytes = new byte[in.available()];
            in.read(tempbytes);
            result = byteToString(tempbytes);
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
            Log.i(TAG, "imgToByteString io exception");
        }
        return result;
    }


}
