/*
 * Helpers for expense bills that total amounts on entry and sub-entry rows, convert between
 * original and local-currency amounts, look up currency precision, and format money for display.
 * Conversion follows one rule throughout: quote type "0" multiplies by the rate, any other value
 * divides by it, and a zero divisor is replaced by one. The refreshCurrAmount and refreshTarAmount
 * overloads read the rate and quote type from the model or row, take the scale from
 * getCurrencyPrecision, and then either write the result back to the model or return it. The
 * grouping methods build per-currency maps keyed by the currency primary key as a string. Nested
 * grouping totals each row's sub-entries and then merges them into a running map.
 */
package kd.fi.er.business.utils;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.Format;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.format.FormatFactory;
import kd.bos.entity.format.FormatObject;
import kd.bos.entity.format.FormatTypes;
import kd.bos.entity.format.NumberFormat;
import kd.bos.entity.property.AmountProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.fi.er.business.daily.reimburse.AmountObject;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/** * 公用金额工具类
 * 
 **/
public class AmountUtils {

	/**
	 * Shared logger; the conversion routines log each computed local amount at info level.
	 */
	private static Log logger = LogFactory.getLog(AmountUtils.class);
	/**
	 * Fallback scale used when no currency is found on the entity. It is also the highest
	 * precision getMoneyFormatter accepts before falling back to 2.
	 */
	private final static int DEFAULT_AMOUNT_PRECISION = 10;
	/**
	 * Region name under which getMoneyFormatter stores formatters in ActionLocalCache.
	 */
	private static final String AMOUNT_FORMATTER = "kd.fi.er.business.utils.AmountUtils.AMOUNT_FORMATTER";

	/**
	 * @Descp	获取分录行金额
	 */
	@SdkDeprecated
	public static BigDecimal getEntryAmount(IDataModel dataModel, String entryName, String amountPropName ){
		// Sums the named amount over the model's current rows of the given entry.
		return getEntryAmount(dataModel.getEntryEntity(entryName), amountPropName);
	}

	/**
	 * @Descp	获取分录行金额
	 */
	@SdkDeprecated
	public static BigDecimal getEntryAmount(DynamicObjectCollection entrys, String amountPropName ){
		// A null or empty collection totals to zero rather than to a null result.
		if(entrys == null || entrys.isEmpty())
			return BigDecimal.ZERO;

		// reduce yields an empty Optional only when there are no rows, so orElse covers that case;
		// a row with a null amount reaches add as a null argument.
		return  entrys.stream().map(v -> v.getBigDecimal(amountPropName)).reduce((b1,b2)->b1.add(b2)).orElse(BigDecimal.ZERO);
	}

	/**
	 * @Descp	获取单据本币金额 正向报销
	 */
	@SdkDeprecated
	public static BigDecimal getCurrencyAmount(BigDecimal oriAmount,BigDecimal exchangeRate,int currencyPrecision,String quoteType){
		// Quote type "0" multiplies: 100 at rate 7.1 with precision 2 gives 710.00.
		if(StringUtils.equals("0",quoteType)) {
			return oriAmount.multiply(exchangeRate).setScale(currencyPrecision,RoundingMode.HALF_UP);

		}
		// Quote type "1" divides: 100 at rate 7.1 gives 14.084..., which rounds to 14.08; a zero
		// rate becomes one so divide cannot throw.
		if(StringUtils.equals("1",quoteType)) {
			exchangeRate = exchangeRate.compareTo(BigDecimal.ZERO)==0?BigDecimal.ONE:exchangeRate;
			return oriAmount.divide(exchangeRate,currencyPrecision,RoundingMode.HALF_UP);
		}
		// Any quote type other than "0" or "1" gives zero instead of a converted amount.
		return BigDecimal.ZERO;
	}

	/**
	 * @Descp	由本币金额反算原币金额
	 */
	@SdkDeprecated
	public static BigDecimal getOriAmount(BigDecimal currencyAmount,BigDecimal exchangeRate,int currencyPrecision,String quoteType){
		// Inverts the direction: "0" becomes "1" and every other value becomes "0", so 710 at rate
		// 7.1 quoted "0" divides back to 100.00. An unrecognised quote type ends up multiplying.
		quoteType = StringUtils.equals("0",quoteType)?"1":"0" ;
		return getCurrencyAmount(currencyAmount,exchangeRate,currencyPrecision,quoteType);
	}

	/**
	 * @Descp	获取币种ID集合
	 */
	@SdkDeprecated
	public static Set<Long> getCurrencyIdSet(IDataModel dataModel, String entryName, String currencyName ){
		// Returns an empty set when the model has no property with the entry's name, before any
		// rows are read.
		if(dataModel.getProperty(entryName) == null)
			return Sets.newHashSet();

		DynamicObjectCollection entries  = dataModel.getEntryEntity(entryName);

		if(entries.isEmpty())
			return Sets.newHashSet();

		// Rows without a currency contribute 0L, so the set can contain 0 next to real ids;
		// duplicates collapse in the set.
		return entries.stream().map(v -> v.getDynamicObject(currencyName)!=null ? (Long)v.getDynamicObject(currencyName).getPkValue():0l).collect(Collectors.toSet());
	}

