package com.calsavan.spin.api.coreapi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;


import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.SpinTestSupport;

/**
 * A file in a space through coreapi, from adding it to removing
 * it, with the UI messages (200, 210, 220, 1030-1045) and the events they turn into.
 */
public class BinaryResourceTest {

	static final Vector messages = SpinTestSupport.uiMessages;

	@BeforeClass
	public static void logIn() throws Exception {
		SpinTestSupport.start("rae@example.com", "secret1");
	}

	static void waitFor(String message) throws InterruptedException {
		SpinTestSupport.waitForUi(message);
	}

	static File file(String name, String text) throws Exception {
		File file = new File(SpinTestSupport.dataDir, name);
		Files.write(file.toPath(), text.getBytes("UTF-8"));
		return file;
	}

	@Test
	public void addRenameBrowseExtractAndRemove() throws Exception {
		Space space = Space.createNewSpace("", "Files");
		File notes = file("notes.txt", "first notes");
		BinaryResource resource = BinaryResource.createNewBinaryResource(BinaryResource.class, space, notes);
		String added = space.getID() + "|" + resource.getID() + "|" + BinaryResource.class.getName();
		waitFor("200 " + added);
		assertEquals("notes.txt", resource.getResourceName());
		assertEquals(11, resource.getFileSizeInBytes());
		assertEquals(notes.getPath(), resource.getMetaData().getString("path"));
		assertSame(space, resource.getParent());
		assertEquals(Person.getCurrentPerson(), resource.getOwner());
		assertTrue(resource.isHostedOnThisPeer());
		assertSame(resource, Resource.getResource(resource.getID()));

		// a child resource, and browsing by type
		BinaryResource child = BinaryResource.createNewBinaryResource(BinaryResource.class, resource, file("more.txt", "more"), "more.txt");
		assertSame(resource, child.getParent());
		assertEquals(Arrays.asList(new Object[] { child }), Arrays.asList(resource.getChildResources(BinaryResource.class)));
		assertEquals(0, resource.getChildResources(SpaceMetaData.class).length);
		assertEquals(Arrays.asList(new Object[] { resource }), Arrays.asList(space.getChildResources(BinaryResource.class)));

		// rename: stored, UI 220, ResourceChangedEvent
		final Vector changed = new Vector();
		ResourceChangedListener changes = new ResourceChangedListener() {
			public void resourceChanged(Resource r) {
				changed.add(r);
			}
		};
		resource.addResourceChangedListener(changes);
		messages.clear();
		resource.setResourceName("renamed.txt");
		waitFor("220 " + added);
		assertEquals("renamed.txt", resource.getResourceName());
		assertEquals("renamed.txt", unnamed.SpinResourceManager.getInstance().getResourceName(resource.getID()));
		for (int i = 0; i < 100 && changed.isEmpty(); i++)
			Thread.sleep(50);
		assertTrue(changed.contains(resource));

		// extract from the cached copy, with UI 1030 ... 1045
		for (int i = 0; i < 100 && !resource.isArchived(); i++)
			Thread.sleep(50);
		messages.clear();
		File folder = new File(SpinTestSupport.dataDir, "extracted");
		folder.mkdirs();
		File extracted = resource.extractFileTo(folder, null);
		assertEquals(new File(folder, "renamed.txt"), extracted);
		assertArrayEquals(Files.readAllBytes(notes.toPath()), Files.readAllBytes(extracted.toPath()));
		waitFor("1030 " + resource.getID());
		waitFor("1045 " + resource.getID() + "|100");
		assertArrayEquals(Files.readAllBytes(notes.toPath()), resource.getInputStream().readAllBytes());
		assertArrayEquals(Files.readAllBytes(notes.toPath()), Files.readAllBytes(resource.extractTempFile(null).toPath()));

		// remove: UI 210, ResourceRemovedEvent, gone from the space and its cache
		final Vector removed = new Vector();
		ResourceRemovedListener removal = new ResourceRemovedListener() {
			public void resourceRemoved(Resource r) {
				removed.add(r);
			}
		};
		child.addResourceRemovedListener(removal);
		child.remove();
		waitFor("210 " + space.getID() + "|" + child.getID() + "|" + BinaryResource.class.getName());
		for (int i = 0; i < 100 && removed.isEmpty(); i++)
			Thread.sleep(50);
		assertEquals(Arrays.asList(new Object[] { child }), removed);
		assertFalse(child.isAlive());
		assertEquals(0, resource.getChildResources().length);
		assertFalse(new File(SpinTestSupport.dataDir, "cache/" + space.getID() + "/" + child.getID() + ".tda").exists());

		// dropping the cached copy keeps the file in the space
		resource.removeArchivedData();
		assertFalse(resource.isArchived());
		assertNull(resource.getInputStream());
		assertTrue(resource.isAlive());
	}

	@Test
	public void aTypeThatIsNoResourceClassGetsAPlainResource() throws Exception {
		Space space = Space.createNewSpace("", "Types");
		Resource resource = Resource.createNewResource("java.util.ArrayList", space, "list", null);
		assertEquals(Resource.class, resource.getClass());
		assertSame(resource, Resource.getResource(resource.getID()));
	}
}
