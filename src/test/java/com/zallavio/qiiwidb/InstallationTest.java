package com.zallavio.qiiwidb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.zallavio.wordsinapic.sweden.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InstallationTest {
	@Before
	public void setUp() {
		TestSupport.freshProcess();
	}

	@Test
	public void firstStartRegistersTheInstallationAndTheNextReusesIt() {
		int from = TestSupport.serverLog().size();
		String id = ZallavioInstallation.getCurrentInstallation().getInstallationId();
		assertTrue(id, id.matches("[0-9a-f]{80}"));
		String line = TestSupport.awaitRequest(0, "POST /save-install.php", "device_id=" + id);
		assertNotNull(line);
		assertTrue(line, line.contains("app_version=1.0") && line.contains("device_type=ANDROID"));

		ZallavioDB.initialize(RuntimeEnvironment.getApplication(), "api.example");
		assertEquals(id, ZallavioInstallation.getCurrentInstallation().getInstallationId());
	}
}