	/**
	 * @Descp	获取汇率集合
	 */
	public static Set<BigDecimal> getExchangeRateSet(IDataModel dataModel, String entryName, String exchangeRateName ){
		// Requires both the entry and the rate field to exist on the model; otherwise the set is
		// empty.
		if(dataModel.getProperty(entryName) == null)
			return Sets.newHashSet();


		DynamicObjectCollection entries  = dataModel.getEntryEntity(entryName);

		if(dataModel.getProperty(exchangeRateName) == null || entries.isEmpty())
			return Sets.newHashSet();

		// A null rate is collected as one, so a set holding only ONE can mean either "all rows at
		// one" or "no rates filled in".
		return entries.stream().map(v -> v.getBigDecimal(exchangeRateName) ==null?BigDecimal.ONE:v.getBigDecimal(exchangeRateName)).collect(Collectors.toSet());
	}

	/**
	 * 根据币种取当前明细对应的汇率
	 * @param dataModel     单据数据模型
	 * @param entryName          集团案例的交易明细
	 * @param subEntryPropName     行程的明细
	 * @param subCurrencyName      行程上的币种
	 * @param currency         用于条件过滤，获取指定币种对应的汇率
	 * @param subExchangeRateName  行程上的汇率
	 */
	public static BigDecimal getExchangeRate(IDataModel dataModel, String entryName,String subEntryPropName,String subCurrencyName,Long currency,String subExchangeRateName){
		// Walks every entry row and then every sub-entry row in order, and returns the rate of the
		// first sub-row that qualifies; when none qualifies, the default is one.
		DynamicObjectCollection collection = dataModel.getDataEntity(true).getDynamicObjectCollection(entryName);
		for (int j=0; j<collection.size(); j++){
			DynamicObjectCollection subEntrys = collection.get(j).getDynamicObjectCollection(subEntryPropName);
			for (int i=0; i<subEntrys.size(); i++){
				// When the sub-entry type has no orientryamount field, the first sub-row found
				// wins whatever its currency. Otherwise a sub-row must have a positive
				// orientryamount and the requested currency.
				if (subEntrys.getDynamicObjectType().getProperty("orientryamount") == null ||
						(subEntrys.getDynamicObjectType().getProperty("orientryamount") != null &&
								(subEntrys.get(i).getBigDecimal("orientryamount").compareTo(BigDecimal.ZERO)>0
										&& currency.compareTo((Long)subEntrys.get(i).getDynamicObject(subCurrencyName).getPkValue())==0))){
					return subEntrys.get(i).getBigDecimal(subExchangeRateName);
				}
			}
		}
		return BigDecimal.ONE;
	}

	/**
	 * @Descp	获取币种ID集合
	 */
	public static Set<Long> getCurrencyIdSet(IDataModel dataModel, String entryName, String subCurrencyName, String subEntryPropName ){
		// Same traversal and qualifying test as getExchangeRate, minus the currency match. It
		// collects the currency id of every sub-row that counts.
		DynamicObjectCollection collection = dataModel.getDataEntity(true).getDynamicObjectCollection(entryName);
		Set<Long> set = new HashSet<>();
		Long subCurrencyId;
		for (int j=0; j<collection.size(); j++){
			DynamicObjectCollection subEntrys = collection.get(j).getDynamicObjectCollection(subEntryPropName);
			for (int i=0; i<subEntrys.size(); i++){
				if (subEntrys.getDynamicObjectType().getProperty("orientryamount") == null ||
						(subEntrys.getDynamicObjectType().getProperty("orientryamount") != null &&
								(subEntrys.get(i).getBigDecimal("orientryamount").compareTo(BigDecimal.ZERO)>0))){
					// ErCommonUtils.getPk extracts the id, so how a missing currency is
					// represented depends on that helper.
					subCurrencyId = ErCommonUtils.getPk(subEntrys.get(i).getDynamicObject(subCurrencyName));
					set.add(subCurrencyId);
				}
			}
		}
		return set;
	}

	/**
	 * @Descp	分录行币种分组汇总原币金额
	 */
	@SdkDeprecated
	public static Map<String,BigDecimal> groupByCurrency(DynamicObjectCollection collection, String currencyPropName,String amountPropName ) {
		// Totals the amount per currency id string. Rows whose currency is null are left out
		// entirely.
		Map<String, BigDecimal> currencyAmount = Maps.newHashMap();

		// A null or empty input returns an empty map and never null.
		if (collection == null || collection.isEmpty())
			return currencyAmount;

		collection.stream().forEach(v -> {
			DynamicObject currency = (DynamicObject) v.get(currencyPropName);
			if (currency != null) {
				String currencyId = currency.getPkValue().toString();
				// The first row for a currency seeds the total with its own amount; later rows add
				// to it.
				BigDecimal amount = currencyAmount.get(currencyId);
				if (amount != null) {
					currencyAmount.put(currencyId, amount.add(v.getBigDecimal(amountPropName)));
				} else {
					currencyAmount.put(currencyId, v.getBigDecimal(amountPropName));
				}
			}
		});

		return currencyAmount;
	}

