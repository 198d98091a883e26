package com.kk.kkpicbook;

import com.kk.kkpicbook.ui.main.MainActivity;
import com.kk.kkpicbook.util.SettingsStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.host.Host;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void signsInByPhone() {
        MainActivity main = AppFlow.signIn();
        assertNotNull(main);
        Host.run(2000);
        assertTrue(SettingsStore.getInstance().getUserId() > 0);
    }
}
