/*
 * Test harness that the tests share. Its constructor registers the media-store provider, starts
 * AppActivity, adds a camera app and clears the log. A test calls an ImagePicker entry point,
 * takes the intent that was started for a result with started, and answers it through pick,
 * takePhoto or crop. Each answer goes through receiveResult into AppActivity.onActivityResult.
 * Pictures are solid-colour JPEGs written through the content resolver into the files that the
 * provider maps to its rows.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import mediastore.MediaStoreProvider;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

/**
 * Plays the host around the game's Java side: starts AppActivity as Android does, with the
 * media-store stand-in registered, plays the gallery, camera and crop apps, and reads the JS
 * calls that reached the engine stand-in.
 */
class GameHost {
    final AppActivity activity;
    final ShadowActivity shadowActivity;

    GameHost() {
        // This must come before any insert, query or open on the media Uris, which all resolve to
        // the "media" authority.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        // setup() runs onCreate and the rest of the start, so ImagePicker and Accelerometer are
        // already bound to this activity.
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        shadowActivity = shadowOf(activity);
        // The device has a camera app.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera.app";
        camera.activityInfo.name = "camera.app.Capture";
        // Without this entry, Robolectric's PackageManager finds no activity for
        // ACTION_IMAGE_CAPTURE.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        // Drops whatever was logged while the app started, so jsCalls holds only what the test
        // caused. ImagePickerTest relies on this when it expects exactly one call.
        ShadowLog.clear();
    }

    void grantStorage() {
        shadowOf(activity.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /** Puts a width x height picture named name into the media store, as a device's gallery has it. */
    Uri putPicture(String name, int width, int height) throws IOException {
        ContentValues values = new ContentValues();
        // The row's DATA path is a file under the public Pictures directory. The provider opens
        // that path when the picture is written and returns it from pathOf.
        values.put(MediaStore.Images.Media.DATA,
                new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), name).getPath());
        Uri uri = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        writePicture(uri, Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
        return uri;
    }

    String pathOf(Uri uri) {
        // An unknown row gives an empty cursor, so getString throws instead of returning null.
        try (android.database.Cursor cursor = activity.getContentResolver().query(uri, null, null, null, null)) {
            cursor.moveToFirst();
            return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
        }
    }

    /** The next activity the game started for a result, checked against its request code. */
    Intent started(int requestCode) {
        // Takes the next entry from the shadow's queue, so each call uses up one start. In these
        // tests, request code 1 is the camera, 2 the gallery, 3 the crop app and 5 the permission
        // request.
        ShadowActivity.IntentForResult started = shadowActivity.getNextStartedActivityForResult();
        assertNotNull("nothing was started", started);
        assertEquals(requestCode, started.requestCode);
        return started.intent;
    }

    void answer(Intent started, int resultCode, Intent data) {
        // receiveResult looks up the request code recorded for started and calls the activity's
        // onActivityResult with it.
        shadowActivity.receiveResult(started, resultCode, data);
    }

    /** The gallery: the user picks picture. */
    void pick(Uri picture) {
        answer(started(2), Activity.RESULT_OK, new Intent().setData(picture));
    }

    /** The camera: takes a width x height photo into EXTRA_OUTPUT. */
    Intent takePhoto(int width, int height) throws IOException {
        // The camera writes into the Uri that ImagePicker passed as EXTRA_OUTPUT, so its result
        // carries no data.
        Intent capture = started(1);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        writePicture(capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT),
                Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
        answer(capture, Activity.RESULT_OK, null);
        return capture;
    }

    /** The crop app: scales its input to outputX x outputY and writes it to EXTRA_OUTPUT. */
    Intent crop() throws IOException {
        Intent crop = started(3);
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        Bitmap input;
        try (InputStream in = activity.getContentResolver().openInputStream(crop.getData())) {
            input = BitmapFactory.decodeStream(in);
        }
        // outputX and outputY default to the input size. A 320x240 pick cropped with outputX =
        // outputY = 640 comes back as 640x640.
        writePicture(crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT), Bitmap.createScaledBitmap(input,
                crop.getIntExtra("outputX", input.getWidth()), crop.getIntExtra("outputY", input.getHeight()), true));
        answer(crop, Activity.RESULT_OK, new Intent());
        return crop;
    }

    private void writePicture(Uri uri, Bitmap bitmap) throws IOException {
        // Every picture is one solid colour. The tests check only sizes, paths and that the JPEG
        // decodes, never pixels.
        bitmap.eraseColor(Color.rgb(200, 60, 30));
        try (OutputStream out = activity.getContentResolver().openOutputStream(uri)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    /** Every script that reached the engine stand-in, in order. */
    static List<String> jsCalls() {
        List<String> calls = new ArrayList<>();
        // The bridge logs each evalString script under TAG, so this tag's log lists the scripts in
        // call order.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(Cocos2dxJavascriptJavaBridge.TAG)) {
            calls.add(item.msg);
        }
        return calls;
    }
}
