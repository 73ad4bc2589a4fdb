/*
 * Checks the manager's relation and config store: what duplicate and conflicting adds do, that
 * deletes match on both IDs, and how a pool's configs are gathered from its relations. Every test
 * uses its own ID prefix, so entries other tests may have stored cannot disturb its counts.
 */
package com.symetor.hsmpool.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.symetor.hsmpool.entity.HSMConfigInfo;
import com.symetor.hsmpool.entity.HSMPoolAndHSMRelation;
import com.symetor.hsmpool.entity.SecNodeAndHSMPoolRelation;
import com.symetor.hsmpool.service.HSMPoolManagerService;

import java.util.List;

import org.junit.Test;

public class HSMPoolManagerServiceImplTest {

	private final HSMPoolManagerService hpms = new HSMPoolManagerServiceImpl();

	private static SecNodeAndHSMPoolRelation node(String secNodeID, String hsmPoolID) {
		SecNodeAndHSMPoolRelation r = new SecNodeAndHSMPoolRelation();
		r.setSecNodeID(secNodeID);
		r.setHsmPoolID(hsmPoolID);
		return r;
	}

	private static HSMPoolAndHSMRelation pool(String hsmPoolID, String hsmID) {
		HSMPoolAndHSMRelation r = new HSMPoolAndHSMRelation();
		r.setHsmPoolID(hsmPoolID);
		r.setHsmID(hsmID);
		return r;
	}

	/**
	 * Only the ID and IP are set; the remaining fields stay zero or null, and these tests never
	 * read them.
	 */
	private static HSMConfigInfo config(String hsmID, String ip) {
		HSMConfigInfo hci = new HSMConfigInfo();
		hci.setHsmID(hsmID);
		hci.setIp(ip);
		return hci;
	}

	@Test
	public void secNodeRelationIsStoredOnceDeletedByIDsAndMustBeUnique() {
		assertNull(hpms.getSecNodeAndHSMPoolRelation("m-node"));
		hpms.addSecNodeAndHSMPoolRelation(node("m-node", "m-pool1"));
		// Adding the identical pair twice keeps a single relation, so the lookup still resolves to
		// m-pool1.
		hpms.addSecNodeAndHSMPoolRelation(node("m-node", "m-pool1"));
		assertEquals("m-pool1", hpms.getSecNodeAndHSMPoolRelation("m-node").getHsmPoolID());
		// A second pool for the same node makes the lookup return null, because the node no longer
		// maps to exactly one pool.
		hpms.addSecNodeAndHSMPoolRelation(node("m-node", "m-pool2"));
		assertNull(hpms.getSecNodeAndHSMPoolRelation("m-node"));
		// Deletes must match both IDs. The wrong pool or the wrong node removes nothing, and only
		// this first call drops a link, which leaves m-pool2 as the node's single relation.
		hpms.deleteSecNodeAndHSMPoolRelation(node("m-node", "m-pool1"));
		hpms.deleteSecNodeAndHSMPoolRelation(node("m-node", "m-pool9"));
		hpms.deleteSecNodeAndHSMPoolRelation(node("m-node9", "m-pool2"));
		assertEquals("m-pool2", hpms.getSecNodeAndHSMPoolRelation("m-node").getHsmPoolID());
	}

	@Test
	public void poolRelationIsStoredOnceAndDeletedByIDs() {
		assertNull(hpms.getHSMPoolAndHSMRelation("m-rel"));
		hpms.addHSMPoolAndHSMRelation(pool("m-rel", "m-rel-h1"));
		// The duplicate pair is ignored, so the two distinct HSMs give size 2.
		hpms.addHSMPoolAndHSMRelation(pool("m-rel", "m-rel-h1"));
		hpms.addHSMPoolAndHSMRelation(pool("m-rel", "m-rel-h2"));
		assertEquals(2, hpms.getHSMPoolAndHSMRelation("m-rel").size());
		hpms.deleteHSMPoolAndHSMRelation(pool("m-rel", "m-rel-h1"));
		// An HSM that is not in the pool leaves the list unchanged.
		hpms.deleteHSMPoolAndHSMRelation(pool("m-rel", "m-rel-h9"));
		List<HSMPoolAndHSMRelation> left = hpms.getHSMPoolAndHSMRelation("m-rel");
		assertEquals(1, left.size());
		assertEquals("m-rel-h2", left.get(0).getHsmID());
	}

	@Test
	public void firstConfigForAnIDWinsUntilDeleted() {
		hpms.addHSMConfigInfo(config("m-cfg", "10.0.0.1"));
		// A later config under the same ID does not replace the first.
		hpms.addHSMConfigInfo(config("m-cfg", "10.0.0.2"));
		assertEquals("10.0.0.1", hpms.getHSMConfigInfo("m-cfg").getIp());
		// Deletion goes by hsmID alone; the null IP does not matter.
		hpms.deleteHSMConfigInfo(config("m-cfg", null));
		assertNull(hpms.getHSMConfigInfo("m-cfg"));
	}

	@Test
	public void configsOfPoolFollowRelationsAndSkipUnconfiguredHSMs() {
		hpms.addHSMPoolAndHSMRelation(pool("m-pc", "m-pc-h1"));
		hpms.addHSMPoolAndHSMRelation(pool("m-pc", "m-pc-h2"));
		hpms.addHSMPoolAndHSMRelation(pool("m-pc", "m-pc-h3"));
		hpms.addHSMConfigInfo(config("m-pc-h3", null));
		hpms.addHSMConfigInfo(config("m-pc-h1", null));
		// Configs were added h3 first and none for h2, yet the result is h1 then h3. It follows
		// the relation order and skips h2.
		List<HSMConfigInfo> hcis = hpms.getHSMConfigInfoFromHSMPool("m-pc");
		assertEquals(2, hcis.size());
		assertEquals("m-pc-h1", hcis.get(0).getHsmID());
		assertEquals("m-pc-h3", hcis.get(1).getHsmID());
		// An unknown pool gives an empty list here, whereas getHSMPoolAndHSMRelation gives null.
		assertTrue(hpms.getHSMConfigInfoFromHSMPool("m-none").isEmpty());
	}
}
