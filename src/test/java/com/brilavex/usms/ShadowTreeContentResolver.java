// Part of the test host, not of the app: a shadow of ContentResolver that gives Robolectric
// Android's notification rule. Robolectric's ShadowContentResolver passes a change only to the
// observers of the notified address and of an address above it that asked for descendants; on
// Android it also reaches every observer of an address below the notified one. Registered in
// robolectric.properties, so the tests and the README's start both run with it. Each test class
// also holds its rule providersOfThisTest().
package com.brilavex.usms;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import org.junit.rules.ExternalResource;
import org.junit.rules.TestRule;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Map;
import java.util.Objects;

@Implements(ContentResolver.class)
public class ShadowTreeContentResolver extends ShadowContentResolver {

    /**
     * Robolectric makes a provider on its first use in a test and attaches it to the application
     * of that moment. A loader's query that is still running when its test ends can so make the
     * next test's provider on the ended test's application and database, or on none. Before each
     * test, this rule drops such providers (Robolectric's own, on a plain context, stay); their
     * next use makes them on the test's application.
     */
    public static TestRule providersOfThisTest() {
        return new ExternalResource() {
            @Override
            protected void before() {
                Application application = RuntimeEnvironment.getApplication();
                Map<String, ContentProvider> providers =
                        ReflectionHelpers.getStaticField(ShadowContentResolver.class, "providers");
                synchronized (providers) {
                    providers.values().removeIf(provider -> provider.getContext() == null
                            || provider.getContext() instanceof Application
                            && provider.getContext() != application);
                }
            }
        };
    }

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
