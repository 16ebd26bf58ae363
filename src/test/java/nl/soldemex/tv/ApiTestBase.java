/*
 * Shared set-up for the tests: the API stand-in on the port that api_base_url names, a clean
 * engine state, and waits that run the main looper while background threads work.
 */
package nl.soldemex.tv;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVpnService;

import de.blinkt.openvpn.core.VpnStatus;
import nl.soldemex.tv.stub.ApiServer;

@RunWith(RobolectricTestRunner.class)
public abstract class ApiTestBase {
    Application app;
    ApiServer server;

    @Before
    public void startApi() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new ApiServer(8080, new File("stubs/api-data.json"));
        server.start();
        VpnStatus.setConnected(false);
        ShadowVpnService.setPrepareResult(null); // VPN permission granted.
    }

    @After
    public void stopApi() {
        server.stop();
    }

    /** Logs in on the stand-in as another device would. */
    String login(String user, String password) throws Exception {
        return new ApiClient(app).login(user, password, "Telefoon");
    }

    /** Approves an activation code as the user of token does on another device. */
    void approve(String token, String code) throws Exception {
        HttpURLConnection connection = (HttpURLConnection)
                new URL("http://localhost:8080/v1/activation/approve").openConnection();
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Authorization", "Bearer " + token);
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(("{\"code\":\"" + code + "\"}").getBytes(StandardCharsets.UTF_8));
        }
        if (connection.getResponseCode() != 200) fail("approve: " + connection.getResponseCode());
    }

    /** Runs the main looper until done holds, for at most ten seconds. */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            Thread.sleep(20);
        }
        fail("timed out");
    }

    /** Waits for the receivers' own threads to end. */
    static void joinReceivers() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("SoldeMex")) thread.join(10_000);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
