/*
 * Reads OCR classification results for attachment tasks from the "ai"/"cvp" OcrClassifierService
 * and turns them into rows of an attachment entry on a form model. getAttachmentContent makes the
 * remote call. isFinishParse counts, across many tasks, how many files exist and how many have
 * reached a terminal status. parseAttachmentContent replaces each pending row of a task with one
 * or more rows built by createAttachment. Those rows read values by label: getNameNumberMap maps
 * each label to its extraction key, and getObjectToInfo reads header fields while
 * getObjectToTabInfo reads table rows.
 */
package kd.fi.er.business.trip.v2.utils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.er.common.OcrFileTypeEnum;

public class AttachmentOcrUtils {
	private static final Log log = LogFactory.getLog(AttachmentOcrUtils.class);

	/**
	 * 查询ocr分类识别结果
	 */
	public static Map<String, Object> getAttachmentContent(String taskId) {
		// The elapsed time is measured only for the log line below.
		Long forStart = System.currentTimeMillis();
		// Callers treat the result as a map holding a JSON string under "data" and an "errorCode",
		// where "0" means success.
		Map<String, Object> result = (Map<String, Object>) DispatchServiceHelper.invokeBizService("ai", "cvp",
				"OcrClassifierService", "queryClassifyResult", new Object[]{taskId});
		log.info("调用OcrClassifierService.queryClassifyResult，taskId：{}, 返回：{}, 耗时：{}ms", taskId, result,
				(System.currentTimeMillis() - forStart));
		return result;
	}

	/**
	 * 附件解析是否完成,返回文件总数(total)和已解析完成数(finished)
	 */
	public static Map<String, Integer> isFinishParse(Set<String> taskids) {
		Map<String, Integer> isFinishParse = new HashMap<>();

		// Both counts are summed across all task ids. A task whose call returns null, a non-"0"
		// errorCode or no data adds to neither count, so an empty set yields total 0 and finished
		// 0.
		int total = 0;
		int finished = 0;
		for (String taskId : taskids) {
			Map<String, Object> result = AttachmentOcrUtils.getAttachmentContent(taskId);
			if (result != null) {
				String data = (String) result.get("data");
				String code = (String) result.get("errorCode");
				if (data != null && code != null && code.equals("0")) {
					JSONObject resultJson = JSONObject.parseObject(data);
					JSONObject claData = resultJson.getJSONObject("claData");
					JSONArray claFileInfos = claData.getJSONArray("claFileInfos");

					if (claFileInfos.size() > 0) {
						total = claFileInfos.size() + total;
						for (int j = 0; j < claFileInfos.size(); j++) {
							JSONObject claFileInfo = claFileInfos.getJSONObject(j);
							String status = claFileInfo.getString("status");
							// Both "success" and "error" count as finished; any other status
							// counts only toward total. For example, statuses [success,
							// processing, error] give total 3 and finished 2.
							if (status.equals("success") || status.equals("error")) {
								finished++;
							}
						}
					}
				}
			}
		}
		isFinishParse.put("total", total);
		isFinishParse.put("finished", finished);

		return isFinishParse;
	}

