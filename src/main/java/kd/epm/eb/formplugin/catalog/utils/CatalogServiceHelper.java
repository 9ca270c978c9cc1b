/*
 * Maintains the execution order of catalog allocations to templates in eb_brallocateentity, where
 * each row links a template to a catalog and has an execseq position. The two antiAllocate methods
 * delete allocations and renumber the remaining rows of each affected template as 1, 2, 3. They
 * save the new numbering and delete the rows in one new transaction. moveup and movedown swap
 * chosen rows with their neighbours, after checking that each given position still holds the
 * expected catalog.
 */
package kd.epm.eb.formplugin.catalog.utils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class CatalogServiceHelper {

	/**
	 * 目录取消分配
	 * 
	 * @param catalogId
	 */
	public static void antiAllocate(long catalogId) {
		// An id of 0 counts as no catalog, and nothing is changed.
		if (catalogId == 0) {
			return;
		}
		Set<Long> templateIds = new HashSet<Long>(16);
		QFilter catalogQfilter = new QFilter("catalog", "=", catalogId);
		// 获取目录相关的所有模板
		try (DataSet dataSet = QueryServiceHelper.queryDataSet("CatalogServiceHelper",
				"eb_brallocateentity", "template.id templateid", catalogQfilter.toArray(), null)) {
			while (dataSet.hasNext()) {
				Row next = dataSet.next();
				templateIds.add(next.getLong("templateid"));
			}
		}
		if (templateIds.size() < 1) {
			return;
		}

		QFilter templateQfilter = new QFilter("template", "in", templateIds);
		// 获取模板相关的所有分配目录
		DynamicObject[] allAllocate = BusinessDataServiceHelper.load("eb_brallocateentity",
				"id,templatetype,template.id templateid,catalog.id catalogid,execseq",
				new QFilter[] { templateQfilter }, "template.id,execseq");
		if (allAllocate.length < 1) {
			return;
		}

		// 重新排序
		int j = 1;
		// Rows are sorted by template and then by execseq, so numbering restarts at 1 when the
		// template changes, and only rows of other catalogs get a number. Example: seq 1 (catalog
		// A), 2 (the removed catalog), 3 (catalog B) ends as A=1, B=2; the removed row keeps its
		// value and is deleted next.
		Long templateId = allAllocate[0].getLong("template_id");
		for (int i = 0; i < allAllocate.length; i++) {
			DynamicObject obj = allAllocate[i];
			// 当模板集合中出现新模板时，从头排序
			if (templateId != obj.getLong("template_id")) {
				templateId = obj.getLong("template_id");
				j = 1;
			}
			if (catalogId != obj.getLong("catalog_id")) {
				obj.set("execseq", j++);
			}
		}

		// Saving the renumbered rows and deleting the catalog's rows share one new transaction; a
		// failure marks it for rollback and is rethrown as a KDBizException carrying only the
		// message.
		try (TXHandle tx = TX.requiresNew()) {
			try {
				SaveServiceHelper.save(allAllocate);
				DeleteServiceHelper.delete("eb_brallocateentity", new QFilter[] { catalogQfilter });
			} catch (Exception e) {
				tx.markRollback();
				throw new KDBizException(e.getMessage());
			}
		}

	}

	/**
	 * 取消模板的目录分配
	 * 
	 * @param templateId
	 * @param catalogIds
	 */
	public static void antiAllocate(Long templateId, Set<Long> catalogIds) {
		
		QFilter templateQfilter = new QFilter("template", "=", templateId);
		// 获取模板相关的所有分配目录
		DynamicObject[] allAllocate = BusinessDataServiceHelper.load("eb_brallocateentity",
				"id,catalog.id catalogid,execseq", new QFilter[] { templateQfilter }, "execseq");
		// 重新排序
		int j = 1;
		// Rows whose catalog is in catalogIds get no number, e.g. four rows with the second and
		// third removed leave the first and fourth as 1 and 2.
		for (int i = 0; i < allAllocate.length; i++) {
			DynamicObject obj = allAllocate[i];
			if (!catalogIds.contains(obj.getLong("catalog_id"))) {
				obj.set("execseq", j++);
			}
		}

		try (TXHandle tx = TX.requiresNew()) {
			try {
				SaveServiceHelper.save(allAllocate);
				// 删除
				QFilter catalogQfilter = new QFilter("catalog", "in", catalogIds);
				DeleteServiceHelper.delete("eb_brallocateentity",
						new QFilter[] { templateQfilter, catalogQfilter });
			} catch (Exception e) {
				tx.markRollback();
				throw new KDBizException(e.getMessage());
			}
		}
	}

	/**
	 * moveup maps a current execseq to the catalog id expected there; each such row moves up one
	 * place and the row above it moves down. Only those positions and the ones directly above are
	 * loaded. Example: {3:c3, 4:c4} loads 2, 3 and 4; c3 goes to 2, c4 to 3, and the old row at 2
	 * steps past 3, which is also being vacated, to 4.
	 */
	public static void moveup(long templateId, HashMap<Integer, String> moveup) {
		QFilter templateQfilter = new QFilter("template", "in", templateId);
		Set<Integer> execseq = new HashSet<Integer>(16);
		Set<Integer> downSet = new HashSet<Integer>(16);
		for (Integer seq : moveup.keySet()) {
			execseq.add(seq);
			execseq.add(seq - 1);
			downSet.add(seq - 1);
		}
		Set<Integer> upSet = moveup.keySet();
		QFilter seqQfilter = new QFilter("execseq", "in", execseq);
		DynamicObject[] allocates = BusinessDataServiceHelper.load("eb_brallocateentity",
				"id,execseq,catalog.id", new QFilter[] { templateQfilter, seqQfilter });
		for (DynamicObject allocate : allocates) {
			String catalogId = allocate.getString("catalog.id");
			int seq = allocate.getInt("execseq");
			// A position that is being moved is checked first, and it must still hold the expected
			// catalog; otherwise, as the message says, another user is reordering, and the call
			// stops before anything is saved.
			if (upSet.contains(seq)) {
				if (catalogId.equals(moveup.get(seq))) {
					seq = seq - 1;
				} else {
					throw new KDBizException(
							ResManager.loadKDString("有其他用户正在操作该模板的公式，请等待该用户操作完成。",
									"CatalogServiceHelper_0", "epm-eb-formplugin",
									new Object[] {}));
				}
			} else if (downSet.contains(seq)) {
				// A displaced row steps down past every consecutive position that is itself being
				// vacated.
				do {
					seq = seq + 1;
				} while (downSet.contains(seq));
			}
			allocate.set("execseq", seq);
		}
		// The new positions are saved without an explicit transaction, unlike in antiAllocate.
		SaveServiceHelper.save(allocates);
	}

	/**
	 * Mirrors moveup: each given row moves down one place, and the row below moves up past any run
	 * of moved positions. Example: {2:a, 3:b} loads 2, 3 and 4; a goes to 3, b to 4, and the old
	 * row at 4 steps up past 3 to 2.
	 */
	public static void movedown(long templateId, HashMap<Integer, String> movedown) {
		QFilter templateQfilter = new QFilter("template", "in", templateId);
		Set<Integer> execseq = new HashSet<Integer>(16);
		Set<Integer> upSet = new HashSet<Integer>(16);
		for (Integer seq : movedown.keySet()) {
			execseq.add(seq);
			execseq.add(seq + 1);
			upSet.add(seq + 1);
		}
		Set<Integer> downSet = movedown.keySet();
		QFilter seqQfilter = new QFilter("execseq", "in", execseq);
		DynamicObject[] allocates = BusinessDataServiceHelper.load("eb_brallocateentity",
				"id,execseq,catalog.id", new QFilter[] { templateQfilter, seqQfilter });
		for (DynamicObject allocate : allocates) {
			String catalogId = allocate.getString("catalog.id");
			int seq = allocate.getInt("execseq");
			if (downSet.contains(seq)) {
				// The expected catalog check works as in moveup, so a changed position stops the
				// call before saving.
				if (catalogId.equals(movedown.get(seq))) {
					seq = seq + 1;
				} else {
					throw new KDBizException(
							ResManager.loadKDString("有其他用户正在操作该模板的公式，请等待该用户操作完成。",
									"CatalogServiceHelper_0", "epm-eb-formplugin",
									new Object[] {}));
				}
			} else if (upSet.contains(seq)) {
				do {
					seq = seq - 1;
				} while (upSet.contains(seq));
			}
			allocate.set("execseq", seq);
		}
		SaveServiceHelper.save(allocates);
	}

}
