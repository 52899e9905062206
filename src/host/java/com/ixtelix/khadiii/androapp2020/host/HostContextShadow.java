/*
 * A Robolectric shadow of the context implementation that sends bindService and unbindService
 * through the current AppHost. Intents that are not for app services, and tests without an
 * installed host, go to the default shadow behaviour.
 */
package com.ixtelix.khadiii.androapp2020.host;

import android.content.Intent;
import android.content.ServiceConnection;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Hands bindService for the app's own services to {@link AppHost}, which answers with the
 * service's real binder. Named in src/test/resources/robolectric.properties.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class HostContextShadow extends ShadowContextImpl {
    @Implementation
    @Override
    protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
        AppHost host = AppHost.current();
        // No host, or an intent for another component, gets the default shadow result.
        if (host == null || !host.isAppService(intent)) return super.bindService(intent, connection, flags);
        // Returns true at once. The connection is made later, on the main looper.
        host.bind(intent, connection);
        return true;
    }

    @Implementation
    @Override
    protected void unbindService(ServiceConnection connection) {
        AppHost host = AppHost.current();
        // The host stops tracking the connection first, so a pending posted bind is dropped, and
        // then the default shadow handles the unbind.
        if (host != null) host.unbind(connection);
        super.unbindService(connection);
    }
}
