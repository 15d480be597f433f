package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calsavan.spin.api.coreapi.BinaryResource;
import com.calsavan.spin.api.coreapi.Space;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.zip.InflaterInputStream;

import org.junit.Test;

/**
 * The space archive with userEncryption set: the cached copy is AES-encrypted on
 * disk and still extracts to the original, also once the stored password logs in
 * at the next start.
 */
public class EncryptedArchiveTest {

	@Test
	public void cachedCopyIsEncrypted() throws Exception {
		SpinTestSupport.setUp();
		FileWriter properties = new FileWriter(new File(SpinTestSupport.dataDir, "user.properties"), true);
		properties.write("userEncryption=true\n");
		properties.close();
		// the key comes from the password of the account made at this login
		SpinTestSupport.start("eve@example.com", "secret1");

		byte[] content = "secret plans, secret plans, secret plans".getBytes("UTF-8");
		File original = new File(SpinTestSupport.dataDir, "plans.txt");
		Files.write(original.toPath(), content);
		Space space = Space.createNewSpace("", "Vault");
		BinaryResource file = BinaryResource.createNewBinaryResource(BinaryResource.class, space, original);
		for (int i = 0; i < 100 && !file.isArchived(); i++)
			Thread.sleep(50);
		assertTrue(file.isArchived());

		File tda = new File(SpinTestSupport.dataDir, "cache" + File.separator + space.getID() + File.separator + file.getID() + ".tda");
		boolean plainDeflate;
		try {
			plainDeflate = java.util.Arrays.equals(content, new InflaterInputStream(new FileInputStream(tda)).readAllBytes());
		} catch (java.io.IOException notDeflate) {
			plainDeflate = false;
		}
		assertFalse(plainDeflate);
		assertArrayEquals(content, file.getInputStream().readAllBytes());

		// caching writes the metadata last as it records the file (Space.addResourceRecord), then its task ends
		for (int i = 0; i < 100 && SpaceArchive.isSavingLocally(file.getID()); i++)
			Thread.sleep(50);
		assertFalse(SpaceArchive.isSavingLocally(file.getID()));
		// the next start, before any login, holds no key of this password; "Remember my password" logs in
		SymmetricEncryptionEngine.setDefaultKey("another");
		assertTrue(SecurityDialogBase.tryLoadAccount());
		assertEquals(original.getPath(), new Resource(file.getID()).getMetaDataCopy().get("path")); // as the start loads it
		assertArrayEquals(content, file.getInputStream().readAllBytes());
	}
}
