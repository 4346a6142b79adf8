/*
 * Checks each refusal of the price change request submit against its own stored scenario, plus one
 * accepted resubmit.
 */
package kd.scm.ent.opplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.ORM;

/**
 * Job 16: price change request submit checks.
 */
public class EntPriceReqSubmitTest extends JobTestBase {

	/**
	 * Goods 61 to 63 each have a pool (71 to 73), with mall status B, A and C.
	 */
	private static final String GOODS = "'ent_prodmanage': [{'id': 61, 'number': 'G1'}, {'id': 62, 'number': 'G2'}, {'id': 63, 'number': 'G3'}],"
			+ "'ent_prodpool': [{'id': 71, 'goods': 61, 'mallstatus': 'B'}, {'id': 72, 'goods': 62, 'mallstatus': 'A'},"
			+ "{'id': 73, 'goods': 63, 'mallstatus': 'C'}],";

	private static String bill(long id, String billstatus, String cfmstatus, long goods, long pool) {
		return "{'id': " + id + ", 'billstatus': '" + billstatus + "', 'cfmstatus': '" + cfmstatus + "', 'entryentity': [{'goods': "
				+ goods + ", 'prodpool': " + pool + "}]}";
	}

	private static String status(long id) {
		return load("ent_pricerequest", id).getString("billstatus");
	}

	@Test
	public void submitRefusesPoolWithPendingRequest() {
		store("{" + GOODS + "'ent_pricerequest': [" + bill(81, "A", "", 61, 71) + "," + bill(82, "A", "", 62, 72) + ","
				+ bill(90, "C", "A", 62, 72) + "]}");
		// Bill 90, with status C and confirm status A, already covers goods 62 in pool 72. So bill
		// 82 is refused while 81 is submitted.
		OperationResult result = run("submit", "ent_pricerequest", 81L, 82L);
		assertFalse(result.isSuccess());
		assertEquals("B", status(81));
		assertEquals("A", status(82));
		assertTrue(messages(result), messages(result).contains("G2") && messages(result).contains("有待审批的调价申请"));
	}

	/** Bills 81 (and 82) in the store beside the goods and pools, refused on submit. */
	private static void refused(String data, String fragment) {
		ORM.clear();
		store("{" + GOODS + data + "}");
		OperationResult result = run("submit", "ent_pricerequest", 81L, 82L);
		assertFalse(data, result.isSuccess());
		assertTrue(messages(result), messages(result).contains(fragment));
		// The whole run must fail with no bill succeeding, even when only bill 81 is stored.
		assertEquals(0, result.getSuccessPkIds().size());
	}

	@Test
	public void submitRefusals() {
		String req = "'ent_pricerequest': [";
		refused(req + bill(81, "A", "D", 61, 71) + "]", "不同意的调价申请");
		refused(req + bill(81, "B", "", 61, 71) + "]", "此单据已提交");
		// Pool 73 has mall status C, while pools of status B and A pass in the other tests.
		refused(req + bill(81, "A", "", 63, 73) + "]", "不是待上架/已上架");
		// Two requests on the same goods and pool in one batch refuse each other, so neither
		// succeeds.
		refused(req + bill(81, "A", "", 61, 71) + "," + bill(82, "A", "", 61, 71) + "]", "存在重复的调价申请单");
		// This entry has tier price type B but no tier rows, and the message quotes the entry's
		// seq 3.
		refused(req + "{'id': 81, 'billstatus': 'D', 'entryentity': [{'seq': 3, 'pricetype': 'B', 'goods': 61}]}]", "第3行没有设置阶梯价");
		// A managed-product record 64 reuses number G1, the number of goods 61.
		refused(req + bill(81, "A", "", 61, 71) + "], 'pmm_prodmanage': [{'id': 64, 'number': 'G1'}]", "在商品管理存在重复");
	}

	@Test
	public void tierPricesAllowResubmitOfSentBackBill() {
		store("{" + GOODS + "'ent_pricerequest': [{'id': 81, 'billstatus': 'D', 'entryentity': [{'pricetype': 'B', 'goods': 61, 'prodpool': 73,"
				+ "'subentryentity': [{'qty': 1}]}]}]}");
		// Status D with one tier row is accepted and moves to B, unlike the refusal above where
		// the bill has no tier rows.
		assertTrue(run("submit", "ent_pricerequest", 81L).isSuccess());
		assertEquals("B", status(81));
	}
}
