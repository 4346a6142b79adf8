/*
 * Covers pool delete and download, combined product submit and surcharge scheme delete. Each test
 * mixes accepted and refused records in one run.
 */
package kd.scm.ent.opplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

/**
 * Jobs 8, 9, 22 and 28: product pool delete and download, combined product submit, surcharge
 * scheme delete.
 */
public class EntProdPoolOpTest extends JobTestBase {

	@Test
	public void poolDeleteRefusedWhileReferenced() {
		store("{'pmm_prodpool': [{'id': 200, 'goods': 100}, {'id': 201, 'goods': 100}],"
				+ "'pmm_prodmanage': [{'id': 100, 'protocolentry': [{'prodpool': 200}]}]}");
		// Pool 200 is named in the product's entry and is kept. 201 only names goods 100 in its
		// own field and is deleted, so the overall result is a failure.
		assertFalse(run("delete", "ent_prodpool", 200L, 201L).isSuccess());
		assertNotNull(load("ent_prodpool", 200L));
		assertNull(load("ent_prodpool", 201L));
	}

	@Test
	public void downloadHidesInvalidatesAndStampsLinkedProduct() {
		store("{'pmm_prodpool': [{'id': 200, 'goods': 100, 'salestatus': 'A', 'effectstatus': 'A'}, {'id': 201, 'salestatus': 'A'}],"
				+ "'pmm_prodmanage': [{'id': 100}, {'id': 101}]}");
		// Both pools end with sale and effect status B. Only product 100, which pool 200 names as
		// goods, gets a download date, since 101 has no pool.
		assertTrue(run("download", "ent_prodpool", 200L, 201L).isSuccess());
		for (long id : new long[]{200, 201}) {
			DynamicObject pool = load("ent_prodpool", id);
			assertEquals("B", pool.getString("salestatus"));
			assertEquals("B", pool.getString("effectstatus"));
		}
		assertNotNull(load("ent_prodmanage", 100L).getDate("downloaddate"));
		assertNull(load("ent_prodmanage", 101L).get("downloaddate"));
	}

	@Test
	public void combineSubmitNeedsANormalProduct() {
		store("{'pmm_prodtype': [{'id': 1}, {'id': 2}],"
				+ "'pmm_prodmanage': [{'id': 100, 'prodtype': 1}, {'id': 101, 'prodtype': 2}],"
				+ "'ent_prodcombine': [{'id': 310, 'billno': 'C1', 'billstatus': 'A', 'entryentity': [{'product': 101}, {'product': 100}]},"
				+ "{'id': 320, 'billno': 'C2', 'billstatus': 'A', 'entryentity': [{'product': 101}]}]}");
		// Bill 310 holds a product of type 1 beside one of type 2 and passes. Bill 320 holds only
		// type 2 and is refused with one message quoting its bill number.
		OperationResult result = run("submit", "ent_prodcombine", 310L, 320L);
		assertEquals(1, result.getAllErrorOrValidateInfo().size());
		assertTrue(messages(result).contains("组合商品编码C2"));
		assertEquals("B", load("ent_prodcombine", 310L).getString("billstatus"));
		assertEquals("A", load("ent_prodcombine", 320L).getString("billstatus"));
	}

	/** A bill with an entry without product is passed over; the bills after it are still checked. */
	@Test
	public void combineSubmitChecksBillsAfterOneWithAnEmptyEntry() {
		store("{'pmm_prodtype': [{'id': 1}, {'id': 2}], 'pmm_prodmanage': [{'id': 101, 'prodtype': 2}],"
				+ "'ent_prodcombine': [{'id': 330, 'billno': 'C3', 'billstatus': 'A', 'entryentity': [{'product': 101}, {'qty': 1}]},"
				+ "{'id': 320, 'billno': 'C2', 'billstatus': 'A', 'entryentity': [{'product': 101}]}]}");
		OperationResult result = run("submit", "ent_prodcombine", 330L, 320L);
		// 330 succeeds although its only product is of type 2, the same content that makes 320
		// fail.
		assertEquals(Collections.singletonList(330L), result.getSuccessPkIds());
		assertTrue(messages(result), messages(result).contains("组合商品编码C2"));
	}

	@Test
	public void surchargeDeleteRefusedWhileOwnSuppliersProductsUseIt() {
		store("{'bd_supplier': [{'id': 9, 'bizpartner': 500}, {'id': 8, 'bizpartner': 501}],"
				+ "'ent_surcharge': [{'id': 300, 'number': 'SC1'}, {'id': 301, 'number': 'SC2'}],"
				+ "'pmm_prodmanage': [{'id': 100, 'supplier': 9, 'surchargeid': '302,300'}, {'id': 101, 'supplier': 8, 'surchargeid': '301'}]}");
		// surchargeid holds comma-separated ids. "302,300" includes 300 and belongs to supplier 9
		// of partner 500, so SC1 is refused. 301 is used only by supplier 8 of partner 501, so it
		// is deleted.
		OperationResult result = run("delete", "ent_surcharge", 300L, 301L);
		assertEquals(1, result.getAllErrorOrValidateInfo().size());
		assertTrue(messages(result).contains("方案SC1"));
		assertNotNull(load("ent_surcharge", 300L));
		assertNull(load("ent_surcharge", 301L));
	}
}