	/**
	 * ocr解析结果
	 */
	public static void parseAttachmentContent(String taskId, IDataModel model, String attachentityid) throws ParseException {

		Map<String, Object> result = getAttachmentContent(taskId);
		if (result != null) {
			String data = (String) result.get("data");
			String code = (String) result.get("errorCode");
			if (data != null && code != null && code.equals("0")) {
				JSONObject resultJson = JSONObject.parseObject(data);
				JSONObject claData = resultJson.getJSONObject("claData");
				JSONArray claFileInfos = claData.getJSONArray("claFileInfos");
				JSONArray claRecoginzeDatas = claData.getJSONArray("claRecoginzeDatas");

				// The row indices collected below are positions in this collection before any rows
				// are removed or added.
				DynamicObjectCollection attachmentDatas = model.getEntryEntity(attachentityid);
				// Additions and deletions are gathered first and applied after the loop, so the
				// row count stays unchanged while the loop indexes the collection.
				List<DynamicObject> addAttachmentDatas = new ArrayList<>(16);
				List<Integer> deleteAttachmentDatas = new ArrayList<>(16);
				for (int i = 0; i < attachmentDatas.size(); i++) {
					DynamicObject attachmentData = attachmentDatas.get(i);
					String entryTaskId = attachmentData.getString("taskid");
					if (entryTaskId != null && entryTaskId.equals(taskId)) {
						String entryOcrStatus = attachmentData.getString("ocrstatus");
						// Only rows of this task whose ocrstatus is non-empty and not "1" are
						// handled. createAttachment gives status "1" to the rows it builds, so
						// rows that are already parsed are left alone.
						if (StringUtils.isNotEmpty(entryOcrStatus) && !entryOcrStatus.equals("1")) {
							String entryAttachUrl = attachmentData.getString("attachurl");
							int imgIndex = -1;
							// A row is matched to a file when the file's imagePath contains the
							// row's attachurl, and the last matching file wins. claRecoginzeDatas
							// is then read at the same index, so the code relies on both arrays
							// being in the same order.
							for (int j = 0; j < claFileInfos.size(); j++) {
								JSONObject claFileInfo = claFileInfos.getJSONObject(j);
								String claFileInfo_imagePath = claFileInfo.getString("imagePath");
								if (claFileInfo_imagePath.contains(entryAttachUrl)) {
									imgIndex = j;
								}
							}
							// If no file matches, the row is left untouched.
							if (imgIndex != -1) {
								JSONObject claRecoginzeData = claRecoginzeDatas.getJSONObject(imgIndex);
								String status = claRecoginzeData.getString("status");
								if (status.equals("success")) {
									String templateType = claRecoginzeData.getString("templateType");
									// A successful result with a template type replaces the
									// original row with the rows built below. A result that lacks
									// a template type, or whose status is not "success", only sets
									// ocrstatus to "2" on the existing row.
									if (StringUtils.isNotEmpty(templateType)) {
										// 满足解析条件，删除原来的行
										deleteAttachmentDatas.add(i);

										String templateName = claRecoginzeData.getString("templateName");

										JSONObject tieResult = claRecoginzeData.getJSONObject("tieResult");
										JSONArray llmSeq = tieResult.getJSONArray("llmSeq");
										Map<String, String> nameNumberMap = AttachmentOcrUtils.getNameNumberMap(llmSeq);
										JSONObject llmInfo = tieResult.getJSONObject("llmInfo");
										JSONObject llmTableInfo = tieResult.getJSONObject("llmTableInfo");
										// When table "t1" has rows, one attachment row is built
										// per table row, and each shares the header fields from
										// llmInfo; otherwise a single row is built from the header
										// fields alone. For example, a trip bill with three table
										// rows turns one uploaded row into three.
										if (llmTableInfo != null
												&& llmTableInfo.getJSONArray("t1") != null
												&& !llmTableInfo.getJSONArray("t1").isEmpty()) {
											for (int j = 0; j < llmTableInfo.getJSONArray("t1").size(); j++) {
												addAttachmentDatas.add(createAttachment(templateName,
														nameNumberMap, llmInfo,
														llmTableInfo.getJSONArray("t1").getJSONObject(j), attachmentData));
											}
										} else {
											addAttachmentDatas
													.add(createAttachment(templateName, nameNumberMap, llmInfo, null, attachmentData));
										}
									} else {
										model.setValue("ocrstatus", "2", i);
									}
								} else {
									model.setValue("ocrstatus", "2", i);
								}
							}
						}
					}
				}
				// All collected indices are original positions, so they are passed to
				// deleteEntryRows in a single call.
				if (deleteAttachmentDatas.size() > 0) {
					model.deleteEntryRows(attachentityid,
							deleteAttachmentDatas.stream().mapToInt(Integer::intValue).toArray());
				}
				if (addAttachmentDatas.size() > 0) {
					for (DynamicObject addAttachmentData : addAttachmentDatas) {
						// The amounts are read from the built object before it is handed to
						// createNewEntryRow, and are written again to the new row at the returned
						// index.
						BigDecimal atttotalamount = addAttachmentData.getBigDecimal("atttotalamount");
						BigDecimal amount = addAttachmentData.getBigDecimal("attamount");
						int index = model.createNewEntryRow(attachentityid, addAttachmentData);
						model.setValue("atttotalamount", atttotalamount, index);
						model.setValue("attamount", amount, index);
					}
				}
			}
		}
	}

	/**
	 * 获取tie建模返回的名字、编号的map
	 */
	public static Map<String, String> getNameNumberMap(JSONArray llmSeq) {
		// Spaces are stripped from each extractFieldName, so the keys carry no spaces, just like
		// the label texts that createAttachment looks up. If a name repeats, the last extractNum
		// wins.
		Map<String, String> nameNumberMap = new HashMap<>(llmSeq.size());
		for (int i = 0; i < llmSeq.size(); i++) {
			String name = llmSeq.getJSONObject(i).getString("extractFieldName").replace(" ", "");
			String number = llmSeq.getJSONObject(i).getString("extractNum");
			nameNumberMap.put(name, number);
		}
		return nameNumberMap;
	}

