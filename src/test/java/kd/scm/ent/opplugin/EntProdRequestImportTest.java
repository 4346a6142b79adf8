/*
 * Tests deleting and importing listing requests against records seeded with store and read back
 * with load or ORM.records. The delete tests check that a request's goods go with it only when
 * their own delete is allowed. The import tests build bill JSON with bill and send it through one
 * importRows call per importBills. They then read the first bill's success flag and count goods by
 * number to see which goods were created, reused or removed after a bill failed. Each import test
 * calls request first, so that supplier S1, protocol P1 and the target requests exist.
 */
package kd.scm.ent.opplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.orm.ORM;

/**
 * Jobs 14 and 15: listing request delete and import.
 */
public class EntProdRequestImportTest extends JobTestBase {

	@Test
	public void deleteRemovesDraftGoodsThroughProductDelete() {
		// Goods 61 has status A and a pool row 71, while goods 62 has status C. Only 61 and its
		// pool row are expected to go when request 31 is deleted.
		store("{'ent_prodmanage': [{'id': 61, 'status': 'A', 'protocolentry': [{'prodpool': 71}]}, {'id': 62, 'status': 'C'}],"
				+ "'ent_prodpool': [{'id': 71, 'goods': 61}],"
				+ "'ent_prodrequest': [{'id': 31, 'entryentity': [{'goods': 61}, {'goods': 62}]}]}");
		assertTrue(run("delete", "ent_prodrequest", 31L).isSuccess());
		assertNull(load("ent_prodrequest", 31L));
		assertNull(load("ent_prodmanage", 61L));
		assertNull(load("ent_prodpool", 71L));
		assertNotNull(load("ent_prodmanage", 62L));
	}

	@Test
	public void deleteStandsWhenGoodsDeleteIsRefused() {
		store("{'ent_prodmanage': [{'id': 61, 'status': 'A', 'number': 'G1'}],"
				+ "'mal_order': [{'id': 81, 'entryentity': [{'goods': 61}]}],"
				+ "'ent_prodrequest': [{'id': 31, 'entryentity': [{'goods': 61}]}]}");
		// Order 81 still references goods 61, so deleting that goods is refused; the request
		// delete succeeds all the same and the goods stays.
		assertTrue(run("delete", "ent_prodrequest", 31L).isSuccess());
		assertNull(load("ent_prodrequest", 31L));
		assertNotNull(load("ent_prodmanage", 61L));
	}

	/** Supplier S1 (11), protocol P1 (21), an audited goods G2 (62) and a request (31, 32, ...) of each billno. */
	private static void request(String... billnos) {
		// The shared records are written once per call, so request("R1", "R2") stores one
		// supplier, one protocol and goods 62, followed by two requests.
		store("{'bd_supplier': [{'id': 11, 'number': 'S1', 'bizpartner': 500}],"
				+ "'ent_protocol': [{'id': 21, 'billno': 'P1', 'effectdate': '2026-01-01', 'invaliddate': '2099-12-31'}],"
				+ "'ent_prodmanage': [{'id': 62, 'number': 'G2', 'status': 'C', 'barcode': 'X'}]}");
		// Ids are 31 plus the index, so request("R1", "R2", "R3") gives 31, 32 and 33. Each
		// carries supplier 11, currency 41 and org 51, which created goods are later checked
		// against.
		for (int i = 0; i < billnos.length; i++) {
			store("{'ent_prodrequest': [{'id': " + (31 + i) + ", 'billno': '" + billnos[i]
					+ "', 'supplier': 11, 'protocolid': 21, 'curr': 41, 'org': 51}]}");
		}
	}

	/**
	 * Supplier and protocol are referenced by number and billno rather than id. The rows argument
	 * is pasted raw into entryentity, so callers pass comma-joined row JSON.
	 */
	private static String bill(String billno, String supplier, String rows) {
		return "{'billno': '" + billno + "', 'biztype': '1', 'supplier': {'number': '" + supplier
				+ "'}, 'protocolid': {'billno': 'P1'}, 'entryentity': [" + rows + "]}";
	}

