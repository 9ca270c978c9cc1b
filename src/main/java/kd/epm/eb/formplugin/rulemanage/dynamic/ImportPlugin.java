/*
 * Collects uploaded files for a generic import popup and hands them back to the calling page.
 * Parameters arrive as a JSON ImportPojo custom parameter, which is parsed after new data is
 * created and kept in the page cache. The upload, remove and click handlers all read that cached
 * object, and those that change it write it back, so afterCreateNewData must run first. Uploads
 * are screened by getCancelMessageString before they are accepted. The confirm button checks the
 * files again, may run a configured check class, returns the serialized ImportPojo to the parent
 * and closes the page, while the template button returns it without checks.
 */
package kd.epm.eb.formplugin.rulemanage.dynamic;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.pojo.ImportCheckPojo;
import kd.epm.eb.common.pojo.ImportPojo;
import kd.epm.eb.common.pojo.ReturnDataToParentPojo;
import kd.epm.eb.common.pojo.UploadFilePojo;
import kd.epm.eb.common.utils.base.CacheUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 通用基础导入页面插件
 */
public class ImportPlugin extends AbstractListPlugin implements UploadListener {

	/**
	 * Used only to log unexpected failures thrown by the custom check class on confirm.
	 */
	private static final Log log = LogFactory.getLog(ImportPlugin.class);


 	public static final String eb_import = "eb_import";		 //标识

	/**
	 * Key of the template button; it is also sent to the parent as the type string, so the parent
	 * can tell the two buttons apart.
	 */
	public static final String download_template = "download_template"; // 下载模板

	/**
	 * Key of the attachment panel whose upload events this plugin listens to.
	 */
	public static final String attachmentpanelap = "attachmentpanelap"; // 上传控件

	public static final String url = "url"; // 缩略页路径

