/*
 * Runs one album pick end to end through GameHost and prints the JS calls it produced, without
 * asserting anything. Storage is granted first, because without it the album asks for permissions
 * and pick finds no gallery start.
 */
package org.cocos2dx.javascript;

import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: plays the host around AppActivity, as a user picks a picture from the album, and
 * shows the JS call that reached the engine. Run it with: mvn -q test -Dtest=AppExample
 */
@RunWith(RobolectricTestRunner.class)
public class AppExample {

    @Test
    public void pickFromAlbum() throws Exception {
        GameHost host = new GameHost();
        host.grantStorage();
        Uri picture = host.putPicture("holiday.jpg", 320, 240);

        ImagePicker.useSystemAlbum(false);
        host.pick(picture);

        for (String call : GameHost.jsCalls()) {
            System.out.println(call);
        }
    }
}
