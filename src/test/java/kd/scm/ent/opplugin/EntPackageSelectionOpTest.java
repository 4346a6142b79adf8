/*
 * Exercises purchase package records on submit and import. The submit tests check how the primary
 * line is reordered, that repeated goods are refused, and the cap on usable packages per primary
 * goods. The import tests build rows with row() over the shared IMPORT_DATA, then check which
 * fields get filled and which rows are refused with which log lines.
 */
package kd.scm.ent.opplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Jobs 20 and 21: package submit and import.
 */
public class EntPackageSelectionOpTest extends JobTestBase {

	/**
	 * Only G1 has a name, which the repeated-goods message quotes beside its number.
	 */
	private static final String GOODS = "'pmm_prodmanage': [{'id': 11, 'number': 'G1', 'name': 'N1'},"
			+ "{'id': 12, 'number': 'G2'}, {'id': 13, 'number': 'G3'}], ";

	/**
	 * Reads one long property from every entry in entry order, so the tests can assert both the
	 * goods order and the seq numbering.
	 */
	private static List<Long> goodsOf(DynamicObject bill, String property) {
		List<Long> ids = new ArrayList<>();
		for (DynamicObject entry : bill.getDynamicObjectCollection("entryentity")) {
			ids.add(entry.getLong(property));
		}
		return ids;
	}

	@Test
	public void submitMovesPrimaryLineFirst() {
		store("{" + GOODS + "'pmm_packageselection': [{'id': 1, 'number': 'PK1', 'status': 'A', 'entryentity': ["
				+ "{'goods': 11, 'seq': 5}, {'goods': 12, 'seq': 6}, {'goods': 13, 'isprimary': true, 'seq': 7}]}]}");
		assertTrue(run("submit", "ent_packageselection", 1L).isSuccess());
		DynamicObject bill = load("ent_packageselection", 1L);
		assertEquals("B", bill.getString("status"));
		// Primary goods 13 moves from third to first while 11 and 12 keep their order. seq is
		// renumbered 0, 1, 2 instead of keeping 5 to 7.
		assertEquals(Arrays.asList(13L, 11L, 12L), goodsOf(bill, "goods"));
		assertEquals(Arrays.asList(0L, 1L, 2L), goodsOf(bill, "seq"));
	}

	@Test
	public void submitRefusesRepeatedGoods() {
		store("{" + GOODS + "'pmm_packageselection': [{'id': 1, 'number': 'PK1', 'entryentity': ["
				+ "{'goods': 11}, {'goods': 12}, {'goods': 11}]}]}");
		OperationResult result = run("submit", "ent_packageselection", 1L);
		assertFalse(result.isSuccess());
		// The message names the repeated goods by number and name, followed by a full-width comma.
		assertTrue(messages(result).contains("PK1包含重复商品：G1  N1，"));
	}

	@Test
	public void submitAllowsSixUsablePackagesPerPrimaryGoods() {
		StringBuilder stored = new StringBuilder();
		// Five stored packages that are audited (C), enabled and have goods 11 as primary count
		// toward the cap.
		for (int i = 0; i < 5; i++) {
			stored.append("{'status': 'C', 'enable': '1', 'entryentity': [{'goods': 11, 'isprimary': true}]},");
		}
		// These three don't count: one is disabled, one is in status B, and one has goods 12, not
		// 11, as primary.
		store("{" + GOODS + "'pmm_packageselection': [" + stored
				+ "{'status': 'C', 'enable': '0', 'entryentity': [{'goods': 11, 'isprimary': true}]},"
				+ "{'status': 'B', 'enable': '1', 'entryentity': [{'goods': 11, 'isprimary': true}]},"
				+ "{'status': 'C', 'enable': '1', 'entryentity': [{'goods': 11}, {'goods': 12, 'isprimary': true}]},"
				+ "{'id': 101, 'status': 'A', 'entryentity': [{'goods': 12}, {'goods': 11, 'isprimary': true}]},"
				+ "{'id': 102, 'status': 'A', 'entryentity': [{'goods': 11, 'isprimary': true}]}]}");
		// Five plus 101 and 102 would make seven, so both are refused with one message each. 102
		// alone makes six and passes, so bills in the same batch count against each other and six
		// is still allowed.
		OperationResult result = run("submit", "ent_packageselection", 101L, 102L);
		assertTrue(result.getSuccessPkIds().isEmpty());
		assertEquals(2, result.getAllErrorOrValidateInfo().size());
		assertTrue(messages(result).contains("最多只能设置6个可用采购套餐"));
		assertTrue(run("submit", "ent_packageselection", 102L).isSuccess());
	}

	/**
	 * O1 is a purchase org and O2 isn't. Suppliers 41 and 42 share partner 500 while 43 has 600,
	 * and pools 61, 62 and 63 carry sale status A, B and C. G11 uses pool 61, G12 pool 63, G13
	 * supplier 42, G14 supplier 43 and G15 pool 62.
	 */
	private static final String IMPORT_DATA = "{'bos_org': [{'id': 51, 'number': 'O1', 'fispurchase': true}, {'id': 52, 'number': 'O2'}],"
			+ "'bd_supplier': [{'id': 41, 'bizpartner': 500}, {'id': 42, 'bizpartner': 500}, {'id': 43, 'bizpartner': 600}],"
			+ "'pmm_prodpool': [{'id': 61, 'salestatus': 'A'}, {'id': 62, 'salestatus': 'B'}, {'id': 63, 'salestatus': 'C'}],"
			+ "'pmm_prodmanage': [" + goods(11, 41, 21, 61) + goods(12, 41, 22, 63) + goods(13, 42, 21, 61)
			+ goods(14, 43, 21, 61) + goods(15, 41, 21, 62) + "]}";

