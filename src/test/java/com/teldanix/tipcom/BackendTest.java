/*
 * Runs the app's GCM registration and HttpClient against BackendStandIn and then reads back what
 * it stored for the device id. One test follows a token refresh from gcmRegisterService through
 * the started gcmRegistrationIntentService to the backend. The other tests call HttpClient.request
 * directly with method codes 1, 2 and 3. They check the replies: success, the server's error JSON,
 * a maintenance page from a local server, and null for a closed port or method 3.
 */
package com.teldanix.tipcom;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;

import com.google.android.gms.iid.InstanceID;
import com.teldanix.tipcom.gcm.gcmRegisterService;
import com.teldanix.tipcom.gcm.gcmRegistrationIntentService;
import com.teldanix.tipcom.services.HttpClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

import stubs.backend.BackendStandIn;

@RunWith(RobolectricTestRunner.class)
public class BackendTest {
    /**
     * Registration endpoint used by every request here; the token goes in its gcm_token parameter.
     */
    private static final String REGISTER = "/Utils/RegisterDeviceGcm.php";
    private Application app;
    private BackendStandIn backend;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The backend is shared by the whole run, so each assertion reads the latest value stored
        // for the device id.
        backend = Device.backend();
        // Sets the ANDROID_ID under which the backend files tokens.
        Device.prepare();
    }

    private static ContentValues token(String token) {
        ContentValues values = new ContentValues();
        values.put("gcm_token", token);
        return values;
    }

    @Test
    public void tokenRefreshRegistersTheTokenWithTheBackend() throws Exception {
        // Cleared so that the next started service is the one the refresh starts.
        shadowOf(app).clearStartedServices();
        // Delivering the token-refresh action must start gcmRegistrationIntentService, as the next
        // lines check.
        Robolectric.buildService(gcmRegisterService.class, new Intent("com.google.android.gms.iid.InstanceID")).create().startCommand(0, 1);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(gcmRegistrationIntentService.class.getName(), started.getComponent().getClassName());

        // handleIntent runs the service's work on this thread, so the backend holds the token when
        // it returns.
        Robolectric.buildIntentService(gcmRegistrationIntentService.class, started).handleIntent();

        // Asked with the same sender id, InstanceID returns the token the service sent.
        String token = InstanceID.getInstance(app).getToken(app.getString(R.string.gcm_defaultSenderId), "GCM", null);
        assertEquals(token, backend.tokenFor(Device.ANDROID_ID));
        assertEquals(UserRegistrar.getUserId(app), backend.userFor(Device.ANDROID_ID));
    }

    @Test
    public void requestsReachTheServerByGetAndByPostOverHttpsAndHttp() {
        HttpClient client = new HttpClient(app);
        String http = "http://backend.example:" + backend.httpPort() + REGISTER;

        // Each send carries a new token and the backend then holds that one: HTTPS, plain HTTP on
        // the backend's other port, then GET.
        assertEquals("{\"state\":\"SUCCESS\"}", client.request("https://backend.example" + REGISTER, 2, token("over-https")));
        assertEquals("over-https", backend.tokenFor(Device.ANDROID_ID));
        assertEquals("{\"state\":\"SUCCESS\"}", client.request(http, 2, token("over-http")));
        assertEquals("over-http", backend.tokenFor(Device.ANDROID_ID));
        assertEquals("{\"state\":\"SUCCESS\"}", client.request(http, 1, token("by-get")));
        assertEquals("by-get", backend.tokenFor(Device.ANDROID_ID));
        assertEquals(UserRegistrar.getUserId(app), backend.userFor(Device.ANDROID_ID));
    }

    @Test
    public void errorsComeBackAsTheServerSaysOrAsNothing() throws Exception {
        HttpClient client = new HttpClient(app);
        // With no gcm_token the server's ERROR JSON comes back as is, not as null.
        String answer = client.request("https://backend.example" + REGISTER, 2, new ContentValues());
        assertTrue(answer, answer.startsWith("{\"state\":\"ERROR\""));

        // Port 0 lets the system pick a free loopback port.
        HttpServer maintenance = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        maintenance.createContext("/", exchange -> {
            byte[] page = "<html>\n<p>Down for maintenance</p>\n</html>\n".getBytes();
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        maintenance.start();
        // The page's newlines are missing from the result, so request joins the body's lines
        // without separators.
        assertEquals("<html><p>Down for maintenance</p></html>",
                client.request("http://localhost:" + maintenance.getAddress().getPort() + REGISTER, 1, token("t")));
        maintenance.stop(0);

        int closedPort;
        // The socket closes when the block ends, which leaves a port nothing listens on; a failed
        // connection yields null.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        assertNull(client.request("http://backend.example:" + closedPort + REGISTER, 2, token("lost")));
        // Method 3 yields null and, as the next assertion shows, sends nothing.
        assertNull(client.request("https://backend.example" + REGISTER, 3, token("never sent")));
        assertNotEquals("never sent", backend.tokenFor(Device.ANDROID_ID));
    }
}