	/**
	 * @Descp	集团案例交易明细分组汇总原币金额
	 * param collection        集团案例的交易明细
	 * param subEntryPropName  集团案例的交易明细里的行程明细
	 * param currencyPropName  行程明细里的币种
	 * param amountPropName    行程明细里原币的名称
	 */
	public static Map<String,BigDecimal> groupByCurrency(DynamicObjectCollection collection,String subEntryPropName, String currencyPropName,String amountPropName){
		// A one-element array, so the lambda can reassign the per-row map, which a captured local
		// variable would not allow.
		Map<String, BigDecimal>[] currencyAmountMap = new Map[]{Maps.newHashMap()};
		Map<String,BigDecimal> tempmap = Maps.newHashMap();
		// For each outer row, builds per-currency totals of its filtered sub-rows and folds them
		// into tempmap, which is the result.
		collection.stream().forEach(v->{
			DynamicObjectCollection entrys = v.getDynamicObjectCollection(subEntryPropName);
			DynamicObjectCollection entrysClone = new  DynamicObjectCollection();
			// Rows are copied into entrysClone only when the sub-entry name is "entryentity". For
			// any other name the clone stays empty and that outer row adds nothing.
			if(StringUtils.equals("entryentity",subEntryPropName)){
				// 过滤掉结算方式为 2 的分录
				List<DynamicObject> tripNotOrderEntrys = entrys.stream()
						.filter(entry -> !"2".equals(entry.getString("settlementtype")))
						.collect(Collectors.toList());
				entrysClone.addAll(tripNotOrderEntrys);
			}
			// The per-row totals come from the single-level groupByCurrency above.
			currencyAmountMap[0] = groupByCurrency(entrysClone,currencyPropName,amountPropName);
			// Where tempmap already holds a currency, the running total is added into the row's
			// map. putAll then overwrites tempmap, so row one {"1":10} and row two {"1":5,"2":3}
			// give {"1":15,"2":3}.
			for(String subCurrency : currencyAmountMap[0].keySet()){
				if(tempmap.get(subCurrency)!= null){
					BigDecimal subCurrencyAmount = currencyAmountMap[0].get(subCurrency).add(tempmap.get(subCurrency));
					currencyAmountMap[0].put(subCurrency,subCurrencyAmount);
				}
			}
			tempmap.putAll(currencyAmountMap[0]);
		});
		return tempmap;
	}

	/**
	 * Same merge as the filtered variant, but every sub-row of every outer row is counted
	 * regardless of settlement type.
	 */
	public static Map<String,BigDecimal> groupByCurrencyAll(DynamicObjectCollection collection,String subEntryPropName, String currencyPropName,String amountPropName){
		Map<String, BigDecimal>[] currencyAmountMap = new Map[]{Maps.newHashMap()};
		Map<String,BigDecimal> tempmap = Maps.newHashMap();
		collection.stream().forEach(v->{
			DynamicObjectCollection entrys = v.getDynamicObjectCollection(subEntryPropName);
			// Currencies absent from this row are left untouched in tempmap; only the keys in the
			// row's map are added and replaced.
			currencyAmountMap[0] = groupByCurrency(entrys,currencyPropName,amountPropName);
			for(String subCurrency : currencyAmountMap[0].keySet()){
				if(tempmap.get(subCurrency)!= null){
					BigDecimal subCurrencyAmount = currencyAmountMap[0].get(subCurrency).add(tempmap.get(subCurrency));
					currencyAmountMap[0].put(subCurrency,subCurrencyAmount);
				}
			}
			tempmap.putAll(currencyAmountMap[0]);
		});
		return tempmap;
	}

	/**
	 * @deprecated  分录行币种分组汇总原币金额和本位币金额
	 * @param collection
	 * @param oriAmountProp
	 * @param curAmountProp
	 * @param entryCurrencyKey
	 * @param entryExchangerateKey
	 * @Return
	 */
	@Deprecated
	@SdkDeprecated
	public static Map<String,AmountObject> groupByCurrencyToObject(DynamicObjectCollection collection,String oriAmountProp,String curAmountProp,String entryCurrencyKey,String entryExchangerateKey ) {
		// Passes a null quote-type property, so every group is created with quote type "0".
		return groupByCurrencyToObject(null,collection,oriAmountProp,curAmountProp,entryCurrencyKey,entryExchangerateKey);

	}

	/**
	 *  分录行币种分组汇总原币金额和本位币金额
	 * @param quoteTypeProp
	 * @param collection
	 * @param oriAmountProp
	 * @param curAmountProp
	 * @param entryCurrencyKey
	 * @param entryExchangerateProp
	 * @Return
	 */
	public static Map<String,AmountObject> groupByCurrencyToObject(String quoteTypeProp,DynamicObjectCollection collection,String oriAmountProp,String curAmountProp,String entryCurrencyKey,String entryExchangerateProp ) {
		// Groups rows by currency id into AmountObject totals of the original and, optionally, the
		// local amount.
		Map<String,AmountObject> currencyAmount = Maps.newHashMap();
		collection.stream().forEach(v -> {

			// With no quote-type property every row counts as "0"; with one, a null value on the
			// row also falls back to "0".
			String quoteType = quoteTypeProp==null?"0":ObjectUtils.defaultIfNull(v.getString(quoteTypeProp),"0");
			DynamicObject  currency  =(DynamicObject)  v.get(entryCurrencyKey);
			if(currency != null) {
				String currencyId = currency.getPkValue().toString();
				// Later rows for a currency only add amounts. The rate and quote type kept in the
				// AmountObject are those of the first row seen for that currency.
				if (currencyAmount.get(currencyId)!=null) {
					AmountObject amount =  currencyAmount.get(currencyId);
					amount.setOrgiAmount(amount.getOrgiAmount().add(v.getBigDecimal(oriAmountProp)));
					// A null curAmountProp leaves the local amount unaccumulated, so only original
					// amounts are summed.
					if(curAmountProp!=null)
						amount.setCurrAmount(amount.getCurrAmount().add(v.getBigDecimal(curAmountProp)));

					currencyAmount.put(currencyId, amount);
				} else {
					// The first row for a currency creates the AmountObject from its currency id,
					// original amount, rate and quote type.
					AmountObject amount = new AmountObject(currencyId,v.getBigDecimal(oriAmountProp),v.getBigDecimal(entryExchangerateProp),quoteType);
					if(curAmountProp!=null)
						amount.setCurrAmount(v.getBigDecimal(curAmountProp));
					currencyAmount.put(currencyId,amount);
				}
			}
		});
		return currencyAmount;
	}