	/**
	 * Builds one audited goods record with the given supplier, unit and pool, ending in a comma
	 * because the calls are joined back to back.
	 */
	private static String goods(int id, int supplier, int unit, int pool) {
		return "{'id': " + id + ", 'number': 'G" + id + "', 'source': '1', 'status': 'C', 'supplier': " + supplier
				+ ", 'unit': " + unit + ", 'protocolentry': [{'prodpool': " + pool + "}]},";
	}

	/**
	 * Builds one package row with a name and a create org given by number, also ending in a comma.
	 */
	private static String row(String org, String lines) {
		return "{'name': {'zh_CN': 'P'}, 'createorg': {'number': '" + org + "'}, 'entryentity': [" + lines + "]},";
	}

	@Test
	public void importFillsQtyUnitSourceAndHeadSupplier() {
		store(IMPORT_DATA);
		ImportLogger logger = new ImportLogger();
		// Qty 2.5 is saved as 2 and qty 0 as 1. Units 21 and 22 come from the goods, head supplier
		// 41 comes from G11, and each line's source becomes pmm_prodmanage.
		importRows("ent_packageselection", "[" + row("O1", "{'goods': {'number': 'G11'}, 'qty': 2.5, 'isprimary': true},"
				+ "{'goods': {'number': 'G12'}, 'qty': 0}") + "]", logger);
		assertEquals(Arrays.asList(), logger.getLogs());
		DynamicObject[] saved = BusinessDataServiceHelper.load("ent_packageselection", "id", null);
		assertEquals(1, saved.length);
		assertEquals(41L, saved[0].getLong("headsupplier"));
		assertEquals(51L, saved[0].getLong("createorg"));
		assertEquals(Arrays.asList(21L, 22L), goodsOf(saved[0], "unit"));
		DynamicObject first = saved[0].getDynamicObjectCollection("entryentity").get(0);
		assertEquals(0, first.getBigDecimal("qty").compareTo(new java.math.BigDecimal(2)));
		assertEquals("pmm_prodmanage", first.getString("source"));
		assertEquals(0, saved[0].getDynamicObjectCollection("entryentity").get(1).getBigDecimal("qty").compareTo(java.math.BigDecimal.ONE));
	}

	@Test
	public void importRefusesBadHeaderOrLines() {
		store(IMPORT_DATA);
		ImportLogger logger = new ImportLogger();
		// The rows, in order, are: no name and no org; org O2, not a purchase org; a line without
		// goods; two primary lines; G15, in pool 62 of sale status B; G14, of supplier 43 with
		// partner 600; and G11 with G13, whose suppliers 41 and 42 belong to one partner.
		importRows("ent_packageselection", "[{'entryentity': [{'goods': {'number': 'G11'}}]},"
				+ row("O2", "{'goods': {'number': 'G11'}}")
				+ row("O1", "{'goods': {'number': 'G11'}}, {'qty': 1}")
				+ row("O1", "{'goods': {'number': 'G11'}, 'isprimary': true}, {'goods': {'number': 'G12'}, 'isprimary': true}")
				+ row("O1", "{'goods': {'number': 'G15'}}")
				+ row("O1", "{'goods': {'number': 'G14'}}")
				+ row("O1", "{'goods': {'number': 'G11'}}, {'goods': {'number': 'G13'}}") + "]", logger);
		assertEquals(7, logger.getFailed());
		assertEquals(Arrays.asList(
				"row 1: \u8bf7\u586b\u5199\u201c\u5957\u9910\u540d\u79f0\u201d\u3002\u8bf7\u586b\u5199\u201c\u5ba1\u6279\u5355\u4f4d\u201d\u3002",
				"row 2: \u201c\u5ba1\u6279\u5355\u4f4d\u201d\u8f93\u5165\u503c\u4e0d\u5408\u6cd5\uff0c\u8bf7\u68c0\u67e5\u540e\u5f15\u5165\u3002",
				"row 3: \u201c\u5546\u54c1\u7f16\u7801\u201d\u4e3a\u7a7a\uff0c\u8be5\u884c\u4e0d\u5f15\u5165\u3002",
				"row 4: \u4e00\u4e2a\u91c7\u8d2d\u5957\u9910\u53ea\u80fd\u6709\u4e00\u4e2a\u4e3b\u5546\u54c1\uff0c\u8bf7\u68c0\u67e5\u540e\u5f15\u5165\u3002",
				"row 5: \u201c\u5546\u54c1\u7f16\u7801\u201d\u4e0d\u6b63\u786e\u6216\u8005\u5728\u5f53\u524d\u7ec4\u7ec7\u4e0d\u53ef\u7528\uff0c\u8bf7\u68c0\u67e5\u540e\u5f15\u5165\u3002",
				"row 6: \u201c\u5546\u54c1\u7f16\u7801\u201d\u4e0d\u6b63\u786e\u6216\u8005\u5728\u5f53\u524d\u7ec4\u7ec7\u4e0d\u53ef\u7528\uff0c\u8bf7\u68c0\u67e5\u540e\u5f15\u5165\u3002",
				"row 7: \u201c\u5546\u54c1\u7f16\u7801\u201d\u4e0d\u5c5e\u4e8e\u540c\u4e00\u4e2a\u5546\u5bb6\uff0c\u8bf7\u68c0\u67e5\u540e\u5f15\u5165\u3002"),
				logger.getLogs());
		// Nothing is saved, so one bad line drops its whole row.
		assertEquals(0, BusinessDataServiceHelper.load("ent_packageselection", "id", null).length);
	}
}
