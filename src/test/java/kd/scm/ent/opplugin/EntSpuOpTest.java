/*
 * Tests the SPU save, submit, unsubmit and void operations by seeding records with store, running
 * each operation and reading the statuses back. Save is refused while the supplier has no mall
 * status A. Submit and unsubmit move the status between A and B. Void disables status E SPUs and
 * clears spunumber on the goods their map rows point to.
 */
package kd.scm.ent.opplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.entity.operate.result.OperationResult;

/**
 * Jobs 1 to 4: SPU save, submit, unsubmit and void.
 */
public class EntSpuOpTest extends JobTestBase {

	@Test
	public void saveRefusedUntilSupplierEnteredMall() {
		// Supplier 1 has a blank mallstatus and supplier 2 has mallstatus A.
		store("{'bd_supplier': [{'id': 1, 'bizpartner': 500, 'mallstatus': ' '}, {'id': 2, 'bizpartner': 600, 'mallstatus': 'A'}]}");
		OperationResult refused = run("save", "ent_spu", record("ent_spu", "{'id': 11}"), record("ent_spu", "{'id': 12}"));
		assertFalse(refused.isSuccess());
		// Both SPU records are refused, one message each, and neither is stored.
		assertEquals(2, refused.getAllErrorOrValidateInfo().size());
		assertTrue(messages(refused).contains("尚未入驻商城"));
		assertNull(load("ent_spu", 11L));
		// Once supplier 1 has mallstatus A, the same id saves and keeps its number.
		store("{'bd_supplier': [{'id': 1, 'bizpartner': 500, 'mallstatus': 'A'}]}");
		assertTrue(run("save", "ent_spu", record("ent_spu", "{'id': 11, 'number': 'S1'}")).isSuccess());
		assertEquals("S1", load("ent_spu", 11L).getString("number"));
	}

	@Test
	public void submitPasses() {
		store("{'ent_spu': [{'id': 11, 'status': 'A', 'spuskumapentry': [{'id': 21, 'goods': 31}]}]}");
		assertTrue(run("submit", "ent_spu", 11L).isSuccess());
		assertEquals("B", load("ent_spu", 11L).getString("status"));
	}

	@Test
	public void unsubmitReverts() {
		store("{'ent_spu': [{'id': 11, 'status': 'B'}]}");
		assertTrue(run("unsubmit", "ent_spu", 11L).isSuccess());
		assertEquals("A", load("ent_spu", 11L).getString("status"));
	}

	@Test
	public void voidDisablesStatusESpusAndClearsTheirSkus() {
		// SPU 11 (status E) maps to goods 31, an empty row 22 and goods 32. SPU 12 (status C) maps
		// to goods 33.
		store("{'ent_prodmanage': [{'id': 31, 'spunumber': 'S1'}, {'id': 32, 'spunumber': 'S1'}, {'id': 33, 'spunumber': 'S2'}],"
				+ "'ent_spu': [{'id': 11, 'status': 'E', 'enable': '1', 'spuskumapentry': [{'id': 21, 'goods': 31}, {'id': 22}, {'id': 23, 'goods': 32}]},"
				+ "{'id': 12, 'status': 'C', 'enable': '1', 'spuskumapentry': [{'id': 24, 'goods': 33}]}]}");
		assertTrue(run("void", "ent_spu", 11L, 12L).isSuccess());
		// Only the status E SPU is disabled. SPU 12 keeps enable 1, and the void still succeeds
		// for both ids.
		assertEquals("0", load("ent_spu", 11L).getString("enable"));
		assertEquals("1", load("ent_spu", 12L).getString("enable"));
		// Goods on SPU 11's map rows lose spunumber, and the row without goods causes no failure.
		// Goods 33 under SPU 12 keeps S2.
		assertNull(load("ent_prodmanage", 31L).getString("spunumber"));
		assertNull(load("ent_prodmanage", 32L).getString("spunumber"));
		assertEquals("S2", load("ent_prodmanage", 33L).getString("spunumber"));
	}
}