	/**
	 * @Descp    按币种汇总明细的原币和本币金额
	 * @param 	 collection原币交易明细
	 * @param subEntryPropName	原币明细字段ID
	 * @param oriAmountProp			原币金额字段
	 * @param curAmountProp			本位币金额字段
	 * @param entryCurrencyKey			币种字段（用于分组）
	 * @param entryExchangerateKey			汇率字段
	 * @return Map<String,AmountObject> 返回结果 key为币种的ID
	 */
	@Deprecated
	public static Map<String,AmountObject> groupByCurrencyToObject(DynamicObjectCollection collection,String subEntryPropName,String oriAmountProp,String curAmountProp,String entryCurrencyKey,String entryExchangerateKey){
		// Forwards with a null quote-type property, so every grouped row uses quote type "0".
		return groupByCurrencyToObject(collection,subEntryPropName,oriAmountProp,curAmountProp,entryCurrencyKey,entryExchangerateKey,null);
	}

	public static Map<String,AmountObject> groupByCurrencyToObject(DynamicObjectCollection collection, String subEntryPropName, String oriAmountProp, String curAmountProp, String entryCurrencyProp, String entryExchangerateProp, String quoteTypeProp ) {
		// Array holder so the lambda can replace the per-row map on each iteration.
		Map<String, AmountObject>[] subCurrencyAmountMap = new Map[]{Maps.newHashMap()};
		Map<String,AmountObject> tempmap = Maps.newHashMap();
		// Groups each outer row's sub-entries and merges them into tempmap, summing both amounts
		// for currencies already present.
		collection.stream().forEach(v->{
			DynamicObjectCollection entrys = v.getDynamicObjectCollection(subEntryPropName);
			subCurrencyAmountMap[0] = groupByCurrencyToObject(quoteTypeProp,entrys,oriAmountProp,curAmountProp,entryCurrencyProp,entryExchangerateProp);
			for(String subCurrency:subCurrencyAmountMap[0].keySet()){
				if(tempmap.get(subCurrency)!= null){
					AmountObject subCurrencyAmountObj = subCurrencyAmountMap[0].get(subCurrency);
					AmountObject tempObj = tempmap.get(subCurrency);
					// Amounts are merged only when both objects carry the same currency id; the
					// row's AmountObject then holds the combined totals and replaces the earlier
					// one through putAll.
					if (subCurrencyAmountObj != null && tempObj != null &&
							tempObj.getCurrcyId().compareTo(subCurrencyAmountObj.getCurrcyId()) ==0){
						subCurrencyAmountObj.setCurrAmount(tempObj.getCurrAmount().add(subCurrencyAmountObj.getCurrAmount()));
						subCurrencyAmountObj.setOrgiAmount(tempObj.getOrgiAmount().add(subCurrencyAmountObj.getOrgiAmount()));
					}
					subCurrencyAmountMap[0].put(subCurrency,subCurrencyAmountObj);
				}
			}
			tempmap.putAll(subCurrencyAmountMap[0]);
		});
		logger.info("结束循环");
		return tempmap;
	}

	/**
	 * @Descp	按汇率刷新行金额字段
	 * @Return
	 */
	@Deprecated
	@SdkDeprecated
	public static void refreshCurrAmount(IDataModel dataModel,BigDecimal orgiAmount,String currAmountProp,String exchangeRateProp,int index) {
		// Always multiplies, whatever the quote type, and rounds to the precision of the head
		// "currency" field.
		BigDecimal exchangeRate = null;
		// An empty rate property name means a rate of one, so the local amount equals the original
		// amount at the currency's scale.
		if (StringUtils.isEmpty(exchangeRateProp)) {
			exchangeRate = BigDecimal.ONE;
		} else {
			exchangeRate =(BigDecimal) dataModel.getValue(exchangeRateProp,index);
		}
		// A rate field left empty on that row is treated as one and logged as a warning instead of
		// failing.
		if(exchangeRate == null){
			exchangeRate = BigDecimal.ONE;
			logger.warn(exchangeRateProp+"的汇率为空");
		}
		BigDecimal currAmount = orgiAmount.multiply(exchangeRate).setScale(getCurrencyPrecision(dataModel,"currency"),RoundingMode.HALF_UP);
		logger.info("refreshCurrAmount5 "+currAmountProp+" "+currAmount);
		dataModel.setValue(currAmountProp,currAmount,index);
	}

