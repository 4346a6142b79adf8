/*
 * Exercises the stock adjustment bill (ent_instock) on submit and audit, and the import of
 * inventory records. The submit tests pin which lines are refused and which bills move from status
 * A to B. The audit test checks that new quantities reach ent_inventory, and the import tests
 * check the fields copied from goods and the rows that are refused.
 */
package kd.scm.ent.opplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Jobs 17 to 19: stock adjustment submit and audit, inventory import.
 */
public class EntInstockOpTest extends JobTestBase {

	/**
	 * Two goods in status C, the status the accepting cases use; G1 and G2 are the numbers the
	 * messages quote.
	 */
	private static final String GOODS = "'pmm_prodmanage': [{'id': 11, 'number': 'G1', 'status': 'C'},"
			+ "{'id': 12, 'number': 'G2', 'status': 'C'}], ";

	/**
	 * Fails unless exactly one inventory record exists for the goods, so it also proves that audit
	 * or import did not create a second one.
	 */
	private static DynamicObject inventoryOf(long goods) {
		DynamicObject[] found = BusinessDataServiceHelper.load("ent_inventory", "id",
				new QFilter("goods", "=", goods).toArray());
		assertEquals(1, found.length);
		return found[0];
	}

	@Test
	public void submitNeedsNewQtyAtLeastLocked() {
		store("{" + GOODS + "'ent_inventory': [{'id': 21, 'goods': 11, 'currentqty': 5, 'lockedqty': 3},"
				+ "{'id': 22, 'goods': 12, 'currentqty': 5, 'lockedqty': 3}],"
				+ "'ent_instock': [{'id': 1, 'billstatus': 'A', 'entryentity': [{'goods': 11, 'currentqty': 5, 'newqty': 3}]},"
				+ "{'id': 2, 'billstatus': 'A', 'entryentity': [{'goods': 12, 'currentqty': 5, 'newqty': 2.99}]}]}");
		OperationResult result = run("submit", "ent_instock", 1L, 2L);
		// Bill 1 sets the new quantity to 3, equal to the locked 3, and passes. Bill 2 sets 2.99,
		// just under 3, and is refused, so equality is allowed.
		assertEquals(Arrays.asList(1L), result.getSuccessPkIds());
		assertTrue(messages(result).contains("G2调整后数量须>=锁定库存量"));
		assertEquals("B", load("ent_instock", 1L).getString("billstatus"));
		assertEquals("A", load("ent_instock", 2L).getString("billstatus"));
	}

	@Test
	public void submitRefusesUnauditedChangedOrDeletedGoods() {
		store("{'pmm_prodmanage': [{'id': 11, 'number': 'G1', 'status': 'B'}, {'id': 12, 'number': 'G2', 'status': 'C'}],"
				+ "'ent_inventory': [{'id': 21, 'goods': 11, 'currentqty': 5}, {'id': 22, 'goods': 12, 'currentqty': 5}],"
				+ "'ent_instock': [{'id': 1, 'entryentity': [{'goods': 11, 'currentqty': 5, 'newqty': 9}]},"
				+ "{'id': 2, 'entryentity': [{'goods': 12, 'currentqty': 4, 'newqty': 9}]},"
				+ "{'id': 3, 'entryentity': [{'goods': 99, 'newqty': 9}]}]}");
		// Bill 1 fails only on the goods status B, since its entry's current 5 matches the
		// inventory. Bill 2 fails only because its entry says 4 while the inventory holds 5.
		OperationResult result = run("submit", "ent_instock", 1L, 2L);
		assertFalse(result.isSuccess());
		assertTrue(result.getSuccessPkIds().isEmpty());
		assertTrue(messages(result).contains("G1数据状态不是已审核"));
		assertTrue(messages(result).contains("G2现有库存量发生变化"));
		// deleted goods refuse their bill; the bills after it are still checked
		result = run("submit", "ent_instock", 3L, 2L);
		assertTrue(result.getSuccessPkIds().isEmpty());
		assertTrue(messages(result).contains("部分商品已被删除"));
		assertTrue(messages(result).contains("G2现有库存量发生变化"));
	}

	@Test
	public void submitOfUnlimitedGoodsLocksSubmittedOrderQty() {
		store("{" + GOODS + "'ent_inventory': [{'id': 21, 'goods': 11, 'currentqty': 5, 'lockedqty': 50, 'unlimited': true}],"
				+ "'mal_order': [{'billstatus': 'B', 'entryentity': [{'goods': 11, 'qty': 3}, {'goods': 12, 'qty': 40}]},"
				+ "{'billstatus': 'B', 'entryentity': [{'goods': 11, 'qty': 5}]},"
				+ "{'billstatus': 'A', 'entryentity': [{'goods': 11, 'qty': 100}]}],"
				+ "'ent_instock': [{'id': 1, 'entryentity': [{'goods': 11, 'currentqty': 5, 'newqty': 7}]},"
				+ "{'id': 2, 'entryentity': [{'goods': 11, 'currentqty': 5, 'newqty': 8}]}]}");
		// Submitted orders (status B) hold 3 + 5 = 8 of goods 11. The draft order's 100 and goods
		// 12's 40 don't count, and the stored locked 50 isn't the bound either, so 7 is refused
		// and 8 passes.
		assertFalse(run("submit", "ent_instock", 1L).isSuccess());
		assertTrue(run("submit", "ent_instock", 2L).isSuccess());
	}

