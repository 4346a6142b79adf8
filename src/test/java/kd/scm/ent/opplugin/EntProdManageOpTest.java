/*
 * Covers product submit, unaudit and delete. It checks the pool each submitted product gets, the
 * barcode clash messages, the refusals of unaudit and delete, and what each success changes in the
 * linked pools.
 */
package kd.scm.ent.opplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;

/**
 * Jobs 5 to 7: product submit, unaudit and delete.
 */
public class EntProdManageOpTest extends JobTestBase {

	private static final String PROD = "ent_prodmanage";

	/** Runs the operation on one product, which must fail and stay stored; gives the messages. */
	private static String refused(String operation, long id) {
		OperationResult result = run(operation, PROD, id);
		assertFalse(result.isSuccess());
		assertNotNull(load(PROD, id));
		return messages(result);
	}

	@Test
	public void submitGivesEachProductItsOwnPoolLinkedBothWays() {
		store("{'pmm_prodmanage': [{'id': 100, 'number': 'G1', 'status': 'A', 'barcode': 'B1', 'supplier': 9},"
				+ "{'id': 101, 'number': 'G2', 'status': 'A', 'barcode': 'B1', 'supplier': 8}]}");
		// Both products use barcode B1 but under suppliers 9 and 8, so no clash blocks them.
		assertTrue(run("submit", PROD, 100L, 101L).isSuccess());
		for (long id : new long[]{100, 101}) {
			DynamicObject prod = load(PROD, id);
			assertEquals("B", prod.getString("status"));
			DynamicObjectCollection entries = prod.getDynamicObjectCollection("protocolentry");
			assertEquals(1, entries.size());
			// The entry points at a pool whose goods is the product itself, which is the link in
			// both directions.
			assertEquals(id, load("ent_prodpool", entries.get(0).getLong("prodpool")).getLong("goods"));
		}
	}

	@Test
	public void submitRefusesBarcodeOfSameSupplierWithMessageByStatusThenOrigin() {
		store("{'pmm_prodmanage': [{'id': 100, 'number': 'G1', 'status': 'A', 'barcode': 'B1', 'supplier': 9},"
				+ "{'id': 101, 'number': 'G2', 'status': 'C', 'origin': '1', 'barcode': 'B1', 'supplier': 9},"
				+ "{'id': 102, 'number': 'G3', 'status': 'A', 'origin': '1', 'barcode': 'B1', 'supplier': 9},"
				+ "{'id': 103, 'number': 'G4', 'status': 'B', 'origin': '2', 'barcode': 'B1', 'supplier': 9}]}");
		// Product 100 clashes with all three others of supplier 9. 101 has status C, so it gets
		// the general message even though its origin is 1. 102 (A, origin 1) gets the
		// supplier-side message, and 103 (B, origin 2) the purchase-side one.
		String msg = refused("submit", 100);
		assertEquals(3, msg.split("\n").length);
		assertTrue(msg.contains("与已有商品“G2”"));
		assertTrue(msg.contains("供应商端暂存的商品“G3”"));
		assertTrue(msg.contains("采购端暂存的商品“G4”"));
		assertEquals("A", load(PROD, 100L).getString("status"));
	}

	@Test
	public void unauditClearsAuditInfoAndDetachesPools() {
		store("{'pmm_prodpool': [{'id': 200, 'goods': 100, 'mallstatus': 'C'}],"
				+ "'pmm_prodmanage': [{'id': 100, 'origin': '1', 'status': 'C', 'auditor': 7, 'auditdate': '2026-01-05',"
				+ "'protocolentry': [{'prodpool': 200}]}],"
				+ "'pmm_prodaudit': [{'cfmstatus': 'C', 'entryentity': [{'goods': 100}]}],"
				+ "'ent_spu': [{'status': 'E', 'spuskumapentry': [{'goods': 100}]}]}");
		// Pool mall status C, an audit bill of confirm status C and an SPU in status E don't block
		// unaudit, unlike the values in the refusal test below.
		assertTrue(run("unaudit", PROD, 100L).isSuccess());
		DynamicObject prod = load(PROD, 100L);
		assertEquals("A", prod.getString("status"));
		assertNull(prod.get("auditor"));
		assertNull(prod.get("auditdate"));
		// The pool is kept but no longer points at the goods.
		assertNull(load("ent_prodpool", 200L).get("goods"));
	}