	/**
	 * 动态获取各个模版返回信息
	 * type: 1-文本, 2-日期, 3-金额, 其他-原始值
	 */
	public static Object getObjectToInfo(Map<String, String> nameNumberMap, JSONObject llmInfo, String name,
			Integer type) {
		// The label is turned into its key through nameNumberMap, and the value is the first
		// element of the JSON array under that key. An unknown label or an empty array gives null.
		JSONArray llmArray = llmInfo.getJSONArray(nameNumberMap.get(name));
		if (llmArray != null && llmArray.size() > 0) {
			JSONObject llmObject = llmArray.getJSONObject(0);
			if (type == 1) {
				return llmObject.getString("text");
			} else if (type == 2) {
				try {
					// Dates are tried as "yyyy-MM-dd" first and then as "dd/MM/yyyy"; if both
					// fail, a KDBizException is thrown instead of returning null.
					SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
					Date date = format.parse(llmObject.getString("text"));
					return date;
				} catch (ParseException e1) {
					try {
						SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");
						Date date = format.parse(llmObject.getString("text"));
						return date;
					} catch (ParseException e2) {
						throw new KDBizException("date parse error");
					}
				}
			} else if (type == 3) {
				// Type 3 relies on fastjson's BigDecimal conversion of the "text" value.
				return llmObject.getBigDecimal("text");
			} else {
				return llmObject.get("text");
			}
		} else {
			// 如果没有，则为空
			return null;
		}
	}
	
	/**
	 * 动态获取各个模版返回信息，表格行的信息
	 * type: 1-文本, 2-日期, 3-金额, 4-日期时间, 其他-原始值
	 */
	public static Object getObjectToTabInfo(Map<String, String> nameNumberMap, JSONObject llmTabInfo, String name,
			Integer type) {
		// In a table row the key maps straight to one JSON object rather than to an array, so
		// there is no first-element step here.
		JSONObject llmObject = llmTabInfo.getJSONObject(nameNumberMap.get(name));
		if (llmObject != null) {
			if (type == 1) {
				return llmObject.getString("text");
			} else if (type == 2) {
				try {
					SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
					Date date = format.parse(llmObject.getString("text"));
					return date;
				} catch (ParseException e1) {
					try {
						SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");
						Date date = format.parse(llmObject.getString("text"));
						return date;
					} catch (ParseException e2) {
						throw new KDBizException("date parse error");
					}
				}
			} else if (type == 3) {
				return llmObject.getBigDecimal("text");
			} else if (type == 4) {
				// Type 4 accepts only "yyyy-MM-dd HH:mm:ss" and has no fallback format.
				try {
					SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					Date date = format.parse(llmObject.getString("text"));
					return date;
				} catch (ParseException e1) {
					throw new KDBizException("date parse error");
				}
			} else {
				return llmObject.get("text");
			}
		} else {
			return null;
		}
	}

