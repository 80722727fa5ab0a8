package io.github.k7767c.adzen.hardened;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import io.github.k7767c.adzen.UpdateCheck;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URI;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ToastOrUpdateTaskTest {
    private final ProxySelector original = ProxySelector.getDefault();

    @After
    public void restoreProxy() {
        ProxySelector.setDefault(original);
    }

    @Test
    public void noNetworkEndsInUnavailableDialog() throws Exception {
        // Every connection goes to a closed loopback port, so nothing leaves this machine.
        int port;
        try (ServerSocket closed = new ServerSocket(0)) { port = closed.getLocalPort(); }
        Proxy dead = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(InetAddress.getByAddress(new byte[] {127, 0, 0, 1}), port));
        ProxySelector.setDefault(new ProxySelector() {
            @Override public List<Proxy> select(URI uri) { return List.of(dead); }
            @Override public void connectFailed(URI uri, SocketAddress address, IOException error) {}
        });
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        new MenuClickListener(activity, 5).onClick(null);
        for (int wait = 0; wait < 300 && UpdateCheck.checkInProgress.get(); wait++) Thread.sleep(100);
        assertFalse(UpdateCheck.checkInProgress.get());
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("暂时无法获取更新信息。你可以前往 GitHub 查看最新正式版。",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
