/*
 * Tests the checks that refuse listing request saves, submits and resubmits. Each test seeds
 * protocols, goods, pool rows and other requests, then runs one operation over several bills. It
 * asserts both the message fragments and which bill ids succeed, so each bill is shown to be
 * judged on its own. BASE and row come from EntProdRequestOpTest.
 */
package kd.scm.ent.opplugin;

import static kd.scm.ent.opplugin.EntProdRequestOpTest.BASE;
import static kd.scm.ent.opplugin.EntProdRequestOpTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

import kd.bos.entity.operate.result.OperationResult;

/**
 * The rules of the listing request jobs: save, submit and resubmit checks.
 */
public class EntProdRequestRuleTest extends JobTestBase {

	/**
	 * Builds pmm_prodmanage JSON with status A and a thumbnail for each id. For example,
	 * goods(3003, 3004) gives numbers G3003 and G3004 and names g3003 and g3004.
	 */
	private static String goods(long... ids) {
		StringBuilder sb = new StringBuilder("{'pmm_prodmanage': [");
		String sep = "";
		for (long id : ids) {
			sb.append(sep).append("{'id': ").append(id).append(", 'number': 'G").append(id)
					.append("', 'name': 'g").append(id).append("', 'status': 'A', 'thumbnail': 't'}");
			sep = ",";
		}
		return sb.append("]}").toString();
	}

	/** A request on protocol 1001 with one complete row of the goods. */
	private static String bill(long id, long goods, String more) {
		// The billno is R followed by the id. The more argument lands after protocolid, so it must
		// be empty or begin with ", ".
		return "{'id': " + id + ", 'billno': 'R" + id + "', 'protocolid': 1001" + more + ", 'entryentity': [" + row(goods, "") + "]}";
	}

	/**
	 * All bills go through one save call, so the result reports success per bill id.
	 */
	private static OperationResult save(String... bills) {
		Object[] objs = new Object[bills.length];
		for (int i = 0; i < bills.length; i++) {
			objs[i] = record("ent_prodrequest", bills[i]);
		}
		return run("save", "ent_prodrequest", objs);
	}

	/**
	 * Requires the whole result to fail and every fragment to appear somewhere in the joined
	 * messages. It does not say which bill each fragment came from.
	 */
	private static void assertRefused(OperationResult result, String... fragments) {
		assertFalse(result.isSuccess());
		for (String fragment : fragments) {
			assertTrue(messages(result), messages(result).contains(fragment));
		}
	}

	@Test
	public void saveRefusesGoodsEnteredTwice() {
		store(BASE);
		// The same goods twice in one bill is refused, and the message names G1.
		assertRefused(save("{'id': 2001, 'protocolid': 1001, 'entryentity': [" + row(3001, "") + "," + row(3001, "") + "]}"),
				"重复录入", "G1");
		// the same goods once in each of two bills is no repeat
		OperationResult result = save(bill(2002, 3001, ""), bill(2003, 3001, ""));
		assertTrue(messages(result), result.isSuccess());
	}

	@Test
	public void saveRefusesGoodsListedOrDelistedUnderProtocol() {
		store(BASE);
		store(goods(3003, 3004));
		// Pool rows give goods 3001 mallstatus B and goods 3002 and 3004 mallstatus C. Stored
		// request 2009, with cfmstatus A, holds goods 3003.
		store("{'pmm_prodpool': [{'goods': 3001, 'protocol': 1001, 'protocolentry': 1011, 'mallstatus': 'B'},"
				+ "{'goods': 3002, 'protocol': 1001, 'protocolentry': 1011, 'mallstatus': 'C'},"
				+ "{'goods': 3004, 'protocol': 1001, 'protocolentry': 1011, 'mallstatus': 'C'}],"
				+ "'ent_prodrequest': [" + bill(2009, 3003, ", 'cfmstatus': 'A', 'biztype': '1'") + "]}");
		OperationResult result = save(bill(2001, 3001, ", 'biztype': '1'"), bill(2002, 3002, ", 'biztype': '2'"),
				bill(2003, 3003, ", 'biztype': '1'"), bill(2004, 3004, ", 'biztype': '1'"));
		// 2001 lists goods 3001, which has pool status B, and 2002 delists goods 3002, which has
		// pool status C; both are refused. 2003 is refused through request 2009. 2004 lists goods
		// 3004, which has pool status C, and is the only one that passes.
		assertRefused(result, "g1已关联商城协议P1", "g2已下架", "g3003已关联商城协议P1");
		assertEquals(Collections.singletonList(2004L), result.getSuccessPkIds());
	}

