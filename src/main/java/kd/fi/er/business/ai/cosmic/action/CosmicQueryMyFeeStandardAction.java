/*
 * Answers queryMyFeeStandardAction by listing the current user's fee standards as numbered text.
 * FeeStandardHelper.queryMyFeeStandard supplies the records. Each entry shows the business item
 * name, the dimension and the description from getDesc, plus the drinks standard from getOtherDesc
 * when otherstand is set. The text goes under myFeeStandard, and exceptions are reported under
 * errorMsg.
 */
package kd.fi.er.business.ai.cosmic.action;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.gpt.IGPTAction;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.amount.control.feestandard.FeeStandardHelper;

/**
 * Description: 查询我的费用标准
 */
public class CosmicQueryMyFeeStandardAction implements IGPTAction {
    private static final Log logger = LogFactory.getLog(CosmicQueryMyFeeStandardAction.class);
    /**
     * The only action name handled; any other name returns an empty map without querying.
     */
    private static final String GetAction = "queryMyFeeStandardAction";

    @Override
    public Map<String, String> invokeAction(String action, Map<String, String> params) {


        logger.info("queryMyFeeStandardAction action:{},params: {}", action, params);
        Map<String, String> result = new HashMap<>(16);

        if (GetAction.equals(action)) {

            try {

                List<DynamicObject> myFeeStandard = FeeStandardHelper.queryMyFeeStandard();

                StringBuilder sb = new StringBuilder();

                // With no records, myFeeStandard is still stored, holding an empty string.
                if (!myFeeStandard.isEmpty()){
                    for (int i = 0; i < myFeeStandard.size(); i++) {
                        // Entries are numbered from 1 and their fields separated by three spaces,
                        // so two records render as "1.…   2.…".
                        sb.append(i+1).append(".");
                        sb.append(ResManager.loadKDString("业务事项：","EM-P-334867","fi-er-business")).append(((DynamicObject)myFeeStandard.get(i).get("stardardtype")).getString("name")).append("   ");
                        sb.append(ResManager.loadKDString("业务维度：","EM-P-614424","fi-er-business")).append(myFeeStandard.get(i).get("dimension")).append("   ");
                        sb.append(ResManager.loadKDString("标准：","EM-P-817312","fi-er-business")).append(FeeStandardHelper.getDesc(myFeeStandard.get(i))).append("   ");
                        // The drinks part appears only for records whose otherstand flag is true.
                        if (myFeeStandard.get(i).getBoolean("otherstand")){
                            sb.append(ResManager.loadKDString("酒水标准：","EM-P-618012","fi-er-business")) .append(FeeStandardHelper.getOtherDesc(myFeeStandard.get(i))).append("   ");
                        }
                    }
                }
                result.put("myFeeStandard", sb.toString());
                logger.info("queryMyFeeStandardAction std_msg:{}", result);
            } catch (Exception e) {
                // The exception message replaces the result text, so the map holds only errorMsg
                // on failure.
                logger.error("errorMsg" ,e );
                result.put("errorMsg", e.getMessage());
            }

        }

        return result;
    }
}
