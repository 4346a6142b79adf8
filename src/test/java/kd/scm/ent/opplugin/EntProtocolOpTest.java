/*
 * Tests the protocol confirm, reject, unconfirm and protocolgood operations by storing
 * pmm_protocol records and reading them back as ent_protocol. Confirm sets protocolstatus from the
 * source and the dates, and records the confirming user and date. Reject and unconfirm clear or
 * reset those fields. protocolgood is refused for a protocol that a listing request still
 * references.
 */
package kd.scm.ent.opplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

/**
 * Jobs 23 to 26: protocol confirm, reject, unconfirm and protocol goods upkeep.
 */
public class EntProtocolOpTest extends JobTestBase {

	@Test
	public void confirmSetsStatusByDatesAndConfirmor() {
		// Both protocols have source 1. 1001 runs to a far invalid date, while 1002's invalid date
		// lies earlier, and the two end with statuses B and C.
		store("{'pmm_protocol': [{'id': 1001, 'effectdate': '2026-01-01', 'invaliddate': '2099-12-31', 'prosource': '1'},"
				+ "{'id': 1002, 'effectdate': '2024-01-01', 'invaliddate': '2025-06-30', 'prosource': '1'}]}");
		assertTrue(run("confirm", "ent_protocol", 1001L, 1002L).isSuccess());
		DynamicObject effective = load("ent_protocol", 1001L);
		assertEquals("B", effective.getString("protocolstatus"));
		assertEquals("C", effective.getString("confirmstatus"));
		// The confirming user is expected to be stored as id 7.
		assertEquals(7L, effective.getLong("confirmor"));
		assertEquals("C", load("ent_protocol", 1002L).getString("protocolstatus"));
	}

	@Test
	public void confirmDateRules() {
		// source 2 is effective whatever its dates; not yet effective keeps its status but is confirmed
		store("{'pmm_protocol': [{'id': 1001, 'effectdate': '2024-01-01', 'invaliddate': '2025-06-30', 'prosource': '2'},"
				+ "{'id': 1002, 'effectdate': '2099-01-01', 'invaliddate': '2099-12-31', 'prosource': '1', 'protocolstatus': 'A'}]}");
		assertTrue(run("confirm", "ent_protocol", 1001L, 1002L).isSuccess());
		assertEquals("B", load("ent_protocol", 1001L).getString("protocolstatus"));
		DynamicObject notYet = load("ent_protocol", 1002L);
		assertEquals("A", notYet.getString("protocolstatus"));
		assertEquals("C", notYet.getString("confirmstatus"));
		// The confirm date is set even though protocolstatus stays A.
		assertTrue(notYet.getDate("confirmdate") != null);
	}

	@Test
	public void confirmWithoutInvalidDateIsEffective() {
		// With no invalid date, source 1 confirms to status B.
		store("{'pmm_protocol': [{'id': 1001, 'effectdate': '2024-01-01', 'prosource': '1'}]}");
		assertTrue(run("confirm", "ent_protocol", 1001L).isSuccess());
		assertEquals("B", load("ent_protocol", 1001L).getString("protocolstatus"));
	}

	@Test
	public void rejectClearsStatusAndMarksRejected() {
		store("{'pmm_protocol': [{'id': 1001, 'protocolstatus': 'B', 'confirmstatus': 'C'}]}");
		assertTrue(run("reject", "ent_protocol", 1001L).isSuccess());
		DynamicObject rejected = load("ent_protocol", 1001L);
		// Reject leaves protocolstatus null rather than a status letter, and sets confirmstatus to
		// D.
		assertNull(rejected.getString("protocolstatus"));
		assertEquals("D", rejected.getString("confirmstatus"));
	}

	@Test
	public void unconfirmResetsStatusAndConfirmor() {
		store("{'pmm_protocol': [{'id': 1001, 'protocolstatus': 'B', 'confirmstatus': 'C', 'confirmor': 7, 'confirmdate': '2026-01-02'}]}");
		assertTrue(run("unconfirm", "ent_protocol", 1001L).isSuccess());
		DynamicObject p = load("ent_protocol", 1001L);
		assertEquals("A", p.getString("protocolstatus"));
		assertEquals("B", p.getString("confirmstatus"));
		// Unconfirm clears the confirmor and confirm date to null, besides resetting both
		// statuses.
		assertNull(p.get("confirmor"));
		assertNull(p.get("confirmdate"));
	}

	@Test
	public void protocolGoodRefusedWhileListingRequestHoldsProtocol() {
		// Listing request 2001 (billstatus C) has an entry on protocol 1001; nothing references
		// 1002.
		store("{'pmm_protocol': [{'id': 1001}, {'id': 1002}], 'pmm_prodaudit': [{'id': 2001, 'billstatus': 'C', 'entryentity': [{'id': 2002, 'protocol': 1001}]}]}");
		OperationResult result = run("protocolgood", "ent_protocol", 1001L, 1002L);
		assertFalse(result.isSuccess());
		assertTrue(messages(result).contains("上架申请中"));
		// Only protocol 1002 succeeds, so the refusal applies per protocol.
		assertEquals(Arrays.asList(1002L), result.getSuccessPkIds());
	}
}
