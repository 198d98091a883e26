/*
 * Drives the profile screen through its two entries. One is a new phone's first login, where
 * saving goes on to the main screen; the other is the me tab's name, where the screen finishes
 * with a result. Both pick a portrait through the MenuDialog and answer the camera, gallery
 * chooser and uCrop intents by hand with receiveResult. A red JPEG is written wherever the app
 * expects a file, so the uploaded portrait can be recognised by colour. pickBirthday sets dates
 * through the DatePickerDialog, and the UserBean stored in SettingsStore is checked last.
 */
package com.kk.kkpicbook.ui.me;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.kk.kkpicbook.AppFlow;
import com.kk.kkpicbook.R;
import com.kk.kkpicbook.entity.UserBean;
import com.kk.kkpicbook.ui.login.LoginActivity;
import com.kk.kkpicbook.ui.main.MainActivity;
import com.kk.kkpicbook.ui.widget.MenuDialog;
import com.kk.kkpicbook.ui.widget.TitleBar;
import com.kk.kkpicbook.util.SettingsStore;
import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.UCropActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import standin.host.Host;

import static com.kk.kkpicbook.ui.me.MeFlow.dialog;
import static com.kk.kkpicbook.ui.me.MeFlow.started;
import static com.kk.kkpicbook.ui.me.MeFlow.toastIs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    @Test
    public void firstLoginProfileTakesPhotoCropsUploadsAndSaves() throws Exception {
        MeFlow.newProcess();
        LoginActivity login = AppFlow.openLogin();
        AppFlow.enterPhoneAndCode(login, AppFlow.newPhone());
        login.findViewById(R.id.tv_login).performClick();
        PersonalProfileActivity profile = (PersonalProfileActivity) Host.awaitNext(5000);
        TitleBar bar = profile.findViewById(R.id.titleBar);
        // On first login the title bar's first child is gone and its fourth child shows the skip
        // text.
        assertEquals(View.GONE, bar.getChildAt(0).getVisibility());
        assertEquals(MeFlow.str(R.string.profile_jump), ((TextView) bar.getChildAt(3)).getText().toString());
        EditText name = profile.findViewById(R.id.etNickname);
        // Waits for the nickname to be filled in before anything on the screen is tapped.
        assertTrue(Host.runUntil(() -> name.length() > 0, 5000));
        View save = profile.findViewById(R.id.tvSave);

        profile.findViewById(R.id.msvPortrait).performClick();
        // Menu item 0 leads to the camera intent, and item 1, in the other test, to the gallery
        // chooser.
        pick(profile, 0);
        Intent camera = started();
        Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The photo Uri comes from the app's FileProvider, so its path is relative to the external
        // cache, as the next line resolves it.
        assertEquals("com.kk.kkpicbook.fileprovider", photo.getAuthority());
        // The camera app writes its photo where the Uri points (file_paths.xml: camera/ in the external cache).
        writeRedJpeg(new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), photo.getPath()));
        // No result intent is passed: the app reads the photo from the Uri it gave the camera and
        // goes on to uCrop.
        shadowOf(profile).receiveResult(camera, Activity.RESULT_OK, null);
        Intent crop = started();
        assertEquals(UCropActivity.class.getName(), crop.getComponent().getClassName());
        Uri cropped = crop.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
        // The crop output Uri is a file Uri whose path is written directly, and the same Uri is
        // returned as uCrop's result.
        writeRedJpeg(new File(cropped.getPath()));
        shadowOf(profile).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, cropped));
        ImageView portrait = profile.findViewById(R.id.msvPortrait);
        // Allows up to 15 s for the upload and image load; isRed tests the centre pixel of what
        // the portrait view shows.
        assertTrue("uploaded portrait shown", Host.runUntil(() -> isRed(portrait.getDrawable()), 15000));

        profile.findViewById(R.id.tvMale).performClick();
        // Gender alone does not enable saving; it becomes enabled only once a birthday is picked.
        assertFalse(save.isEnabled());
        // DatePicker months count from 0, so month 2 is shown as 03 and stored as 20150307.
        pickBirthday(profile, 2015, 2, 7);
        assertEquals("2015年03月07日", MeFlow.text(profile, R.id.tvBirthday));
        assertTrue(save.isEnabled());
        save.performClick();
        // On the first-login entry, saving opens the main screen.
        assertTrue(Host.awaitNext(5000) instanceof MainActivity);
        assertTrue(toastIs(R.string.profile_save_success));
        UserBean user = SettingsStore.getInstance().getUser();
        // tvMale stores gender 1, while the other test's tvFemale stores 0.
        assertEquals(1, user.getGender());
        assertEquals(20150307, user.getBirthday());
        assertTrue(user.getPortrait().contains("/portrait/" + user.getUserId() + "/"));
    }

    @Test
    public void profileFromMeTabTakesAGalleryPhotoAndChecksTheNicknameLength() {
        MainActivity main = MeFlow.meTab();
        PersonalProfileActivity profile = MeFlow.open(main, R.id.tvName);
        // From the me tab, the title bar's first child, hidden on first login, is visible.
        assertEquals(View.VISIBLE, ((TitleBar) profile.findViewById(R.id.titleBar)).getChildAt(0).getVisibility());
        EditText name = profile.findViewById(R.id.etNickname);
        assertTrue(Host.runUntil(() -> name.length() > 0, 5000));

        profile.findViewById(R.id.msvPortrait).performClick();
        pick(profile, 1);
        Intent chooser = started();
        // The chooser carries the ACTION_PICK intent in its EXTRA_INTENT extra.
        assertEquals(Intent.ACTION_PICK, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // The gallery's answer carries the picked image as its data Uri, and the app passes that
        // same Uri to uCrop as its input.
        shadowOf(profile).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(picked, started().getParcelableExtra(UCrop.EXTRA_INPUT_URI));

        profile.findViewById(R.id.tvFemale).performClick();
        pickBirthday(profile, 2016, 0, 31);
        // Both a one-character name and an eleven-character name give the same limit toast.
        for (String tooShortOrLong : new String[]{"乐", "ABCDEFGHIJK"}) {
            name.setText(tooShortOrLong);
            profile.findViewById(R.id.tvSave).performClick();
            assertTrue(toastIs(R.string.profile_name_limit));
        }
        // The spaces around the name are dropped, so the stored nickname is the bare two
        // characters.
        name.setText(" 小明 ");
        profile.findViewById(R.id.tvSave).performClick();
        assertTrue(Host.runUntil(profile::isFinishing, 5000));
        // Opened for a result, the screen finishes with RESULT_OK rather than opening the main
        // screen.
        assertEquals(Activity.RESULT_OK, shadowOf(profile).getResultCode());
        assertEquals("小明", SettingsStore.getInstance().getUser().getNickname());
        assertEquals(0, SettingsStore.getInstance().getUser().getGender());
    }

    private static void pick(Activity profile, int item) {
        ListView list = dialog(profile, MenuDialog.class).findViewById(R.id.lvList);
        // performItemClick goes through the ListView's item click listener, as a tap on the row
        // would.
        shadowOf(list).performItemClick(item);
    }

    /** The user turns the date picker to the date and confirms it. */
    private static void pickBirthday(Activity profile, int year, int month, int day) {
        profile.findViewById(R.id.tvBirthday).performClick();
        DatePickerDialog picker = dialog(profile, DatePickerDialog.class);
        picker.updateDate(year, month, day);
        // Confirms with the positive button; 200 ms of looper time lets the screen show the chosen
        // date.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.run(200);
    }

    private static boolean isRed(Drawable drawable) {
        // Any drawable other than a BitmapDrawable counts as not red.
        if (!(drawable instanceof BitmapDrawable)) {
            return false;
        }
        android.graphics.Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        int pixel = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        // The loose colour bounds leave room for JPEG loss and scaling.
        return Color.red(pixel) > 200 && Color.green(pixel) < 60 && Color.blue(pixel) < 60;
    }

    private static void writeRedJpeg(File file) throws Exception {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics graphics = image.getGraphics();
        graphics.setColor(java.awt.Color.RED);
        graphics.fillRect(0, 0, 64, 64);
        // Creates any missing parent directories first; the assert fails if ImageIO finds no jpg
        // writer.
        file.getParentFile().mkdirs();
        assertTrue(ImageIO.write(image, "jpg", file));
    }
}
