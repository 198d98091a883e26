package com.kk.kkpicbook;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.host.Host;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void startsAtLogin() {
        Host.server();
        Activity splash = Host.launchApp();
        Activity next = Host.awaitNext(5000);
        assertEquals("LoginActivity", next.getClass().getSimpleName());
    }
}