	/**
	 * @Descp	按汇率刷新行金额字段
	 * @Return
	 */
	@SdkDeprecated
	public static void refreshCurrAmount(IDataModel dataModel, BigDecimal orgiAmount, String currAmountProp, String exchangeRateProp, String quoteTypeProp, int index) {
		// Passes -1 as the parent index and delegates to the parent-aware overload.
		refreshCurrAmount(dataModel,orgiAmount,currAmountProp,exchangeRateProp,quoteTypeProp,index,-1);
	}
	public static void refreshTarAmount(IDataModel dataModel, BigDecimal orgiAmount, String currAmountProp, int amtprecision, String exchangeRateProp, String quoteTypeProp, int index, int parentIndex) {
		// The rate falls back to one when the property name is empty, the model lacks the field,
		// or the value at index/parentIndex is null.
		BigDecimal exchangeRate = !StringUtils.isEmpty(exchangeRateProp) && dataModel.getProperty(exchangeRateProp) != null ? (ObjectUtils.defaultIfNull((BigDecimal)dataModel.getValue(exchangeRateProp, index, parentIndex), BigDecimal.ONE)) : BigDecimal.ONE;
		// The quote type falls back to "0" under the same three conditions, so a missing field
		// always means multiplication.
		String quoteType = !StringUtils.isEmpty(quoteTypeProp) && dataModel.getProperty(quoteTypeProp) != null ? ObjectUtils.defaultIfNull((String)dataModel.getValue(quoteTypeProp, index, parentIndex), "0") : "0";
		BigDecimal currAmount = BigDecimal.ZERO;
		// In the multiply branch the result is rounded to the caller's amtprecision, for example
		// 100 × 7.1 at 2 gives 710.00.
		if (StringUtils.equals("0", quoteType)) {
			currAmount = orgiAmount.multiply(exchangeRate).setScale(amtprecision, RoundingMode.HALF_UP);
		} else {
			// The divide branch swaps a zero rate for one, so the result equals the original
			// amount instead of throwing.
			exchangeRate = exchangeRate.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ONE : exchangeRate;
			currAmount = orgiAmount.divide(exchangeRate, amtprecision, RoundingMode.HALF_UP);
		}

		logger.info("refreshCurrAmount7 " + currAmountProp + " " + currAmount);
		// Writes the result to the row at index within the parent row parentIndex.
		dataModel.setValue(currAmountProp, currAmount, index, parentIndex);

	}
	public static void refreshCurrAmount(IDataModel dataModel, BigDecimal orgiAmount, String currAmountProp, String exchangeRateProp, String quoteTypeProp, int index, int parentIndex) {
		// Uses the precision of the head "currency" field as the scale for refreshTarAmount.
		refreshTarAmount(dataModel,orgiAmount,currAmountProp,getCurrencyPrecision(dataModel, "currency"),exchangeRateProp, quoteTypeProp, index, parentIndex);
	}

	public static void refreshCurrAmount(IDataModel dataModel,BigDecimal orgiAmount,String currAmountProp,String exchangeRateProp,String currencyProp,String quoteTypeProp,int index) {
		// Row-level variant without a parent index; the rate defaults to one when its field or
		// value is missing.
		BigDecimal exchangeRate = !StringUtils.isEmpty(exchangeRateProp) && dataModel.getProperty(exchangeRateProp) != null ?ObjectUtils.defaultIfNull((BigDecimal)dataModel.getValue(exchangeRateProp,index),BigDecimal.ONE): BigDecimal.ONE;
		String quoteType = !StringUtils.isEmpty(quoteTypeProp) && dataModel.getProperty(quoteTypeProp) != null ? ObjectUtils.defaultIfNull((String)dataModel.getValue(quoteTypeProp,index),"0"):"0";
		BigDecimal currAmount = BigDecimal.ZERO;
		// Both branches round to the precision of currencyProp on the bill head, found through
		// getCurrencyPrecision.
		if(StringUtils.equals("0",quoteType)) {
			currAmount = orgiAmount.multiply(exchangeRate).setScale(getCurrencyPrecision(dataModel,currencyProp),RoundingMode.HALF_UP);
		}else{
			exchangeRate = exchangeRate.compareTo(BigDecimal.ZERO)==0?BigDecimal.ONE:exchangeRate;
			currAmount = orgiAmount.divide(exchangeRate,getCurrencyPrecision(dataModel,currencyProp),RoundingMode.HALF_UP);
		}
		logger.info("refreshCurrAmount7 "+currAmountProp+" "+currAmount);
		// Writes the converted amount back to row index of currAmountProp, which fires the model's
		// normal value-change handling.
		dataModel.setValue(currAmountProp,currAmount,index);
	}

	/**
	 * 刷新本位币
	 * @param dynamicObject
	 * @param origAmountProp
	 * @param exchangeRateProp
	 * @param currencyProp
	 * @param quoteTypeProp
	 * @return
	 */
	public static BigDecimal refreshCurrAmount(DynamicObject dynamicObject, String origAmountProp, String exchangeRateProp, String currencyProp, String quoteTypeProp){
		// Unlike the model-based overloads, this computes from a single row object and returns the
		// value without setting it.
		BigDecimal exchangeRate = BigDecimal.ONE;
		if (StringUtils.isNotEmpty(exchangeRateProp) && dynamicObject.containsProperty(exchangeRateProp)){
			// The rate is read as stored. Only a missing property, not a null value, keeps the
			// default of one.
			exchangeRate = dynamicObject.getBigDecimal(exchangeRateProp);
		}
		String quoteType = "0";
		if (StringUtils.isNotEmpty(quoteTypeProp) && dynamicObject.containsProperty(quoteTypeProp)){
			// Likewise the quote type keeps "0" only when the property is absent; a stored value
			// replaces it as is.
			quoteType = dynamicObject.getString(quoteTypeProp);
		}
		BigDecimal currAmount;
		BigDecimal origAmount = dynamicObject.getBigDecimal(origAmountProp);
		if(StringUtils.equals("0",quoteType)) {
			// Scale comes from the currency field on this row object itself, defaulting to 10 when
			// that field is missing or empty.
			currAmount = origAmount.multiply(exchangeRate).setScale(getCurrencyPrecision(dynamicObject,currencyProp),RoundingMode.HALF_UP);
		}else{
			exchangeRate = exchangeRate.compareTo(BigDecimal.ZERO)==0?BigDecimal.ONE:exchangeRate;
			currAmount = origAmount.divide(exchangeRate,getCurrencyPrecision(dynamicObject,currencyProp),RoundingMode.HALF_UP);
		}
		return currAmount;
	}


