/*
 * Checks that save, delete, enable and disable on attribute, group, value and class records
 * succeed only for the records the user's supplier may maintain. It also checks that save is
 * refused while another record refers to the target. run2 builds the shared two-record scenario
 * and onlyOwn asserts its usual outcome.
 */
package kd.scm.ent.opplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.ORM;

/**
 * Jobs 29 to 32: attribute, group, value and class upkeep by origin and supplier; save refused
 * while referenced. Supplier 1 is the user's (partner 500), supplier 2 another's.
 */
public class EntProdAttributeOpTest extends JobTestBase {

	/** Runs op on record 11 of origin 2, 13 of origin 1 and the user's supplier, and more records as given. */
	private static OperationResult run2(String op, String entity, String more, Object... ids) {
		ORM.clear();
		store("{'bd_supplier': [{'id': 1, 'bizpartner': 500}, {'id': 2, 'bizpartner': 600}], '" + entity
				+ "': [{'id': 11, 'origin': '2', 'enable': '1'}, {'id': 13, 'origin': '1', 'supplier': 1}" + more + "]}");
		// An empty id list falls back to records 11 and 13.
		return run(op, entity, ids.length > 0 ? ids : new Object[] {11L, 13L});
	}

	private static void onlyOwn(OperationResult result) {
		assertFalse(result.isSuccess());
		// The batch as a whole fails because 11 (origin 2) is refused, while 13 (origin 1, the
		// user's supplier) succeeds.
		assertEquals(Arrays.asList(13L), result.getSuccessPkIds());
	}

	@Test
	public void saveByOriginAndRefusedWhileReferenced() {
		for (String entity : new String[] {"ent_prodattribute", "ent_prodattributegroup", "ent_prodattributeclass"}) {
			onlyOwn(run2("save", entity, ""));
		}
		// Each row gives the target entity, the referring entity, and a record 20 of the referring
		// entity that points at target 13. For example, a class is referenced by a value's group
		// or by an attribute's prodattributename.
		String[][] refs = {{"ent_prodattribute", "ent_prodmanage", "{'id': 20, 'prodattributeentry': [{'id': 21, 'prodattribute': 13}]}"},
				{"ent_prodattributegroup", "ent_prodattribute", "{'id': 20, 'prodattributegroup': 13}"},
				{"ent_prodattributeclass", "ent_prodattributevalue", "{'id': 20, 'group': 13}"},
				{"ent_prodattributeclass", "ent_prodattribute", "{'id': 20, 'prodattributename': 13}"}};
		for (String[] ref : refs) {
			ORM.clear();
			store("{'bd_supplier': [{'id': 1, 'bizpartner': 500}], '" + ref[1] + "': [" + ref[2] + "], '" + ref[0] + "': [{'id': 13, 'origin': '1', 'supplier': 1}]}");
			OperationResult result = run("save", ref[0], 13L);
			assertFalse(ref[0] + " used by " + ref[1], result.isSuccess());
			assertTrue(messages(result).contains("已被引用"));
		}
	}

	@Test
	public void deleteByOriginAndSupplier() {
		OperationResult result = run2("delete", "ent_prodattribute", ", {'id': 12, 'origin': '1', 'supplier': 2}, {'id': 14}", 11L, 12L, 13L, 14L);
		// 11 is refused for origin 2 and 12 for belonging to supplier 2 (partner 600). 14, with
		// neither origin nor supplier, is deleted like 13.
		assertEquals(Arrays.asList(13L, 14L), result.getSuccessPkIds());
		assertNotNull(load("ent_prodattribute", 12L));
		assertNull(load("ent_prodattribute", 13L));
		for (String entity : new String[] {"ent_prodattributegroup", "ent_prodattributevalue", "ent_prodattributeclass"}) {
			onlyOwn(run2("delete", entity, ""));
			assertNotNull(load(entity, 11L));
			assertNull(load(entity, 13L));
		}
	}

	@Test
	public void enableByOriginAndSupplier() {
		for (String entity : new String[] {"ent_prodattribute", "ent_prodattributegroup", "ent_prodattributevalue"}) {
			onlyOwn(run2("enable", entity, ""));
			// Record 13 starts without enable and must now hold "1".
			assertEquals("1", load(entity, 13L).getString("enable"));
		}
		assertEquals(Arrays.asList(13L), run2("enable", "ent_prodattributevalue", ", {'id': 12, 'origin': '1', 'supplier': 2}", 12L, 13L).getSuccessPkIds());
	}

	@Test
	public void disableByOriginAndSupplier() {
		for (String entity : new String[] {"ent_prodattribute", "ent_prodattributegroup", "ent_prodattributevalue"}) {
			onlyOwn(run2("disable", entity, ""));
			// Record 11 starts enabled and stays so, because its disable was refused.
			assertEquals("1", load(entity, 11L).getString("enable"));
		}
		assertEquals(Arrays.asList(13L), run2("disable", "ent_prodattributegroup", ", {'id': 12, 'origin': '1', 'supplier': 2}", 12L, 13L).getSuccessPkIds());
	}
}
