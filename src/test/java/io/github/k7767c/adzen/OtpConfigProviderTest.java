/*
 * Queries OtpConfigProvider under its authority and reads the first column of the first row. The
 * value is 0 until the "code" preference in independent_v1 is committed true, and 1 afterwards,
 * from the same provider instance.
 */
package io.github.k7767c.adzen;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OtpConfigProviderTest {
    @Test
    public void reportsTheCodeFlag() {
        Context context = RuntimeEnvironment.getApplication();
        OtpConfigProvider provider = Robolectric.setupContentProvider(OtpConfigProvider.class, "io.github.example.adzen.otp");
        assertEquals(0, enabled(provider));
        context.getSharedPreferences("independent_v1", 0).edit().putBoolean("code", true).commit();
        assertEquals(1, enabled(provider));
    }

    private static int enabled(OtpConfigProvider provider) {
        // Projection, selection, arguments and sort order are all null; try-with-resources closes
        // the cursor after the read.
        try (Cursor cursor = provider.query(Uri.parse("content://io.github.example.adzen.otp"), null, null, null, null)) {
            cursor.moveToFirst();
            return cursor.getInt(0);
        }
    }
}