	@Test
	public void saveRefusesGoodsInPoolOfOverlappingProtocolOfSameOrg() {
		// P1's entry belongs to org 9001. P2's invalid date equals P1's effect date, so their
		// ranges touch, while P3 ends the day before P1 starts.
		store("{'pmm_protocol': [{'id': 1001, 'billno': 'P1', 'protocolstatus': 'B', 'purmode': '2', 'effectdate': '2025-01-01',"
				+ " 'invaliddate': '2099-12-31', 'entryentity': [{'id': 1011, 'orgname': 9001}]},"
				+ "{'id': 1002, 'billno': 'P2', 'protocolstatus': 'B', 'effectdate': '2024-01-01', 'invaliddate': '2025-01-01'},"
				+ "{'id': 1003, 'billno': 'P3', 'protocolstatus': 'B', 'effectdate': '2024-01-01', 'invaliddate': '2024-12-31'}],"
				+ "'pmm_prodpool': [{'goods': 3001, 'protocol': 1002, 'mallstatus': 'B', 'salestatus': 'A', 'entryentity': [{'orgname': 9001}]},"
				+ "{'goods': 3002, 'protocol': 1002, 'mallstatus': 'B', 'salestatus': 'A', 'entryentity': [{'orgname': 9002}]},"
				+ "{'goods': 3003, 'protocol': 1003, 'mallstatus': 'B', 'salestatus': 'A', 'entryentity': [{'orgname': 9001}]}]}");
		store(goods(3001, 3002, 3003));
		OperationResult result = save(bill(2001, 3001, ""), bill(2002, 3002, ""), bill(2003, 3003, ""));
		// Only goods 3001 is refused: its pool is on P2 with org 9001. Goods 3002's pool org is
		// 9002, and goods 3003's protocol P3 does not overlap P1.
		assertRefused(result, "G3001", "P2");
		assertEquals(Arrays.asList(2002L, 2003L), result.getSuccessPkIds());
	}

	@Test
	public void saveRefusesOnlyGoodsOfOpenRequestOnOverlappingProtocol() {
		store("{'pmm_protocol': [{'id': 1001, 'billno': 'P1', 'protocolstatus': 'B', 'effectdate': '2025-01-01',"
				+ " 'invaliddate': '2099-12-31', 'entryentity': [{'id': 1011, 'orgname': 9001}]},"
				+ "{'id': 1002, 'billno': 'P2', 'protocolstatus': 'B', 'effectdate': '2025-06-01', 'invaliddate': '2025-12-31',"
				+ " 'entryentity': [{'orgname': 9001}]}]}");
		store(goods(3001, 3002));
		// Open request R9 (billstatus A) on P2, whose range lies inside P1's, holds goods 3001.
		store("{'ent_prodrequest': [{'id': 2009, 'billno': 'R9', 'billstatus': 'A', 'biztype': '1', 'protocolid': 1002,"
				+ " 'entryentity': [{'goods': 3001}]}]}");
		OperationResult result = save("{'id': 2001, 'biztype': '1', 'protocolid': 1001, 'entryentity': [" + row(3001, "") + ","
				+ row(3002, "") + "]}");
		assertRefused(result, "G3001", "R9");
		// Exactly one message means goods 3002, in the same bill, raises nothing.
		assertEquals(messages(result), 1, result.getAllErrorOrValidateInfo().size());
	}

	/** The requests being checked are not open requests of their own: only another one holding the goods refuses. */
	@Test
	public void submitRefusesGoodsHeldByAnotherOpenRequestOnly() {
		store("{'pmm_protocol': [{'id': 1001, 'billno': 'P1', 'protocolstatus': 'B', 'effectdate': '2025-01-01',"
				+ " 'invaliddate': '2099-12-31', 'entryentity': [{'id': 1011, 'orgname': 9001}]}]}");
		store(goods(3001, 3002));
		String open = ", 'billstatus': 'A', 'biztype': '1'";
		// Bills 2001 and 2003 both hold goods 3001, while 2002 alone holds goods 3002.
		store("{'ent_prodrequest': [" + bill(2001, 3001, open) + "," + bill(2002, 3002, open) + "," + bill(2003, 3001, open) + "]}");
		// 2002 passes because no other open bill holds goods 3002. Submitting 2003 is refused
		// because 2001 still holds goods 3001, and 2003's own hold is not counted against it.
		OperationResult result = run("submit", "ent_prodrequest", 2002L);
		assertTrue(messages(result), result.isSuccess());
		assertRefused(run("submit", "ent_prodrequest", 2003L), "G3001", "存在未审批的上架申请");
	}

