/*
 * Tests the save, submit, resubmit and unaudit operations on listing requests by running each
 * operation and checking the stored statuses, sub rows, goods prices and workflow state. BASE
 * seeds protocol P1 (1001, with entry 1011) and goods 3001 and 3002. row builds a complete entry
 * row against entry 1011. EntProdRequestRuleTest imports both.
 */
package kd.scm.ent.opplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;

/**
 * Jobs 10 to 13: listing request save, submit, resubmit and unaudit.
 */
public class EntProdRequestOpTest extends JobTestBase {

	/**
	 * Package-private and static so the rule tests can store the same base records. Goods 3001 has
	 * status A and 3002 has status B.
	 */
	static final String BASE = "{'pmm_protocol': [{'id': 1001, 'billno': 'P1', 'protocolstatus': 'B', 'effectdate': '2025-01-01',"
			+ " 'invaliddate': '2099-12-31', 'entryentity': [{'id': 1011}]}],"
			+ "'pmm_prodmanage': [{'id': 3001, 'number': 'G1', 'name': 'g1', 'status': 'A', 'thumbnail': 't'},"
			+ "{'id': 3002, 'number': 'G2', 'name': 'g2', 'status': 'B', 'thumbnail': 't'}]}";

	/** A complete request row of the goods. */
	static String row(long goods, String more) {
		// The more argument is spliced in before the closing brace, so it must be empty or begin
		// with ", ". For example, row(3001, ", 'pricetype': 'A'") adds one field.
		return "{'seq': 1, 'goods': " + goods + ", 'protocolentry': 1011, 'taxprice': 10.5, 'priceeffectdate': '2025-01-01',"
				+ " 'priceinvaliddate': '2099-12-31'" + more + "}";
	}

	@Test
	public void saveConfirmsRequest() {
		store(BASE);
		OperationResult result = run("save", "ent_prodrequest", record("ent_prodrequest",
				"{'id': 2001, 'billstatus': 'A', 'biztype': '1', 'protocolid': 1001, 'entryentity': [" + row(3001, "") + "]}"));
		assertTrue(messages(result), result.isSuccess());
		// A successful save is expected to leave cfmstatus at E.
		assertEquals("E", load("ent_prodrequest", 2001L).getString("cfmstatus"));
	}

	@Test
	public void submitClearsFixedPriceTiersStartsWorkflowAndCopiesPrices() {
		store(BASE);
		// In bill 2001, row one (pricetype A) carries prices and one tier, and row two (pricetype
		// B) carries one tier. Bill 2002 uses goods 3003, which is stored in the same call.
		store("{'ent_prodrequest': [{'id': 2001, 'billno': 'R1', 'billstatus': 'A', 'biztype': '1', 'protocolid': 1001, 'entryentity': ["
				+ row(3001, ", 'pricetype': 'A', 'price': 9.5, 'shopprice': 12.5, 'subentryentity': [{'qtyfrom': 1}]") + ","
				+ row(3002, ", 'pricetype': 'B', 'subentryentity': [{'qtyfrom': 5}]") + "]},"
				+ "{'id': 2002, 'billno': 'R2', 'billstatus': 'A', 'biztype': '1', 'protocolid': 1001, 'entryentity': [" + row(3003, "") + "]}],"
				+ "'pmm_prodmanage': [{'id': 3003, 'number': 'G3', 'name': 'g3', 'status': 'A', 'thumbnail': 't'}]}");
		OperationResult result = run("submit", "ent_prodrequest", 2001L, 2002L);
		assertTrue(messages(result), result.isSuccess());
		DynamicObject bill = load("ent_prodrequest", 2001L);
		assertEquals("A", bill.getString("cfmstatus"));
		DynamicObjectCollection rows = bill.getDynamicObjectCollection("entryentity");
		// The pricetype A row loses its tiers on submit, while the pricetype B row keeps its
		// single tier.
		assertEquals(0, rows.get(0).getDynamicObjectCollection("subentryentity").size());
		assertEquals(1, rows.get(1).getDynamicObjectCollection("subentryentity").size());
		// Both submitted bills are expected to be in a workflow, looked up by their ids as
		// strings.
		assertTrue(WorkflowServiceHelper.inProcess("2001"));
		assertTrue(WorkflowServiceHelper.inProcess("2002"));
		DynamicObject goods = load("ent_prodmanage", 3001L);
		// The row's taxprice, price and shopprice are expected on goods 3001 after submit, while
		// the pricetype B goods 3002 gets no taxprice.
		assertEquals(new BigDecimal("10.5"), goods.getBigDecimal("taxprice"));
		assertEquals(new BigDecimal("9.5"), goods.getBigDecimal("price"));
		assertEquals(new BigDecimal("12.5"), goods.getBigDecimal("shopprice"));
		assertNull(load("ent_prodmanage", 3002L).get("taxprice"));
	}

	@Test
	public void resubmitTakesOnlyWithdrawnOrRejectedRequests() {
		store(BASE);
		store("{'ent_prodrequest': [{'id': 2001, 'cfmstatus': 'D', 'biztype': '1', 'protocolid': 1001, 'entryentity': [{'goods': 3001}]},"
				+ "{'id': 2002, 'cfmstatus': 'E', 'biztype': '1', 'protocolid': 1001, 'entryentity': [{'goods': 3001}]}]}");
		// A request with cfmstatus D resubmits, while cfmstatus E is refused with a message
		// containing the fragment checked below.
		assertTrue(run("resubmit", "ent_prodrequest", 2001L).isSuccess());
		OperationResult refused = run("resubmit", "ent_prodrequest", 2002L);
		assertFalse(refused.isSuccess());
		assertTrue(messages(refused).contains("仅支持选择一条"));
	}

	@Test
	public void unauditResetsConfirmStatusAndWithdrawsWorkflow() {
		// The stored wf_process record has business key 2001, which ties it to this request.
		store("{'ent_prodrequest': [{'id': 2001, 'billstatus': 'C', 'cfmstatus': 'A'}],"
				+ "'wf_process': [{'id': 9, 'businesskey': '2001', 'entity': 'pmm_prodaudit', 'event': 'submit'}]}");
		OperationResult result = run("unaudit", "ent_prodrequest", 2001L);
		assertTrue(messages(result), result.isSuccess());
		DynamicObject bill = load("ent_prodrequest", 2001L);
		// Unaudit is expected to set cfmstatus back to E and billstatus to A, and to end the
		// workflow for 2001.
		assertEquals("E", bill.getString("cfmstatus"));
		assertEquals("A", bill.getString("billstatus"));
		assertFalse(WorkflowServiceHelper.inProcess("2001"));
	}
}