	/** One import of the bills. */
	private static Object importBills(ImportLogger logger, String... bills) {
		// Joining every bill into one JSON array sends them through a single import, and getData
		// holds the per-bill results.
		return importRows("ent_prodrequest", "[" + String.join(",", bills) + "]", logger).getData();
	}

	/**
	 * Scans every stored ent_prodmanage record for an exact number match. An empty list means no
	 * goods with that number exists, and a size above one would mean duplicates were created.
	 */
	private static List<DynamicObject> goods(String number) {
		List<DynamicObject> found = new ArrayList<>();
		for (DynamicObject rec : ORM.records("ent_prodmanage")) {
			if (number.equals(rec.getString("number"))) {
				found.add(rec);
			}
		}
		return found;
	}

	@SuppressWarnings("unchecked")
	private static boolean billSuccess(Object data) {
		// Reads only the first bill's result. Tests that import several bills check goods counts
		// instead.
		return (Boolean) ((List<Map<String, Object>>) data).get(0).get("success");
	}

	@Test
	public void importCreatesMissingGoodsAsDrafts() {
		request("R1");
		ImportLogger logger = new ImportLogger();
		Object data = importBills(logger, bill("R1", "S1", "{'goods': {'number': 'G1', 'name': 'N1'}, 'price': 10, 'taxprice': 11.3},"
				+ "{'goods': {'number': 'G2'}}"));
		// The logger's contents are the assertion message, so a failing run shows why the bill was
		// refused.
		assertTrue(logger.getLogs().toString(), billSuccess(data));
		List<DynamicObject> g1 = goods("G1");
		assertEquals(1, g1.size());
		// G2 already exists as goods 62, so a count of one shows the import reused it instead of
		// creating another.
		assertEquals(1, goods("G2").size());
		DynamicObject g = g1.get(0);
		// The created goods takes its name from the row, and its supplier 11 and currency 41 from
		// request 31. Its bizpartner 500 comes from supplier S1, and the row's taxprice 11.3
		// becomes its price.
		assertEquals("A", g.getString("status"));
		assertEquals("N1", g.getString("name"));
		assertEquals(11L, g.getLong("supplier"));
		assertEquals(41L, g.getLong("curr"));
		assertEquals(500L, g.getLong("bizpartner"));
		// compareTo ignores scale, so a stored 11.30 passes as well.
		assertEquals(0, new BigDecimal("11.3").compareTo(g.getBigDecimal("price")));
	}

	@Test
	public void importRemovesCreatedGoodsWhenBillFails() {
		request("R2");
		ImportLogger logger = new ImportLogger();
		// Both rows carry barcode B, and the bill is expected to fail with a first log starting
		// "row 1: ". G1 and G3, made for this bill, must be gone, while the pre-existing G2 stays.
		Object data = importBills(logger, bill("R2", "S1", "{'goods': {'number': 'G1'}, 'barcode': 'B'},"
				+ "{'goods': {'number': 'G3'}, 'barcode': 'B'}"));
		assertFalse(billSuccess(data));
		assertTrue(logger.getLogs().get(0).startsWith("row 1: "));
		assertTrue(goods("G1").isEmpty());
		assertTrue(goods("G3").isEmpty());
		assertEquals(1, goods("G2").size());
	}

	@Test
	public void importRefusedByStoredDraftGoods() {
		request("R3");
		// A stored goods G4 with status A makes the bill refuse with a log naming G4, and G5 from
		// the same bill is never created.
		store("{'ent_prodmanage': [{'id': 63, 'number': 'G4', 'status': 'A'}]}");
		ImportLogger logger = new ImportLogger();
		importBills(logger, bill("R3", "S1", "{'goods': {'number': 'G4'}}, {'goods': {'number': 'G5'}}"));
		assertTrue(logger.getLogs().get(0), logger.getLogs().get(0).contains("G4") && logger.getLogs().get(0).contains("已存在暂存状态"));
		assertTrue(goods("G5").isEmpty());
	}