	@Test
	public void auditSendsNewQtyToInventory() {
		store("{'pmm_prodmanage': [{'id': 11, 'number': 'G1'}, {'id': 12, 'number': 'G2', 'category': 32}],"
				+ "'ent_inventory': [{'id': 21, 'goods': 11, 'currentqty': 5, 'lockedqty': 2}],"
				+ "'ent_instock': [{'id': 1, 'billno': 'S1', 'billstatus': 'B', 'supplier': 41, 'bizpartner': 500,"
				+ "'entryentity': [{'goods': 11, 'qty': 1, 'newqty': 9}, {'goods': 12, 'qty': 1, 'newqty': 4, 'unit': 22}]}]}");
		assertTrue(run("audit", "ent_instock", 1L).isSuccess());
		// compareTo is used instead of equals because BigDecimal.equals also compares scale, and
		// scale doesn't matter here.
		assertEquals(0, new java.math.BigDecimal(9).compareTo(load("ent_inventory", 21L).getBigDecimal("currentqty")));
		// Goods 12 had no inventory, so audit created one. Its unit comes from the bill entry, its
		// goods class from the goods' category, and its supplier and partner from the bill head.
		DynamicObject created = inventoryOf(12L);
		assertEquals(0, new java.math.BigDecimal(4).compareTo(created.getBigDecimal("currentqty")));
		assertEquals(22L, created.getLong("unit"));
		assertEquals(32L, created.getLong("goodsclass"));
		assertEquals(41L, created.getLong("supplier"));
		assertEquals(500L, created.getLong("bizpartner"));
		assertEquals("C", load("ent_instock", 1L).getString("billstatus"));
	}

	@Test
	public void inventoryImportFillsFromGoods() {
		store("{'pmm_prodmanage': [{'id': 11, 'number': 'G1', 'bizpartner': 500, 'category': 31, 'unit': 32, 'supplier': 41}]}");
		ImportLogger logger = new ImportLogger();
		// The goods is matched by number, and the new record's class, unit, supplier and partner
		// come from that goods.
		importRows("ent_inventory", "[{'goods': {'number': 'G1'}, 'currentqty': 5}]", logger);
		assertEquals(0, logger.getFailed());
		DynamicObject saved = inventoryOf(11L);
		assertEquals(31L, saved.getLong("goodsclass"));
		assertEquals(32L, saved.getLong("unit"));
		assertEquals(41L, saved.getLong("supplier"));
		assertEquals(500L, saved.getLong("bizpartner"));
	}

	@Test
	public void inventoryImportRefusesStockedOrForeignGoods() {
		store("{'pmm_prodmanage': [{'id': 11, 'number': 'G1', 'name': 'A', 'bizpartner': 500},"
				+ "{'id': 12, 'number': 'G2', 'bizpartner': 600}],"
				+ "'ent_inventory': [{'id': 21, 'goods': 11, 'currentqty': 1}]}");
		ImportLogger logger = new ImportLogger();
		// Row 1 finds goods 11 by name, and goods 11 already has inventory 21. Row 2 finds goods
		// 12, whose partner 600 differs from the 500 of the goods imported in the test above.
		importRows("ent_inventory", "[{'goods': {'name': 'A'}}, {'goods': {'number': 'G2'}}]", logger);
		assertEquals(2, logger.getFailed());
		assertEquals(Arrays.asList("row 1: id: \u672c\u5546\u54c1\u5df2\u7ecf\u5728\u5e93\u5b58\u5217\u8868\u5b58\u5728\uff0c\u8bf7\u4f7f\u7528\u5e93\u5b58\u8c03\u6574\u4fee\u6539\u5e93\u5b58\u91cf\u3002",
				"row 2: id: \u7cfb\u7edf\u4e2d\u6ca1\u6709\u8be5\u5546\u54c1\u6216\u8005\u4f60\u7684\u516c\u53f8\u672a\u6ce8\u518c\u8be5\u5546\u54c1\uff0c\u4e0d\u5141\u8bb8\u5bfc\u5165\u5e93\u5b58\u3002"),
				logger.getLogs());
		// Only the inventory stored beforehand remains, so neither row was saved.
		assertEquals(1, BusinessDataServiceHelper.load("ent_inventory", "id", null).length);
	}
}