	/** Each bill of a batch on an open-ended protocol is checked against an open request on a region-purchasing protocol. */
	@Test
	public void saveRefusesGoodsOfOpenRequestOnRegionProtocolInEachBill() {
		// P1 has no invalid date. P2 is marked differentarea and carries its org 9001 in
		// entryentity1 row 1021, which R9's row points to.
		store("{'pmm_protocol': [{'id': 1001, 'billno': 'P1', 'protocolstatus': 'B', 'effectdate': '2025-01-01',"
				+ " 'entryentity': [{'id': 1011, 'orgname': 9001}]},"
				+ "{'id': 1002, 'billno': 'P2', 'protocolstatus': 'B', 'differentarea': true, 'effectdate': '2025-06-01',"
				+ " 'invaliddate': '2025-12-31', 'entryentity1': [{'id': 1021, 'purplanid': 4001, 'purorg': 9001}]}]}");
		store(goods(3001, 3002));
		store("{'ent_prodrequest': [{'id': 2009, 'billno': 'R9', 'billstatus': 'A', 'biztype': '1', 'protocolid': 1002,"
				+ " 'entryentity': [{'goods': 3001, 'protocolentry': 1021}]}]}");
		// Bill 2001 with goods 3002 passes, while bill 2002 with goods 3001 is refused through R9.
		OperationResult result = save(bill(2001, 3002, ", 'biztype': '1'"), bill(2002, 3001, ", 'biztype': '1'"));
		assertRefused(result, "G3001", "R9");
		assertEquals(Collections.singletonList(2001L), result.getSuccessPkIds());
	}

	@Test
	public void saveRefusesBarcodeConflicts() {
		store(goods(3001, 3002, 3003, 3004, 3005));
		// Goods 3006 to 3009 belong to supplier 6001 and carry barcodes B2 to B5 with the statuses
		// and origins shown. Goods 3010 carries B6 but belongs to supplier 6002.
		store("{'pmm_prodmanage': [{'id': 3006, 'number': 'G6', 'barcode': 'B2', 'supplier': 6001, 'status': 'C'},"
				+ "{'id': 3007, 'number': 'G7', 'barcode': 'B3', 'supplier': 6001, 'status': 'A', 'origin': '1'},"
				+ "{'id': 3008, 'number': 'G8', 'barcode': 'B4', 'supplier': 6001, 'status': 'A', 'origin': '2'},"
				+ "{'id': 3009, 'number': 'G9', 'barcode': 'B5', 'supplier': 6001, 'status': 'C'},"
				+ "{'id': 3010, 'number': 'G10', 'barcode': 'B6', 'supplier': 6002, 'status': 'C'}]}");
		// In bill 2001, B1 appears on two rows. B2, B3 and B4 match G6, G7 and G8. Goods 3009
		// reuses its own barcode B5 and raises nothing. B6 only belongs to another supplier's
		// goods.
		OperationResult result = save("{'id': 2001, 'biztype': '1', 'supplier': 6001, 'entryentity': [{'goods': 3001, 'barcode': 'B1'},"
				+ "{'goods': 3002, 'barcode': 'B1'}, {'goods': 3003, 'barcode': 'B2'}, {'goods': 3004, 'barcode': 'B3'},"
				+ "{'goods': 3005, 'barcode': 'B4'}, {'goods': 3009, 'barcode': 'B5'}, {'goods': 3001, 'barcode': 'B6'}]}",
				// a delisting bill's barcodes are not checked
				"{'id': 2002, 'biztype': '2', 'supplier': 6001, 'entryentity': [{'goods': 3002, 'barcode': 'B2'}]}");
		assertEquals(Collections.singletonList(2002L), result.getSuccessPkIds());
		assertRefused(result, "“B1”存在冲突", "“G3003”与已有商品“G6”", "供应商端暂存的商品“G7”", "采购端暂存的商品“G8”");
		// the repeated goods 3001 adds one message of its own
		assertEquals(messages(result), 5, result.getAllErrorOrValidateInfo().size());
	}

	@Test
	public void submitRefusals() {
		store(BASE);
		store(goods(3003, 3004, 3006, 3007));
		// Goods 3017 is numbered G3007, duplicating goods 3007's number. A change bill with
		// billstatus B is open on goods 3006.
		store("{'pmm_prodmanage': [{'id': 3017, 'number': 'G3007'}], 'ent_prodchange_manage': [{'prod': 3006, 'billstatus': 'B'}],"
				+ "'ent_prodrequest': [" + bill(2001, 3001, ", 'cfmstatus': 'C', 'billstatus': 'A'") + ","
				+ bill(2002, 3001, ", 'billstatus': 'B'") + ","
				+ "{'id': 2003, 'billstatus': 'A', 'protocolid': 1001, 'entryentity': [" + row(3003, ", 'pricetype': 'B'") + "]},"
				+ bill(2004, 3004, ", 'billstatus': 'D'") + "," + bill(2005, 3004, ", 'billstatus': 'A'") + ","
				+ bill(2006, 3006, ", 'billstatus': 'A'") + "," + bill(2007, 3007, ", 'billstatus': 'A'") + "]}");
		// 2001 has cfmstatus C, 2002 has billstatus B, and 2003 has a pricetype B row with no
		// tiers. 2005 shares goods G3004 with 2004, 2006 has a change bill, and 2007 has the
		// duplicate number. Only 2004 passes.
		OperationResult result = run("submit", "ent_prodrequest", 2001L, 2002L, 2003L, 2004L, 2005L, 2006L, 2007L);
		assertRefused(result, "不同意的上架申请", "此单据已提交", "第1行没有设置阶梯价", "“R2005”和单据“R2004”有相同的商品“G3004”",
				"G3006存在进行中的变更单", "“G3007”在商品管理存在重复");
		assertEquals(Collections.singletonList(2004L), result.getSuccessPkIds());
	}

