/*
 * Reads comma-separated config names from "keys", looks each up in ErStdConfig and returns the
 * non-blank values.
 */
package kd.fi.er.business.ai.cosmic.action;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.gpt.IGPTAction;
import kd.fi.er.business.utils.ErStdConfig;

import org.apache.commons.lang3.StringUtils;

/**
 * 获取ErStdConfig配置
 */
public class GetErStdConfigAction implements IGPTAction {

	/**
	 * params:
	 * keys  要获取的配置key,以,分割
	 * 返回的key中的.替换为_
	 */
	@Override
	public Map<String, String> invokeAction(String action, Map<String, String> params) {

		Map<String, String> returnParams = new HashMap<>();
		String string = params.get("keys");
		if (StringUtils.isNotBlank(string)) {
			String[] split = string.split(",");
			for (String parameterName: split) {
				String value = ErStdConfig.get(parameterName);
				if (StringUtils.isNotBlank(value)) {
					// Names are not trimmed, so "a, b" looks up " b". A name with no non-blank
					// value is simply absent from the result. A name such as "a.b.c" is returned
					// under "a_b_c".
					returnParams.put(parameterName . replaceAll("\\." , "_"), value);
				}
			}
		}
		return returnParams;
	}
}
