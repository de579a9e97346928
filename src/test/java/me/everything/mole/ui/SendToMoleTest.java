/*
 * Checks that another app's shared picture reaches the main screen's accept step. The test writes
 * a 60x40 red PNG into the cache directory and builds an ACTION_SEND intent for it. That intent
 * must not resolve before a user is stored and sharing is enabled, and after that it must resolve
 * to SendToMoleActivity. SendToMoleActivity finishes straight away and hands over to MainActivity,
 * which decodes the picture and shows its preview with accept and decline buttons.
 */
package me.everything.mole.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import me.everything.mole.Host;
import me.everything.mole.application.MoleApplication;
import me.everything.mole.ui.activities.MainActivity;
import me.everything.mole.ui.activities.SendToMoleActivity;

import unnamed.IntentUtils;
import unnamed.ParseModels;

@RunWith(RobolectricTestRunner.class)
public class SendToMoleTest {

    @After
    public void tearDown() throws Exception {
        Host.reset();
    }

    /** Another app shares a picture: the app takes it only once registered, and offers it to send. */
    @Test
    public void sharedImageReachesTheAcceptScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File png = new File(app.getCacheDir(), "shared.png");
        Bitmap picture = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Intent share = new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(png));
        // This is the same intent that resolves later, so the only difference is the registration
        // and the enabling done in between.
        assertNull("not offered before registration", app.getPackageManager().resolveActivity(share, 0));

        // As a registration leaves the phone.
        MoleApplication.getInstance().getManager().setUser(new ParseModels.UserObject("15550001111", "Ed", "male"));
        IntentUtils.setSendToMoleEnabled(app, true);
        ResolveInfo target = app.getPackageManager().resolveActivity(share, 0);
        assertEquals(SendToMoleActivity.class.getName(), target.activityInfo.name);
        // setClassName turns the share intent into an explicit one while keeping its type and
        // stream extra.
        Activity sendToMole = Host.launch(SendToMoleActivity.class, share.setClassName(app, target.activityInfo.name));
        // The share activity finishes as soon as it has been created.
        assertTrue(sendToMole.isFinishing());

        MainActivity main = (MainActivity) Host.follow();
        assertTrue("decoded and previewed", Host.waitFor(() -> main.acceptPictureButton.isShown(), 10000));
        assertTrue(main.previewImageView.isShown());
        assertTrue(main.findViewById(me.everything.mole.R.id.declinePictureButton).isShown());
        Bitmap preview = ((BitmapDrawable) main.previewImageView.getDrawable()).getBitmap();
        // Multiplying across avoids the rounding of integer division. For 60x40, 60·2 = 120 and
        // 40·3 = 120, and the check still holds if the preview has been scaled evenly.
        assertEquals("the shared picture's 3:2 shape", preview.getWidth() * 2, preview.getHeight() * 3);
    }
}
