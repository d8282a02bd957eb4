/*
 * Checks that an error code the library does not know still maps to the generic error message.
 */
package com.norretix.mmplibrary.data.apiobject;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The server's objects as the library reads them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ApiObjectTest {

    @Test
    public void unknownErrorHasAMessage() {
        // 1234 is not a known code, so from falls back to the generic entry, whose message is this
        // text.
        assertEquals("Something went wrong, please try again",
                ApiCode.from(1234).getMessage(RuntimeEnvironment.getApplication()));
    }
}
