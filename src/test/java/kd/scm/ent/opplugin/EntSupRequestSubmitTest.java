/*
 * Seeds suppliers, group standards, groups, group details and two mall entry requests, then
 * submits both requests in one run. It checks that each request takes its supplier's contact data
 * and a group, that both suppliers get mall status A, and that a workflow is running for each
 * request id.
 */
package kd.scm.ent.opplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;

/**
 * Job 27: mall entry request submit.
 */
public class EntSupRequestSubmitTest extends JobTestBase {

	@Test
	public void submitCopiesSupplierDataAndStartsWorkflow() {
		store("{'bd_supplier': [{'id': 1, 'bizpartner': 500, 'linkman': 'Li', 'bizpartner_phone': '138'}, {'id': 2, 'linkman': 'Wu'}],"
				+ "'bd_suppliergroupstandard': [{'id': 31, 'number': 'JBFLBZ'}, {'id': 32, 'number': 'X'}],"
				+ "'bd_suppliergroup': [{'id': 41}, {'id': 42}, {'id': 43}],"
				+ "'bd_suppliergroupdetail': [{'id': 51, 'supplier': 1, 'standard': 31, 'group': 41}, {'id': 52, 'supplier': 1, 'standard': 32, 'group': 42}],"
				+ "'ent_suprequest': [{'id': 61, 'supplier': 1, 'suggestion': 'no', 'cfmstatus': 'B'}, {'id': 62, 'supplier': 2, 'group': 43}]}");
		assertTrue(run("submit", "ent_suprequest", 61L, 62L).isSuccess());
		DynamicObject request = load("ent_suprequest", 61L);
		// Expects group 41, the detail row under standard JBFLBZ, and not 42, the row under
		// standard X.
		assertEquals(41L, request.getLong("group"));
		assertEquals("Li", request.getString("linkman"));
		assertEquals("138", request.getString("phone"));
		// The 'no' suggestion is expected to be cleared to an empty string, and confirm status B
		// to go back to A.
		assertEquals("", request.getString("suggestion"));
		assertEquals("A", request.getString("cfmstatus"));
		// Supplier 2 has no group detail rows, so request 62 is expected to keep its own group 43
		// while still taking linkman Wu.
		assertEquals(43L, load("ent_suprequest", 62L).getLong("group"));
		assertEquals("Wu", load("ent_suprequest", 62L).getString("linkman"));
		assertEquals("A", load("bd_supplier", 1L).getString("mallstatus"));
		assertEquals("A", load("bd_supplier", 2L).getString("mallstatus"));
		assertTrue(WorkflowServiceHelper.inProcess("61"));
		assertTrue(WorkflowServiceHelper.inProcess("62"));
	}
}