	/** A draft clash refuses its own bill alone: the bills after it get their goods, and lose them when they fail. */
	@Test
	public void draftClashRefusesOnlyItsBill() {
		request("R1", "R2", "R3");
		store("{'ent_prodmanage': [{'id': 63, 'number': 'G4', 'status': 'A'}]}");
		ImportLogger logger = new ImportLogger();
		// R1 is refused over G4. R2 saves and keeps G5. R3 repeats barcode B across its two rows,
		// so it fails and loses both G6 and G7.
		importBills(logger, bill("R1", "S1", "{'goods': {'number': 'G4'}}"), bill("R2", "S1", "{'goods': {'number': 'G5'}}"),
				bill("R3", "S1", "{'goods': {'number': 'G6'}, 'barcode': 'B'}, {'goods': {'number': 'G7'}, 'barcode': 'B'}"));
		assertTrue(logger.getLogs().get(0), logger.getLogs().get(0).startsWith("row 1: ") && logger.getLogs().get(0).contains("G4"));
		assertEquals(1, goods("G5").size());
		assertTrue(goods("G6").isEmpty());
		assertTrue(goods("G7").isEmpty());
	}

	@Test
	public void importCreatesNoGoodsForOtherSupplierOrUnknownBill() {
		request("R4");
		store("{'bd_supplier': [{'id': 12, 'number': 'S2'}]}");
		// S2 is not the supplier stored on request R4, so this import must create nothing.
		importBills(new ImportLogger(), bill("R4", "S2", "{'goods': {'number': 'G6'}}"));
		// No request with billno R9 is stored, so this import must also create nothing.
		importBills(new ImportLogger(), bill("R9", "S1", "{'goods': {'number': 'G6'}}"));
		assertTrue(goods("G6").isEmpty());
	}

	/** Each failed bill of an import deletes the goods made for it alone; a saved bill keeps its goods. */
	@Test
	public void importRollsBackEachFailedBillAlone() {
		request("R1", "R2", "R3");
		// R1 repeats barcode B and R3 repeats barcode C, so both fail; R2 has one row and saves.
		importBills(new ImportLogger(), bill("R1", "S1", "{'goods': {'number': 'G1'}, 'barcode': 'B'}, {'goods': {'number': 'G3'}, 'barcode': 'B'}"),
				bill("R2", "S1", "{'goods': {'number': 'G4'}}"),
				bill("R3", "S1", "{'goods': {'number': 'G5'}, 'barcode': 'C'}, {'goods': {'number': 'G6'}, 'barcode': 'C'}"));
		for (String number : new String[] {"G1", "G3", "G5", "G6"}) {
			assertTrue(number, goods(number).isEmpty());
		}
		assertEquals(1, goods("G4").size());
	}

	/** The ids cached by an earlier import of the same bill must not be deleted by a later failed one. */
	@Test
	public void failedImportKeepsGoodsOfEarlierImport() {
		request("R5");
		// The first import succeeds and creates G7 for R5.
		assertTrue(billSuccess(importBills(new ImportLogger(), bill("R5", "S1", "{'goods': {'number': 'G7'}}"))));
		store("{'ent_prodmanage': [{'id': 64, 'number': 'G8', 'status': 'C'}]}");
		// G8 adds nothing to create; the bill fails on the duplicate row.
		assertFalse(billSuccess(importBills(new ImportLogger(), bill("R5", "S1", "{'goods': {'number': 'G8'}}, {'goods': {'number': 'G8'}}"))));
		// G7 survives because the second import created no goods of its own to roll back.
		assertEquals(1, goods("G7").size());
	}
}