	/**
	 * @Descp	按汇率刷新行金额字段
	 * @Return
	 */
	public static void refreshCurrAmount(IDataModel dataModel,BigDecimal orgiAmount,String currAmountProp,String exchangeRateProp,String currencyProp,String quoteTypeProp) {
		// Head-level variant: reads the rate and quote type without a row index and writes the
		// result to a head field.
		BigDecimal exchangeRate = !StringUtils.isEmpty(exchangeRateProp) && dataModel.getProperty(exchangeRateProp) != null ?ObjectUtils.defaultIfNull((BigDecimal)dataModel.getValue(exchangeRateProp),BigDecimal.ONE): BigDecimal.ONE;
		String quoteType = !StringUtils.isEmpty(quoteTypeProp) && dataModel.getProperty(quoteTypeProp) != null ? ObjectUtils.defaultIfNull((String)dataModel.getValue(quoteTypeProp),"0"):"0";
		BigDecimal currAmount;
		if(StringUtils.equals("0",quoteType)) {
			currAmount = orgiAmount.multiply(exchangeRate).setScale(getCurrencyPrecision(dataModel,currencyProp),RoundingMode.HALF_UP);
		}else{
			exchangeRate = exchangeRate.compareTo(BigDecimal.ZERO)==0?BigDecimal.ONE:exchangeRate;
			currAmount = orgiAmount.divide(exchangeRate,getCurrencyPrecision(dataModel,currencyProp),RoundingMode.HALF_UP);
		}
		logger.info("refreshCurrAmount6 "+currAmountProp+" "+currAmount);
		// Sets the head field with no row index.
		dataModel.setValue(currAmountProp,currAmount);
	}

	/**
	 * @Descp	按用户会话信息，格式化，金额样式
	 * @Return	字符串样式的金额
	 */
	@Deprecated
	@SdkDeprecated
	public static String formatMoneyByUser(Long userId, String  currencyBOSymbol, int precision, BigDecimal money){
		// Formats the amount with the cached currency formatter for that user, symbol and
		// precision.
		Format format = getMoneyFormatter(userId, currencyBOSymbol, precision);
		return format.format(money);
	}

	/**
	 * @Descp	按用户会话信息，获取货币格式化工具
	 * @Return	货币格式化工具，Format类实例
	 */
	@Deprecated
	@SdkDeprecated
	public static Format getMoneyFormatter(Long userId, String  currencyBOSymbol, int precision){
		// Precision outside 0..10 is replaced by 2, so -1 or 12 both format with two decimals.
		precision = ((precision < 0) || (precision > DEFAULT_AMOUNT_PRECISION)) ? 2 : precision;
		// The cache key combines user, symbol and precision, for example "42,$,2", so each
		// combination gets its own formatter.
		String key2 = String.format("%s,%s,%s", userId, currencyBOSymbol, precision);
		// A copy is needed because precision is reassigned above, and a lambda may only capture
		// effectively final locals.
		int precision2 = precision;
		Format format = (Format) ActionLocalCache.get().get(AMOUNT_FORMATTER, key2, () -> {
			// The supplier starts from the user's format settings and overrides the currency
			// symbol and minimum fraction digits before building a currency Format.
			FormatObject fobj = InteServiceHelper.getUserFormat(userId);
			fobj.getCurrencyFormat().setCurrencySymbols(currencyBOSymbol);
			fobj.getCurrencyFormat().setMinimumFractionDigits(precision2);
			Format obj = FormatFactory.get(FormatTypes.Currency).getFormat(fobj);
			return obj;
		});
		return format;
	}

	/**
	 * @Descp	获取某个币别的币别精度
	 * @Return
	 */
	@SdkDeprecated
	public static int getCurrencyPrecision(IDataModel model,String currencyCode) {
		// Reads the currency from the model's head data entity.
		DynamicObject dataEntity = model.getDataEntity();
		return getCurrencyPrecision(dataEntity,currencyCode);
	}

	/**
	 * @Descp	获取某个币别的币别精度
	 * @Return
	 */
	public static int getCurrencyPrecision(DynamicObject dataEntity, String currencyCode) {
		IDataEntityType dataEntityType = dataEntity.getDataEntityType();
		DataEntityPropertyCollection properties = dataEntityType.getProperties();
		// Looks the currency field up among the entity's own properties only, so a field on a
		// parent or child type is not found here.
		IDataEntityProperty currencyProp = properties.get(currencyCode);
		// Falls back to 10 when the field does not exist on this type or holds no currency.
		int amtprecision = DEFAULT_AMOUNT_PRECISION;

		if(null != currencyProp){
			DynamicObject currency = dataEntity.getDynamicObject(currencyCode);
			if(null!= currency){
				amtprecision = currency.getInt("amtprecision");
			}
		}
		return amtprecision;
	}

