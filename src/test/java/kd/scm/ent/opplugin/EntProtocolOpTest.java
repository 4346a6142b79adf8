package kd.scm.ent.opplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Jobs 23 to 25: protocol confirm, reject and unconfirm.
 */
public class EntProtocolOpTest extends JobTestBase {

	@Test
	public void confirmSetsStatusByDatesAndConfirmor() {
		store("{'pmm_protocol': [{'id': 1001, 'effectdate': '2026-01-01', 'invaliddate': '2099-12-31', 'prosource': '1'},"
				+ "{'id': 1002, 'effectdate': '2024-01-01', 'invaliddate': '2025-06-30', 'prosource': '1'}]}");
		assertTrue(run("confirm", "ent_protocol", 1001L, 1002L).isSuccess());
		DynamicObject effective = load("ent_protocol", 1001L);
		assertEquals("B", effective.getString("protocolstatus"));
		assertEquals("C", effective.getString("confirmstatus"));
		assertEquals(7L, effective.getLong("confirmor"));
		assertEquals("C", load("ent_protocol", 1002L).getString("protocolstatus"));
	}
}