	/**
	 * 创建附件单据体的每一行
	 */
	public static DynamicObject createAttachment(String templateName,
			Map<String, String> nameNumberMap, JSONObject llmInfo,
			JSONObject llmTableInfo,
			DynamicObject attachmentData)
			throws ParseException {

		// The new row starts as an OrmUtils.clone of the original row, and only the fields set
		// below are overwritten with OCR values.
		DynamicObject attachment = (DynamicObject) OrmUtils.clone(attachmentData, false, true);

		// The template name selects the field set. Hotel bills take dates, city, total, apply date
		// and currency from the header fields. Trip bills take the same header fields except city,
		// plus boarding time, city, start, end and amount from a table row when one is given. Any
		// other template name sets no OCR fields, but the row is still marked with status "1".
		if (OcrFileTypeEnum.HOTEL_BILL.getTypeName().equals(templateName)) {
			attachment.set("attocrtype", OcrFileTypeEnum.HOTEL_BILL.getType());
			// Labels are always loaded in zh_CN, whatever the user's language, because the text is
			// used as a key into nameNumberMap.
			attachment.set("attstartdate", AttachmentOcrUtils.getObjectToInfo(nameNumberMap, llmInfo,
					ResManager.loadKDString(Lang.zh_CN, "开始日期", "AttachmentOcrCode_0", "fi-er-business"), 2));
			attachment.set("attenddate", AttachmentOcrUtils.getObjectToInfo(nameNumberMap, llmInfo,
					ResManager.loadKDString(Lang.zh_CN, "结束日期", "AttachmentOcrCode_1", "fi-er-business"), 2));
			attachment.set("attcity", AttachmentOcrUtils.getObjectToInfo(nameNumberMap, llmInfo,
					ResManager.loadKDString(Lang.zh_CN, "城市", "AttachmentOcrCode_2", "fi-er-business"), 1));
			attachment.set("atttotalamount", AttachmentOcrUtils.getObjectToInfo(nameNumberMap, llmInfo,
					ResManager.loadKDString(Lang.zh_CN, "合计金额", "AttachmentOcrCode_3", "fi-er-business"), 3));

			attachment.set("attapplydate", AttachmentOcrUtils.getObjectToInfo(nameNumberMap, llmInfo,
					ResManager.loadKDString(Lang.zh_CN, "申请日期", "AttachmentOcrCode_4", "fi-er-business"), 2));
			attachment.set("attcurrency", AttachmentOcrUtils.getObjectToInfo(nameNumberMap, llmInfo,
					ResManager.loadKDString(Lang.zh_CN, "币种", "AttachmentOcrCode_5", "fi-er-business"), 1));
		} else if (OcrFileTypeEnum.TRAVEL_BILL.getTypeName().equals(templateName)) {
			attachment.set("attocrtype", OcrFileTypeEnum.TRAVEL_BILL.getType());
			attachment.set("attstartdate", AttachmentOcrUtils.getObjectToInfo(nameNumberMap, llmInfo,
					ResManager.loadKDString(Lang.zh_CN, "开始日期", "AttachmentOcrCode_0", "fi-er-business"), 2));
			attachment.set("attenddate", AttachmentOcrUtils.getObjectToInfo(nameNumberMap, llmInfo,
					ResManager.loadKDString(Lang.zh_CN, "结束日期", "AttachmentOcrCode_1", "fi-er-business"), 2));

			attachment.set("atttotalamount", AttachmentOcrUtils.getObjectToInfo(nameNumberMap, llmInfo,
					ResManager.loadKDString(Lang.zh_CN, "合计金额", "AttachmentOcrCode_3", "fi-er-business"), 3));

			attachment.set("attapplydate", AttachmentOcrUtils.getObjectToInfo(nameNumberMap, llmInfo,
					ResManager.loadKDString(Lang.zh_CN, "申请日期", "AttachmentOcrCode_4", "fi-er-business"), 2));
			attachment.set("attcurrency", AttachmentOcrUtils.getObjectToInfo(nameNumberMap, llmInfo,
					ResManager.loadKDString(Lang.zh_CN, "币种", "AttachmentOcrCode_5", "fi-er-business"), 1));
			
			if(llmTableInfo != null){
				attachment.set("attstarttime", AttachmentOcrUtils.getObjectToTabInfo(nameNumberMap, llmTableInfo,
						ResManager.loadKDString(Lang.zh_CN, "表格1字段.上车时间", "AttachmentOcrCode_6", "fi-er-business"), 4));
				
				attachment.set("attcity", AttachmentOcrUtils.getObjectToTabInfo(nameNumberMap, llmTableInfo,
						ResManager.loadKDString(Lang.zh_CN, "表格1字段.城市", "AttachmentOcrCode_10", "fi-er-business"), 1));
				attachment.set("attfrom", AttachmentOcrUtils.getObjectToTabInfo(nameNumberMap, llmTableInfo,
						ResManager.loadKDString(Lang.zh_CN, "表格1字段.起点", "AttachmentOcrCode_7", "fi-er-business"), 1));
				attachment.set("attto", AttachmentOcrUtils.getObjectToTabInfo(nameNumberMap, llmTableInfo,
						ResManager.loadKDString(Lang.zh_CN, "表格1字段.终点", "AttachmentOcrCode_8", "fi-er-business"), 1));
				attachment.set("attamount", AttachmentOcrUtils.getObjectToTabInfo(nameNumberMap, llmTableInfo,
						ResManager.loadKDString(Lang.zh_CN, "表格1字段.金额", "AttachmentOcrCode_9", "fi-er-business"), 3));
			}
		}
		// Status "1" marks the row as parsed, and parseAttachmentContent skips such rows on later
		// runs.
		attachment.set("ocrstatus", "1");
		return attachment;
	}

}