	/**
	 * @Descp	获取某个金额字段的币别精度
	 * @Return
	 */
	@SdkDeprecated
	public static int getAmountFieldPrecision(DynamicObject entity, String amountFieldName) {
		DataEntityPropertyCollection properties = entity.getDataEntityType().getProperties();
		// The cast assumes the field is an amount field; its control property names the currency
		// field that governs its precision.
		AmountProp amoutProp = (AmountProp) properties.get(amountFieldName);
		String currencyFieldName = amoutProp.getControlPropName();
		// The currency field is searched on this entity and then up through its parents, so a
		// sub-entry amount can take its precision from a head currency.
		DynamicObject currencyDO = (DynamicObject) getValueByRecursive(entity,currencyFieldName);
		return currencyDO != null ? currencyDO.getInt("amtprecision") : DEFAULT_AMOUNT_PRECISION;

	}

	/**
	 * Returns the value of the first entity, from this one upward, whose type declares the field,
	 * or null after passing the top-level parent.
	 */
	private static Object getValueByRecursive(DynamicObject entity,String fieldName){
		if(entity == null){
			return null;
		}
		if(entity.getDataEntityType().getProperties().containsKey(fieldName)){
			return entity.get(fieldName);
		}
		return getValueByRecursive((DynamicObject) entity.getParent(),fieldName);

	}



	/**
	 * @Descp	获取某个币别的币别精度
	 * @Return
	 */
	public static int getCurrencyPrecision(String currencyNumber) {
		// Looks the currency up by its number through the cached base-data loader, asking only for
		// the number and precision.
		DynamicObject currency = BusinessDataServiceHelper.loadSingleFromCache("bd_currency", "number, amtprecision", new QFilter("number", "=",currencyNumber).toArray());
		// The default here is 4, unlike the 10 used by the entity-based overloads, and applies
		// when no currency matches.
		int amtprecision = 4;
		if(null!= currency){
			DataEntityPropertyCollection currencyProps = currency.getDataEntityType().getProperties();
			if (currencyProps.get("amtprecision") != null) {
				amtprecision = currency.getInt("amtprecision");
			}
		}	
		return amtprecision;
	}


	/**
	 * @Descp	获取某个币别的币别精度
	 * @Return
	 */
	@SdkDeprecated
	public static int getCurrencyPrecision(Object currencyId) {
		// Same lookup and default of 4 as the number-based overload, but by primary key.
		DynamicObject currency = BusinessDataServiceHelper.loadSingleFromCache(currencyId,"bd_currency", "number, amtprecision");
		int amtprecision = 4;
		if(null!= currency){
			DataEntityPropertyCollection currencyProps = currency.getDataEntityType().getProperties();
			if (currencyProps.get("amtprecision") != null) {
				amtprecision = currency.getInt("amtprecision");
			}
		}
		return amtprecision;
	}

	/** 
	 * 
	 * @Descp 按币别精度格式化金额
	 * @Param currencyId 币别ID；amount 未格式化的金额
	 * @Return
	 */
	@SdkDeprecated
	public static String getFormattedAmount(Long currencyId, BigDecimal amount) {
		// Rounds half-even, unlike the conversions above: 2.345 at two decimals gives 2.34, where
		// HALF_UP would give 2.35.
		return amount.setScale(getCurrencyPrecision(currencyId), RoundingMode.HALF_EVEN).toString();
	}
	
	/**
	 * @Descp 千分位格式化金额
	 * @Param userId 用户ID；roundingMode 最少小数位数；amount 未格式化的金额
	 * @Return
	 */
	public static String getThousandthFormat(Long userId, int roundingMode, BigDecimal amount) {
		// The roundingMode argument is used as the minimum number of fraction digits in the user's
		// number format.
		FormatObject userFormat = InteServiceHelper.getUserFormat(userId);
		userFormat.getNumberFormat().setMinimumFractionDigits(roundingMode);
		return new NumberFormat().getFormat(userFormat).format(amount);
	}

	/** 
	 * 
	 * @Descp 按币别精度格式化金额，并加上币别符号
	 * @Param currencyId 币别ID；amount 未格式化的金额
	 * @Return
	 */
	public static String getFormattedAmountWithSymbol(Long currencyId, BigDecimal amount) {
		// Loads the precision and sign by id in a single cached read instead of calling
		// getCurrencyPrecision.
		DynamicObject currency = BusinessDataServiceHelper.loadSingleFromCache("bd_currency", "number, amtprecision, sign", new QFilter("id", "=", currencyId).toArray());
		int amtprecision = 4;
		// With no matching currency, the amount is printed without a sign and with four decimals.
		String sign = "";
		if(null!= currency){
			DataEntityPropertyCollection currencyProps = currency.getDataEntityType().getProperties();
			if (currencyProps.get("amtprecision") != null) {
				amtprecision = currency.getInt("amtprecision");
			}
			sign = currency.getString("sign");
		}
		// The sign is prefixed directly, so sign "$" and 12.5 at precision 2 give "$12.50".
		return sign + amount.setScale(amtprecision, RoundingMode.HALF_EVEN).toString();
	}

	/**
	 * @Descp	获取币种ID集合
	 */
	public static Set<Long> getCurrencyIdSet(DynamicObject bill, String entryName, String currencyName ){
		// Works on a bill object rather than a model; a missing or empty entry gives an empty set.
		DynamicObjectCollection entrys = bill.getDynamicObjectCollection(entryName);
		if(entrys == null || entrys.isEmpty())
			return Sets.newHashSet();
		// Rows without a currency add 0L to the set, as in the model-based overload.
		return entrys.stream().map(v -> v.getDynamicObject(currencyName)!=null ? (Long)v.getDynamicObject(currencyName).getPkValue():0l).collect(Collectors.toSet());
	}

