/*
 * Checks under Robolectric how the installation library creates, keeps and registers a device id,
 * finding the sent requests as lines in the server log through TestSupport. Each test starts from
 * freshProcess, and startProcess imitates a restart by clearing the two library statics while the
 * stored preferences stay, so a test can tell what survives a restart. A log size taken before an
 * action makes awaitRequest match only lines written after it.
 */
package com.zallavio.qiiwidb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.zallavio.wordsinapic.sweden.TestSupport;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class InstallationTest {
	private static final String HOST = "api.example";
	private Context app;

	@Before
	public void setUp() {
		TestSupport.freshProcess();
		app = RuntimeEnvironment.getApplication();
	}

	@Test
	public void firstStartRegistersTheInstallationAndTheNextReusesIt() {
		// No initialize has run yet, and getCurrentInstallation is still expected to make an id of
		// 80 lowercase hex characters and to send its registration.
		String id = ZallavioInstallation.getCurrentInstallation().getInstallationId();
		assertTrue(id, id.matches("[0-9a-f]{80}"));
		String line = TestSupport.awaitRequest(0, "POST /save-install.php", "device_id=" + id);
		assertNotNull(line);
		assertTrue(line, line.contains("app_version=1.0") && line.contains("device_type=ANDROID") && line.contains("device_locale=en"));
		// Without the extra argument to initialize, the registration must not carry the huale
		// parameter that the next test expects.
		assertFalse(line, line.contains("huale"));

		// A second initialize must reuse the id already made and not create another.
		ZallavioDB.initialize(app, HOST);
		assertEquals(id, ZallavioInstallation.getCurrentInstallation().getInstallationId());
	}

	@Test
	public void theLibraryCallsReachTheServer() {
		int from = TestSupport.serverLog().size();
		ZallavioDB.initialize(app, HOST, true);
		String id = "device_id=" + ZallavioInstallation.getCurrentInstallation().getInstallationId();
		// The trailing space keeps the pattern from matching the path followed by a query string,
		// so huale=1 must appear after the bare path.
		assertNotNull(TestSupport.awaitRequest(from, "POST /save-install.php ", id, "huale=1"));
		assertNull(ZallavioUser.getCurrentUser());

		// The user set before initialize must stay current and be attached to the installation
		// that initialize leaves current.
		ZallavioUser.setCurrentUser(new ZallavioUser("u42"));
		ZallavioDB.initialize(app, HOST);
		ZallavioInstallation installation = ZallavioInstallation.getCurrentInstallation();
		assertEquals("u42", ZallavioUser.getCurrentUser().getUserId());
		assertEquals("u42", installation.getUser().getUserId());
		installation.saveInstallationUserInBackground();
		installation.saveGCMId("tokenA");
		installation.saveGCMId("tokenB", true);
		installation.removeGCMId("tokenA");
		assertNotNull(TestSupport.awaitRequest(from, "POST /set-installation-user.php ", id, "user_id=u42"));
		// tokenA, saved without the flag, is expected after the bare path, while tokenB, saved
		// with true, is expected with huale=1 in the query.
		assertNotNull(TestSupport.awaitRequest(from, "POST /register-gcm-token.php {", id, "gcm_token=tokenA"));
		assertNotNull(TestSupport.awaitRequest(from, "POST /register-gcm-token.php?huale=1 ", id, "gcm_token=tokenB"));
		assertNotNull(TestSupport.awaitRequest(from, "POST /unregister-gcm-token.php ", id, "gcm_token=tokenA"));
	}

	@Test
	public void storedValuesThatFailToParseAreReplaced() {
		// One value is not JSON and the other is a JSON object, yet both must be thrown away and
		// replaced by a fresh id.
		for (String stored : new String[] { "{broken", "{\"id\":\"x\"}" }) {
			app.getSharedPreferences("ZallavioDBCurrentInstallationFileName", 0).edit().putString("currentInstallation_1.0.0", stored).commit();
			app.getSharedPreferences("ZallavioDBCurrentUserFileName", 0).edit().putString("currentUser_1.0.0", stored).commit();
			startProcess();
			int from = TestSupport.serverLog().size();
			ZallavioDB.initialize(app, HOST);
			assertNull(ZallavioUser.getCurrentUser());
			String id = ZallavioInstallation.getCurrentInstallation().getInstallationId();
			assertTrue(stored + " gave " + id, id != null && id.matches("[0-9a-f]{80}"));
			assertNotNull(TestSupport.awaitRequest(from, "POST /save-install.php ", "device_id=" + id));
			// A further restart must load the replacement id, which shows the replacement was
			// stored and not only held in memory.
			startProcess();
			ZallavioDB.initialize(app, HOST);
			assertEquals(id, ZallavioInstallation.getCurrentInstallation().getInstallationId());
		}
	}

	@Test
	public void withoutANetworkNothingIsSentUntilTheNextStartOnline() {
		String before = ZallavioInstallation.getCurrentInstallation().getInstallationId();
		app.getSharedPreferences("ZallavioDBCurrentInstallationFileName", 0).edit().clear().commit();
		startProcess();
		ShadowConnectivityManager connectivity = shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
		// With both mobile and Wi-Fi disconnected, IsDataAvailable must report false and nothing
		// may be sent.
		connectivity.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, network(ConnectivityManager.TYPE_MOBILE, false));
		connectivity.setNetworkInfo(ConnectivityManager.TYPE_WIFI, network(ConnectivityManager.TYPE_WIFI, false));
		int from = TestSupport.serverLog().size();
		ZallavioDB.initialize(app, HOST);
		assertFalse(ZallavioDB.IsDataAvailable());
		String id = ZallavioInstallation.getCurrentInstallation().getInstallationId();
		assertNotEquals(before, id);
		ZallavioInstallation.getCurrentInstallation().saveGCMId("offline1");
		ZallavioInstallation.getCurrentInstallation().saveGCMId("offline2", true);
		ZallavioInstallation.getCurrentInstallation().removeGCMId("offline3");

		connectivity.setNetworkInfo(ConnectivityManager.TYPE_WIFI, network(ConnectivityManager.TYPE_WIFI, true));
		assertTrue(ZallavioDB.IsDataAvailable());
		// Restarted online, the library must keep the id made offline, so that id was stored even
		// though its registration was not sent then.
		startProcess();
		ZallavioDB.initialize(app, HOST);
		assertEquals(id, ZallavioInstallation.getCurrentInstallation().getInstallationId());
		ZallavioInstallation.getCurrentInstallation().saveGCMId("online");
		assertNotNull(TestSupport.awaitRequest(from, "POST /save-install.php ", "device_id=" + id));
		assertNotNull(TestSupport.awaitRequest(from, "POST /register-gcm-token.php ", "gcm_token=online"));
		List<String> log = TestSupport.serverLog();
		for (String line : log.subList(from, log.size())) assertFalse(line, line.contains("offline"));
		// Exactly one save-install line with this id: none from the offline start and one from the
		// online start.
		assertEquals(1, log.subList(from, log.size()).stream().filter(l -> l.contains("save-install") && l.contains(id)).count());
	}

	/** A new process: the library's statics are gone, what is stored stays. */
	private static void startProcess() {
		// The statics are found by name through reflection, so renaming those fields breaks this
		// helper.
		ReflectionHelpers.setStaticField(ZallavioInstallation.class, "currentInstallation", null);
		ReflectionHelpers.setStaticField(ZallavioUser.class, "currentUser", null);
	}

	private static NetworkInfo network(int type, boolean connected) {
		return ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED, type, 0, true,
				connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
	}
}