	@Test
	public void submitRefusesExpiredProtocolAndIncompleteRows() {
		store(BASE);
		// Protocol P9 has protocolstatus C, and goods 3003 has no thumbnail.
		store("{'pmm_protocol': [{'id': 1009, 'billno': 'P9', 'protocolstatus': 'C', 'effectdate': '2025-01-01', 'invaliddate': '2025-12-31'}],"
				+ "'pmm_prodmanage': [{'id': 3003, 'number': 'G3', 'name': 'g3', 'status': 'A'}],"
				+ "'ent_prodrequest': [{'id': 2001, 'billstatus': 'A', 'protocolid': 1009, 'entryentity': [{'seq': 1, 'goods': 3001}]},"
				+ "{'id': 2002, 'billstatus': 'A', 'protocolid': 1001, 'entryentity': [{'seq': 1}]},"
				+ "{'id': 2003, 'billstatus': 'A', 'protocolid': 1001, 'entryentity': [{'seq': 1, 'goods': 3003}, {'seq': 2}]}]}");
		OperationResult result = run("submit", "ent_prodrequest", 2001L, 2002L, 2003L);
		// The count of nine splits as one message for 2001, one for 2002, five for 2003's first
		// row and two for its empty second row. So 2001 reports only the protocol, even though its
		// row also lacks prices.
		assertRefused(result, "协议已失效/终止", "至少录入一条商品信息", "第1行的“商品分类”", "第1行的“结算价”", "第1行的“价格生效日期”",
				"第1行的“价格失效日期”", "g3(G3)需完善商品主图信息", "第2行的“商品编码”", "第2行的“商品分类”");
		assertEquals(messages(result), 9, result.getAllErrorOrValidateInfo().size());
	}

	@Test
	public void resubmitRefusals() {
		store(BASE);
		// Goods 3001 has pool status B and goods 3002 has pool status C. Bills 2001 and 2002 hold
		// goods 3001 with entryresult 0 and 1.
		store("{'pmm_protocol': [{'id': 1009, 'protocolstatus': 'C'}],"
				+ "'pmm_prodpool': [{'goods': 3001, 'protocol': 1001, 'mallstatus': 'B'}, {'goods': 3002, 'protocol': 1001, 'mallstatus': 'C'}],"
				+ "'ent_prodrequest': [{'id': 2001, 'cfmstatus': 'C', 'biztype': '1', 'protocolid': 1001, 'entryentity': [{'goods': 3001, 'entryresult': '0'}]},"
				+ "{'id': 2002, 'cfmstatus': 'C', 'biztype': '1', 'protocolid': 1001, 'entryentity': [{'goods': 3001, 'entryresult': '1'}]},"
				+ "{'id': 2003, 'cfmstatus': 'D', 'biztype': '1', 'protocolid': 1009, 'entryentity': [{'goods': 3003}]},"
				+ "{'id': 2004, 'cfmstatus': 'D', 'biztype': '2', 'protocolid': 1001, 'entryentity': [{'goods': 3002}]}]}");
		// Bill 2001, whose row has entryresult 0, is refused because goods 3001 is listed. Bill
		// 2002, whose row has entryresult 1, passes.
		assertRefused(run("resubmit", "ent_prodrequest", 2001L), "部分商品已关联协议并上架");
		assertTrue(run("resubmit", "ent_prodrequest", 2002L).isSuccess());
		// each selected bill is checked
		assertEquals(Collections.singletonList(2002L), run("resubmit", "ent_prodrequest", 2002L, 2001L).getSuccessPkIds());
		// Protocol 1009 has protocolstatus C, so resubmitting a bill on it is refused.
		assertRefused(run("resubmit", "ent_prodrequest", 2003L), "已失效/已终止");
		// A delisting bill whose goods 3002 already has pool status C is refused.
		assertRefused(run("resubmit", "ent_prodrequest", 2004L), "部分商品已下架");
	}
}