	/**
	 * @Descp	获取分录二级行金额汇总数
	 */
	public static BigDecimal getEntryAmount(IDataModel dataModel, String entryName,String subentryName, String amountPropName ){
		// Uses the model's full data entity and delegates to the bill-based overload.
		DynamicObject bill = dataModel.getDataEntity(true);
		return getEntryAmount(bill,entryName,subentryName,amountPropName);
	}


	/**
	 * @Descp	获取分录某个明细行金额的汇总
	 */
	public static BigDecimal getEntryAmount(DynamicObject bill, String entryName,String subentryName, String amountPropName ){
		// Sums the amount field over every sub-row of every entry row, skipping entry rows whose
		// sub-entry is null or empty.
		DynamicObjectCollection entrys = bill.getDynamicObjectCollection(entryName);
		BigDecimal amount = BigDecimal.ZERO;
		if(entrys == null || entrys.isEmpty())
			return amount;

		for(int i=0;i<entrys.size();i++){
			DynamicObjectCollection  subEntrys =entrys.get(i).getDynamicObjectCollection(subentryName);
			if(subEntrys!=null&&!subEntrys.isEmpty())
				amount = amount.add(subEntrys.stream().map(v -> v.getBigDecimal(amountPropName)).reduce((b1,b2)->b1.add(b2)).orElse(BigDecimal.ZERO));
		}
		return amount;
	}

	/**
	 * @Descp	分录行币种分组汇总原币金额,原币金额字段减去指定的字段后的金额
	 * @Return
	 */
	@SdkDeprecated
	public static Map<String,BigDecimal> groupByCurrencyAfterSubAmount(DynamicObjectCollection collection, String currencyPropName,String amountPropName,String subamountPropName ) {
		// Totals per currency the amount minus the deduction field, for example 100 with a
		// deduction of 20 counts as 80.
		Map<String, BigDecimal> currencyAmount = Maps.newHashMap();

		if (collection == null || collection.isEmpty())
			return currencyAmount;

		collection.stream().forEach(v -> {
			DynamicObject currency = (DynamicObject) v.get(currencyPropName);
			if (currency != null) {
				String currencyId = currency.getPkValue().toString();
				BigDecimal amount = currencyAmount.get(currencyId);

				// The deduction is read only when the row's type declares that field; otherwise
				// zero is subtracted.
				BigDecimal subamount = v.getDynamicObjectType().getProperties().get(subamountPropName)!=null?v.getBigDecimal(subamountPropName):BigDecimal.ZERO;
				if (amount != null) {
					currencyAmount.put(currencyId, amount.add(v.getBigDecimal(amountPropName)).subtract(subamount));
				} else {
					currencyAmount.put(currencyId, v.getBigDecimal(amountPropName).subtract(subamount));
				}
			}
		});

		return currencyAmount;
	}


	/**
	 * @Descp	获取分录行金额，原币金额字段减去指定的字段后的金额
	 */
	public static BigDecimal getEntryAmountAfterSubAmount(DynamicObjectCollection entrys,String amountPropName,String subamountPropName ){
		if(entrys == null || entrys.isEmpty())
			return BigDecimal.ZERO;
		// One-element array so the forEach lambda can accumulate into it.
		BigDecimal[] amount = {BigDecimal.ZERO};
		entrys.forEach(v->{
			// Each row adds its amount and subtracts its deduction, with a deduction field the row
			// type lacks counting as zero.
			BigDecimal subamount = v.getDynamicObjectType().getProperties().get(subamountPropName)!=null?v.getBigDecimal(subamountPropName):BigDecimal.ZERO;
			amount[0] = amount[0].add(v.getBigDecimal(amountPropName)).subtract(subamount);
		});
		return  amount[0];
	}

	/**
	 * @Descp	为本位币价税合计为空或不大于零的发票分录计算本位币价税合计
	 */
	public static void calcCurrTotalAmount(DynamicObject dataEntity) {
		IDataEntityType entityType = dataEntity.getDataEntityType();
		DataEntityPropertyCollection properties = entityType.getProperties();
		// Bills without an invoice entry are left unchanged.
		if(!properties.containsKey("invoiceentry")) return;

		DynamicObjectCollection invoices = dataEntity.getDynamicObjectCollection("invoiceentry");

		if(CollectionUtils.isEmpty(invoices)) return;

		// Checks the fields on the first invoice row's type, on the basis that all rows share one
		// type; if any field is missing, nothing is computed.
		entityType = invoices.get(0).getDataEntityType();
		properties = entityType.getProperties();
		if(!(properties.containsKey("invexchangerate")
				&&properties.containsKey("invexpquotetype")
				&&properties.containsKey("totalamount")
				&&properties.containsKey("currtotalamount"))) return;

		for(DynamicObject  invoice : invoices) {
			// Rows missing a rate, quote type or total amount are skipped rather than computed
			// with defaults.
			if(invoice.get("invexchangerate") != null
					&& invoice.get("invexpquotetype") != null
					&& invoice.get("totalamount") != null) {

				BigDecimal currTotal = invoice.getBigDecimal("currtotalamount");
				// A positive local total is kept as entered; only a null, zero or negative one is
				// recalculated.
				if(currTotal != null
						&& currTotal.compareTo(BigDecimal.ZERO)>0){
					continue;
				}
				// Converts the invoice total using the row's own rate, quote type and invoice
				// currency precision, then stores it on the row.
				currTotal = refreshCurrAmount(invoice,"totalamount","invexchangerate","invoicecurrency","invexpquotetype");
				invoice.set("currtotalamount", currTotal);
			}
		}

	}


}
