/*
 * Drives ImagePicker through GameHost for each way of getting a picture: album or camera, with or
 * without a crop. It checks the single onPickImageResult call for its type digit, its file path
 * and a base64 JPEG that must decode at the expected size. Further tests cover a missing storage
 * permission, cancelled or repeated results, a quote in the path, a media documents Uri, the
 * camera before Android 10, bad clip JSON and closeStrictMode's thread policy.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ImagePickerTest {
    /**
     * Group 1 is the one-digit type, 0 for an album pick without a crop and 1 with one. Group 2 is
     * the path as escaped into the script, and group 3 is the base64 after the JPEG data-URL
     * prefix.
     */
    private static final Pattern PICK_RESULT = Pattern.compile(
            "cc\\.JNIHelper\\.onPickImageResult\\('(\\d)','(.*)','data:image/jpeg;base64,(.*)'\\);");

    private GameHost host;

    @Before
    public void startApp() {
        host = new GameHost();
    }

    /** The one JS call sent, as onPickImageResult's type, path and base64. */
    private static Matcher pickResult() {
        List<String> calls = GameHost.jsCalls();
        // A second call, such as a permission notice, fails here, and the message lists every
        // call.
        assertEquals(calls.toString(), 1, calls.size());
        Matcher result = PICK_RESULT.matcher(calls.get(0));
        assertTrue(calls.get(0), result.matches());
        return result;
    }

    private static BufferedImage jpeg(Matcher result) throws Exception {
        // ImageIO.read returns null rather than throwing when no reader accepts the bytes, hence
        // the null check.
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(result.group(3))));
        assertNotNull("not a JPEG", image);
        return image;
    }

    @Test
    public void albumWithoutCropSendsThePickedPicture() throws Exception {
        host.grantStorage();
        Uri picture = host.putPicture("holiday.jpg", 320, 240);

        ImagePicker.useSystemAlbum(false);
        host.pick(picture);

        Matcher result = pickResult();
        assertEquals("0", result.group(1));
        assertEquals(host.pathOf(picture), result.group(2));
        jpeg(result);
    }

    @Test
    public void albumWithCropSendsTheCropAt640() throws Exception {
        host.grantStorage();
        Uri picture = host.putPicture("holiday.jpg", 320, 240);

        // With a crop, the picked Uri becomes the crop app's data. The path sent is the crop's
        // EXTRA_OUTPUT row, not the picture's.
        ImagePicker.useSystemAlbum(true);
        host.pick(picture);
        Intent crop = host.crop();

        assertEquals(picture, crop.getData());
        Matcher result = pickResult();
        assertEquals("1", result.group(1));
        assertEquals(host.pathOf(crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT)), result.group(2));
        BufferedImage image = jpeg(result);
        // The 320x240 input comes back at 640x640 only because ImagePicker asked the crop for a
        // 640 by 640 output.
        assertEquals("640x640", image.getWidth() + "x" + image.getHeight());
    }

    @Test
    public void cameraWithoutCropSendsThePhoto() throws Exception {
        host.grantStorage();

        // needClip 0 skips the crop, so the camera's answer alone produces the result.
        ImagePicker.useSystemCamera("{\"needClip\":0,\"clipX\":0,\"clipY\":0}");
        Intent capture = host.takePhoto(160, 120);

        Matcher result = pickResult();
        assertEquals(host.pathOf(capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)), result.group(2));
        jpeg(result);
    }

    /** Takes a 160x120 photo with a 200x200 crop asked for; the crop must reach JS. */
    private Matcher cameraWithCropAt200() throws Exception {
        host.grantStorage();

        ImagePicker.useSystemCamera("{\"needClip\":1,\"clipX\":200,\"clipY\":200}");
        Uri photo = host.takePhoto(160, 120).getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Intent crop = host.crop();

        assertEquals(photo, crop.getData());
        Matcher result = pickResult();
        BufferedImage image = jpeg(result);
        // 160x120 becomes 200x200, so clipX and clipY from the JSON reached the crop intent as its
        // output size.
        assertEquals("200x200", image.getWidth() + "x" + image.getHeight());
        return result;
    }

    @Test
    public void cameraWithCropSendsTheCropAtClipSize() throws Exception {
        Matcher result = cameraWithCropAt200();
        // On the default SDK level, the path sent is that of the row behind
        // ImagePicker.mCameraUri.
        assertEquals(host.pathOf(ImagePicker.mCameraUri), result.group(2));
    }

    @Test
    public void cameraWithCropBeforeAndroid10SendsTheCropAtClipSize() throws Exception {
        // With SDK_INT at P (API 28) and external storage mounted, the path sent is
        // mCameraImagePath instead.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        ShadowEnvironment.setExternalStorageState(Environment.getExternalStorageDirectory(), Environment.MEDIA_MOUNTED);

        Matcher result = cameraWithCropAt200();
        assertEquals(ImagePicker.mCameraImagePath, result.group(2));
    }

    @Test
    public void badClipJsonLeavesTheSizeUnsetAndStillStartsTheCamera() throws Exception {
        host.grantStorage();
        ImagePicker.useSystemCamera("{\"needClip\":1,\"clipX\":200,\"clipY\":200}");
        // A valid clip is set first and its camera start used up, so the next call shows what bad
        // JSON does to a size that was already set.
        host.started(1);

        ImagePicker.useSystemCamera("not json");
        host.takePhoto(160, 120);
        Intent crop = host.crop();

        assertTrue(crop.hasExtra("aspectX"));
        // The aspect ratio is still requested, but the 200 from the call before is not kept as an
        // output size.
        assertTrue(!crop.hasExtra("outputX") && !crop.hasExtra("outputY"));
    }

    @Test
    public void closeStrictModeLogsViolationsInsteadOfTheDefault() {
        // Starting from LAX means the bits checked below can only come from closeStrictMode.
        StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.LAX);

        ImagePicker.closeStrictMode();

        // ThreadPolicy shows only its mask: PENALTY_LOG is bit 30, detecting disk reads bit 1.
        String policy = StrictMode.getThreadPolicy().toString();
        // The -? is there because a mask with bit 31 set prints as a negative number.
        int mask = Integer.parseInt(policy.replaceAll(".*mask=(-?\\d+).*", "$1"));
        assertTrue(policy, (mask & (1 << 30)) != 0 && (mask & (1 << 1)) != 0);
    }

    @Test
    public void withoutStoragePermissionTheAlbumAsksAndTheCameraTellsJs() {
        ImagePicker.useSystemAlbum(false);
        // Without the permission, the album starts a permission request instead of the gallery.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, host.started(5).getAction());
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE),
                Arrays.asList(host.shadowActivity.getLastRequestedPermission().requestedPermissions));

        ImagePicker.useSystemCamera("{\"needClip\":0,\"clipX\":0,\"clipY\":0}");

        // The camera, by contrast, starts nothing and sends only a notice to JS.
        assertNull(host.shadowActivity.getNextStartedActivityForResult());
        assertEquals(Arrays.asList("cc.JNIHelper.permissionNotice('读取存储权限失败，请前往设置界面打开!');"), GameHost.jsCalls());
    }

    @Test
    public void cancelledOrUnarmedResultsSendNothing() throws Exception {
        host.grantStorage();
        Uri picture = host.putPicture("holiday.jpg", 320, 240);

        ImagePicker.useSystemAlbum(false);
        host.answer(host.started(2), Activity.RESULT_CANCELED, new Intent().setData(picture));
        // The earlier result, though cancelled, leaves nothing armed, so this OK result with a
        // valid picture is ignored.
        host.activity.onActivityResult(2, Activity.RESULT_OK, new Intent().setData(picture));

        assertEquals(Arrays.asList(), GameHost.jsCalls());
    }

    @Test
    public void aQuoteInThePathReachesJsEscaped() throws Exception {
        host.grantStorage();
        Uri picture = host.putPicture("it's.jpg", 32, 32);

        ImagePicker.useSystemAlbum(false);
        host.pick(picture);

        // A bare quote in the path would end the single-quoted JS string argument early, so it
        // must arrive as \'.
        assertEquals(host.pathOf(picture).replace("'", "\\'"), pickResult().group(2));
    }

    @Test
    public void aMediaDocumentUriResolvesToItsRowPath() throws Exception {
        String authority = "com.android.providers.media.documents";
        ResolveInfo documents = new ResolveInfo();
        documents.providerInfo = new ProviderInfo();
        documents.providerInfo.authority = authority;
        documents.providerInfo.packageName = "com.android.providers.media";
        documents.providerInfo.name = "MediaDocumentsProvider";
        // DocumentsContract.isDocumentUri accepts a Uri only when its authority belongs to a
        // provider answering PROVIDER_INTERFACE, so the media documents authority is registered as
        // one.
        shadowOf(host.activity.getPackageManager())
                .addResolveInfoForIntent(new Intent(DocumentsContract.PROVIDER_INTERFACE), documents);
        host.grantStorage();
        Uri picture = host.putPicture("document.jpg", 32, 32);

        ImagePicker.useSystemAlbum(false);
        // The document id is "image:" plus the media row id, for example image:1 for the first
        // inserted row. ImagePicker must map it back to that row's path.
        host.pick(DocumentsContract.buildDocumentUri(authority, "image:" + ContentUris.parseId(picture)));

        assertEquals(host.pathOf(picture), pickResult().group(2));
    }
}