	/**
	 * Key of the field whose value is copied into the import type when the user confirms.
	 */
	public static final String import_type = "import_type"; // 下拉选择



	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Registering on the panel is what makes upload, afterUpload and afterRemove fire on this
		// plugin.
		AttachmentPanel attachmentPanel = getView().getControl(attachmentpanelap);
		attachmentPanel.addUploadListener(this);
		// Both keys are dispatched by the switch in click.
		this.addClickListeners("btnok", download_template);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		// The custom parameter is keyed by ImportPojo's class name and is cast to String, so the
		// caller must pass JSON text.
		Object contentString = this.getView().getFormShowParameter().getCustomParam(ImportPojo.class.getName());
		ImportPojo importPojo = JsonUtils.readValue((String) contentString, ImportPojo.class);
		// Every later handler reads the import settings from the page cache, not from the show
		// parameter.
		CacheUtils.put(this.getPageCache(), importPojo);
		// Only an explicit TRUE shows the template button; null or false hides it.
		if (!Boolean.TRUE.equals(importPojo.getSupportDownloadTemplateBoolean())) {
			this.getView().setVisible(false, download_template);
		}
	}

	@Override
	public void afterUpload(UploadEvent evt) {
		// Each entry is expected to be a map holding the file's "name" and "url".
		Object[] uploadFileMapObjectArray = evt.getUrls();
		if (ArrayUtils.isEmpty(uploadFileMapObjectArray)) {
			return;
		}
		ImportPojo importPojo = CacheUtils.get(this.getPageCache(), ImportPojo.class);
		List<UploadFilePojo> uploadFilePojoList = importPojo.getUploadFilePojoList();
		// The list is created on the first upload, sized to that batch.
		if (uploadFilePojoList == null) {
			uploadFilePojoList = new ArrayList<>(uploadFileMapObjectArray.length);
			importPojo.setUploadFilePojoList(uploadFilePojoList);
		}
		for (Object uploadFileMapObject : uploadFileMapObjectArray) {
			// Entries that are not maps are skipped without error.
			if (uploadFileMapObject instanceof Map) {
				@SuppressWarnings("unchecked")
				Map<String, Object> uploadFileMap = (Map<String, Object>) uploadFileMapObject;
				UploadFilePojo uploadFilePojo = new UploadFilePojo();
				uploadFilePojo.setNameString(ObjUtils.getString(uploadFileMap.get("name")));
				uploadFilePojo.setUrlString(ObjUtils.getString(uploadFileMap.get("url")));
				uploadFilePojoList.add(uploadFilePojo);
			}
		}
		// Written back so the next event reads the updated file list.
		CacheUtils.put(this.getPageCache(), importPojo);
	}

	@Override
	public void afterRemove(UploadEvent evt) {
		Object[] uploadFileMapObjectArray = evt.getUrls();
		if (ArrayUtils.isEmpty(uploadFileMapObjectArray)) {
			return;
		}
		// Files are matched by url, not name; blank urls are dropped so they match nothing. Every
		// cached entry with a removed url goes, duplicates included.
		Set<String> urlStringSet = Arrays.stream(uploadFileMapObjectArray)
				.filter(item -> item instanceof Map)
				.map(item -> {
					@SuppressWarnings("unchecked")
					Map<String, Object> uploadFileMap = (Map<String, Object>) item;
					return ObjUtils.getString(uploadFileMap.get("url"));
				}).filter(StringUtils::isNotBlank)
				.collect(Collectors.toSet());
		if (CollectionUtils.isEmpty(urlStringSet)) {
			return;
		}
		ImportPojo importPojo = CacheUtils.get(this.getPageCache(), ImportPojo.class);
		List<UploadFilePojo> uploadFilePojoList = importPojo.getUploadFilePojoList();
		// Nothing has been uploaded, so there is nothing to remove.
		if (CollectionUtils.isEmpty(uploadFilePojoList)) {
			return;
		}
		uploadFilePojoList = uploadFilePojoList.stream()
				.filter(item -> !urlStringSet.contains(item.getUrlString()))
				.collect(Collectors.toList());
		importPojo.setUploadFilePojoList(uploadFilePojoList);
		CacheUtils.put(this.getPageCache(), importPojo);
	}


	@Override
	public void click(EventObject evt) {
		Control control = (Control) evt.getSource();
		switch (control.getKey()) {
			case "btnok":
				LambdaUtils.run(() -> {
					ImportPojo importPojo = CacheUtils.get(this.getPageCache(), ImportPojo.class);
					if (CollectionUtils.isEmpty(importPojo.getUploadFilePojoList())) {
						this.getView().showTipNotification(ResManager.loadKDString("请上传正确的文件。", "ImportPlugin_1", "epm-eb-formplugin"));
						return;
					}
					// The import type is read from the form at confirm time, so later changes in
					// the dropdown are picked up.
					importPojo.setImportTypeString(ObjUtils.getString(this.getModel().getValue(import_type)));
					LambdaUtils.run(() -> {
						List<UploadFilePojo> uploadFilePojoList = importPojo.getUploadFilePojoList();
						// 这里有可能是三种情况都会满足，最大值是可填的，所以要放在判断的第一个
						if (importPojo.getMaximumQuantityInteger() != null
								&& importPojo.getMaximumQuantityInteger() > 0
								&& importPojo.getMaximumQuantityInteger() < importPojo.getUploadFilePojoList().size()) {
							// Null, zero or negative means no limit. With a limit of 2 and 3
							// files, this throws before any per-file check.
							throw new KDBizException(ResManager.loadResFormat("请上传不超过“%1”个文件。", "ImportPlugin_3", "epm-eb-formplugin", importPojo.getMaximumQuantityInteger()));
						}
						for (UploadFilePojo uploadFilePojo : uploadFilePojoList) {
							// 导入文件不能为空
							if (StringUtils.isBlank(uploadFilePojo.getNameString())) {
								throw new KDBizException(ResManager.loadKDString("请上传正确的文件。", "ImportPlugin_1", "epm-eb-formplugin"));
							}
							// An empty set of supported types accepts any extension.
							if (CollectionUtils.isEmpty(importPojo.getSupportFileTypeStringSet())) {
								continue;
							}
							// Takes the text after the last dot, case-sensitive: "data.XLSX" fails
							// against {"xlsx"}, and a name with no dot is compared whole.
							String typeString = uploadFilePojo.getNameString().substring(uploadFilePojo.getNameString().lastIndexOf(".") + 1);
							if (!importPojo.getSupportFileTypeStringSet().contains(typeString)) {
								// 意味着存在不支持的
								throw new KDBizException(ResManager.loadResFormat("请上传支持的文件类型：%1。", "ImportPlugin_2", "epm-eb-formplugin", String.join(",", importPojo.getSupportFileTypeStringSet())));
							}
						}
					});
					// 自定义的校验
					if (StringUtils.isNotBlank(importPojo.getCheckClassNameString())) {
						// The named class needs a public no-argument constructor and must return
						// TRUE to let the import go on.
						try {
							@SuppressWarnings("unchecked")
							Class<Function<ImportCheckPojo, Boolean>> clazz = 
									(Class<Function<ImportCheckPojo, Boolean>>) Class.forName(importPojo.getCheckClassNameString());
							Function<ImportCheckPojo, Boolean> importCheckPojoFunction = clazz.newInstance();
							ImportCheckPojo importCheckPojo = new ImportCheckPojo();
							importCheckPojo.setImportPojo(importPojo);
							importCheckPojo.setFormView(this.getView());
							Boolean passBoolean = importCheckPojoFunction.apply(importCheckPojo);
							// False or null stops here with an error notice and leaves the page
							// open.
							if (!Boolean.TRUE.equals(passBoolean)) {
								this.getView().showErrorNotification(ResManager.loadKDString("导入文件有误，请查看错误日志。", "ImportPlugin_4", "epm-eb-formplugin"));
								return;
							}
						} catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
							// If the class cannot be found or created, the custom check is skipped
							// and the import goes on.
							LambdaUtils.doNothing(e);
						} catch (KDBizException kdBizException) {
							// Business exceptions from the check reach the caller unchanged,
							// keeping their own message.
							throw kdBizException;
						} catch (Throwable throwable) {
							// Any other failure is logged and reported as a generic import error.
							log.info("import_throwable", throwable);
							this.getView().showErrorNotification(ResManager.loadKDString("导入文件有误，请查看错误日志。", "ImportPlugin_4", "epm-eb-formplugin"));
							return;
						}
						
					}
					ReturnDataToParentPojo returnDataToParentPojo = new ReturnDataToParentPojo();
					// The type is "btnok", which tells the parent that the user confirmed the
					// import.
					returnDataToParentPojo.setTypeString(control.getKey());
					returnDataToParentPojo.setParamString(JsonUtils.getJsonString(importPojo));
					this.getView().returnDataToParent(JsonUtils.getJsonString(returnDataToParentPojo));
					this.getView().close();
				});
				break;
			case download_template:
				LambdaUtils.run(() -> {
					// No validation here; the parent gets the cached settings under the template
					// button's key.
					ReturnDataToParentPojo returnDataToParentPojo = new ReturnDataToParentPojo();
					returnDataToParentPojo.setTypeString(control.getKey());
					ImportPojo importPojo = CacheUtils.get(this.getPageCache(), ImportPojo.class);
					returnDataToParentPojo.setParamString(JsonUtils.getJsonString(importPojo));
					this.getView().returnDataToParent(JsonUtils.getJsonString(returnDataToParentPojo));
					this.getView().close();
				});
				break;
			default:break;
		}
	}


	/**
	 * 上传前校验文件，不通过时取消上传
	 *
	 * @param evt
	*/
	@Override
	public void upload(UploadEvent evt) {
		// Runs before the files are accepted, so a rejected batch never reaches afterUpload.
		Object[] uploadFileMapObjectArray = evt.getUrls();
		if (ArrayUtils.isEmpty(uploadFileMapObjectArray)) {
			return;
		}
		ImportPojo importPojo = CacheUtils.get(getPageCache(),ImportPojo.class);
		String cancelMessageString = getCancelMessageString(uploadFileMapObjectArray, importPojo);
		if (StringUtils.isBlank(cancelMessageString)) {
			// Passing checks falls through to the default listener behaviour.
			UploadListener.super.upload(evt);
		}else {
			// Cancelling rejects the whole batch and shows the first problem found.
			evt.setCancel(true);
			evt.setCancelMsg(cancelMessageString);
		}
	}

	/**
	*
	* @param uploadFileMapObjectArray 
	* @param importPojo 
	* @return {@link String }
	*/
	public static String getCancelMessageString(Object[] uploadFileMapObjectArray,ImportPojo importPojo) {
		// Returns the message for the first bad file, or null when all pass; unlike confirm, it
		// does not check the file count.
		for (Object uploadFileMapObject : uploadFileMapObjectArray) {
			if (uploadFileMapObject instanceof Map) {
				@SuppressWarnings("unchecked")
				Map<String, Object> uploadFileMap = (Map<String, Object>) uploadFileMapObject;
				String fileNameString = ObjUtils.getString(uploadFileMap.get("name"));
				// 导入文件不能为空
				if (StringUtils.isBlank(fileNameString)) {
					// A file with a blank name is rejected at once.
					return ResManager.loadKDString("请上传正确的文件。", "ImportPlugin_1", "epm-eb-formplugin");
				}
				if (CollectionUtils.isEmpty(importPojo.getSupportFileTypeStringSet())) {
					continue;
				}
				// 这里不转小写
				String typeString = fileNameString.substring(fileNameString.lastIndexOf(".") + 1);
				if (!importPojo.getSupportFileTypeStringSet().contains(typeString)) {
					// 意味着存在不支持的
					return ResManager.loadResFormat("请上传支持的文件类型：%1。", "ImportPlugin_2", "epm-eb-formplugin", String.join(",", importPojo.getSupportFileTypeStringSet()));
				}

			}
		}
		// Null signals to upload that the batch may proceed.
		return null;
	}
}
