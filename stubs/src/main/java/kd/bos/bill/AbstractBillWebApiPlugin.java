// Stand-in for the platform: base of bill web API plugins; AI commands arrive through doAICommand.
package kd.bos.bill;

import java.util.Map;

import kd.bos.bill.events.AICommandEvent;
import kd.bos.entity.api.ApiResult;

public abstract class AbstractBillWebApiPlugin implements IBillWebApiPlugin {

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        ApiResult result = new ApiResult();
        result.setSuccess(false);
        result.setMessage("no custom service");
        return result;
    }

    public void doAICommand(AICommandEvent e) {
    }
}
