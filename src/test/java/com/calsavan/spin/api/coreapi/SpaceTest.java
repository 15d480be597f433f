package com.calsavan.spin.api.coreapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calsavan.spin.api.common.MetaData;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.ServiceManager;
import unnamed.SpaceManager;
import unnamed.SpinTestSupport;

/**
 * Job 1 of the spaces issue, through coreapi as the UI client calls it: one
 * logged-in account on one peer, no other peers.
 */
public class SpaceTest {

	@BeforeClass
	public static void logIn() throws Exception {
		SpinTestSupport.login("host@example.com", "secret");
		ServiceManager.getInstance();
	}

	@Test
	public void createListRenameAndPersistent() throws Exception {
		Space space = Space.createNewSpace(Space.class.getName(), "Plans");
		assertEquals("Plans", space.getSpaceName());
		assertTrue(space.isLocal());
		assertTrue(space.isCurrentPersonMember());
		assertTrue(space.isCurrentPersonOwner());
		assertTrue(space.isPersistent());

		// listed with the person's spaces and the ones hosted here, not announced to everyone
		assertTrue(Arrays.asList(Space.getSpaces()).contains(space));
		SpaceManager manager = SpaceManager.getInstance();
		assertTrue(manager.getAllOwnedSpaceIds().contains(space.getID()));
		assertTrue(manager.getHostedSpaceIds().contains(space.getID()));
		assertFalse(manager.getOwnedSpaceIds().contains(space.getID()));
		assertFalse(manager.getLocalSpaceIds().contains(space.getID()));

		space.setSpaceName("Plans 2");
		assertEquals("Plans 2", space.getSpaceName());
		assertEquals(Space.class.getName() + "|Plans 2", manager.getSpaceTitle(space.getID()));
		assertTrue(manager.getAllOwnedSpaceNames().contains(Space.class.getName() + "|Plans 2"));

		space.setPersistent(false);
		assertFalse(space.isPersistent());
		space.setPersistent(true);
		assertTrue(space.isPersistent());
	}

	@Test
	public void metaData() throws Exception {
		Space space = Space.createNewSpace(Space.class.getName(), "Meta");
		assertFalse(space.getMetaData().containsKey("color"));
		MetaDataWriter md = new MetaDataWriter();
		md.put("color", "blue");
		space.modifyMetaData(md);
		md = new MetaDataWriter();
		md.put("color", "green");
		space.modifyMetaData(md);
		assertEquals("green", space.getMetaData().getString("color"));
		assertEquals(1, space.getChildResources(SpaceMetaData.class).length);
	}

	@Test
	public void metaDataXmlKeepsMarkupAndEmptyValues() {
		MetaData md = new MetaData();
		md.put("a<b>", "x & y");
		md.put("note", "");
		MetaData back = new MetaData();
		assertTrue(back.fromAPIXML(md.toAPIXML()));
		assertEquals("x & y", back.get("a<b>"));
		assertEquals("", back.get("note"));
	}
}