	@Test
	public void unauditRefusals() {
		store("{'pmm_protocol': [{'id': 300}],"
				+ "'pmm_prodpool': [{'id': 201, 'mallstatus': 'C'}, {'id': 202, 'mallstatus': 'B'}, {'id': 203, 'mallstatus': 'A'}],"
				+ "'pmm_prodmanage': [{'id': 101, 'origin': '2'}, {'id': 102, 'origin': '1', 'spunumber': 'S1'},"
				+ "{'id': 103, 'origin': '1', 'protocolentry': [{'protocol': 300, 'prodpool': 201}]},"
				+ "{'id': 104, 'origin': '1', 'protocolentry': [{'prodpool': 202}]},"
				+ "{'id': 105, 'origin': '1', 'protocolentry': [{'prodpool': 203}]},"
				+ "{'id': 106, 'origin': '1', 'protocolentry': [{'prodpool': 201}]},"
				+ "{'id': 107, 'origin': '1', 'protocolentry': [{'prodpool': 201}]},"
				+ "{'id': 108, 'origin': '1', 'protocolentry': [{'prodpool': 201}]},"
				+ "{'id': 109, 'origin': '1'}, {'id': 110, 'origin': '1', 'protocolentry': [{'prodpool': 201}, {'protocol': 300}]}],"
				+ "'pmm_prodaudit': [{'cfmstatus': 'E', 'entryentity': [{'goods': 106}, {'goods': 109}, {'goods': 110}]}],"
				+ "'ent_spu': [{'number': 'SPU1', 'status': 'A', 'spuskumapentry': [{'goods': 107}]}],"
				+ "'ent_prodchange_manage': [{'prod': 108}]}");
		// Product 101 has origin 2, and 104 and 105 sit in pools of mall status B and A. 106 is in
		// an audit bill of confirm status E, 107 is in an SPU of status A, and 108 is named by a
		// change record.
		assertTrue(refused("unaudit", 101).contains("采购方维护"));
		assertTrue(refused("unaudit", 102).contains("已关联SPU"));
		assertTrue(refused("unaudit", 103).contains("已关联协议"));
		assertTrue(refused("unaudit", 104).contains("待上架"));
		assertTrue(refused("unaudit", 105).contains("待上架"));
		assertTrue(refused("unaudit", 106).contains("上架申请"));
		assertTrue(refused("unaudit", 107).contains("SPU“SPU1”"));
		assertTrue(refused("unaudit", 108).contains("变更管理单"));
		// a product without entries is still checked; one refused by an entry gets that message alone
		assertTrue(refused("unaudit", 109).contains("上架申请"));
		// 110 also sits in the confirm-status-E audit bill, yet the whole text must equal the
		// protocol message.
		assertEquals("商品已关联协议，不允许反审核。", refused("unaudit", 110));
	}

	@Test
	public void deleteRemovesProductAndItsPools() {
		store("{'pmm_prodpool': [{'id': 200, 'goods': 100}, {'id': 201, 'goods': 100}, {'id': 202}],"
				+ "'pmm_prodmanage': [{'id': 100, 'number': 'G1', 'protocolentry': [{'prodpool': 200}, {'prodpool': 201}]}],"
				+ "'pmm_prodaudit': [{'billstatus': 'B', 'entryentity': [{'goods': 100}]}]}");
		// The audit bill in status B doesn't block delete, while one in status C does in the next
		// test.
		assertTrue(run("delete", PROD, 100L).isSuccess());
		assertNull(load(PROD, 100L));
		assertNull(load("ent_prodpool", 200L));
		assertNull(load("ent_prodpool", 201L));
		// Pools 200 and 201 name the product and are in its entries, and both go with it. Pool 202
		// has neither link and stays.
		assertNotNull(load("ent_prodpool", 202L));
	}

	@Test
	public void deleteRefusedByMallOrderStockAdjustmentOrAuditedRequest() {
		store("{'pmm_prodmanage': [{'id': 101, 'number': 'G1'}, {'id': 102, 'number': 'G2'}, {'id': 103, 'number': 'G3'}],"
				+ "'mal_order': [{'entryentity': [{'goods': 101}]}],"
				+ "'ent_instock': [{'entryentity': [{'goods': 102}]}],"
				+ "'pmm_prodaudit': [{'billstatus': 'C', 'entryentity': [{'goods': 103}]}]}");
		// Each message quotes the goods number beside the kind of record that refers to it.
		String order = refused("delete", 101);
		assertTrue(order.contains("G1") && order.contains("商城订单"));
		String stock = refused("delete", 102);
		assertTrue(stock.contains("G2") && stock.contains("库存调整"));
		assertTrue(refused("delete", 103).contains("上架申请"));
	}
}
