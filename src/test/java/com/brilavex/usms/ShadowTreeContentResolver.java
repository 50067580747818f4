// Part of the test host, not of the app: a shadow of ContentResolver that gives Robolectric
// Android's notification rule. Robolectric's ShadowContentResolver passes a change only to the
// observers of the notified address and of an address above it that asked for descendants; on
// Android it also reaches every observer of an address below the notified one. Registered in
// robolectric.properties, so the tests and the README's start both run with it.
package com.brilavex.usms;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Objects;

@Implements(ContentResolver.class)
public class ShadowTreeContentResolver extends ShadowContentResolver {

    @Implementation
    @Override
    protected void notifyChange(Uri uri, ContentObserver observer, int flags) {
        super.notifyChange(uri, observer, flags);
        List<?> entries = ReflectionHelpers.getStaticField(ShadowContentResolver.class, "contentObservers");
        for (Object entry : entries) {
            Uri observed = ReflectionHelpers.getField(entry, "uri");
            ContentObserver target = ReflectionHelpers.getField(entry, "observer");
            // Delivered on the main thread, where Android's loaders take their changes.
            if (target != observer && isBelow(observed, uri)) {
                new Handler(Looper.getMainLooper()).post(() -> target.dispatchChange(false, uri));
            }
        }
    }

    /** Whether below has above's scheme, authority and path segments, and more segments after them. */
    private static boolean isBelow(Uri below, Uri above) {
        List<String> belowPath = below.getPathSegments();
        List<String> abovePath = above.getPathSegments();
        return Objects.equals(below.getScheme(), above.getScheme())
                && Objects.equals(below.getAuthority(), above.getAuthority())
                && belowPath.size() > abovePath.size()
                && belowPath.subList(0, abovePath.size()).equals(abovePath);
    }
}
