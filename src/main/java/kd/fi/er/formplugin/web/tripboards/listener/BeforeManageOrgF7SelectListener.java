/*
 * Limits the organisation picker of a board to the organisations of the organisation structure
 * (bos_org_structure), the ones the boards sum over. The ids are read once per page and kept in
 * its page cache.
 */
package kd.fi.er.formplugin.web.tripboards.listener;

import com.alibaba.fastjson.JSON;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IPageCache;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BeforeManageOrgF7SelectListener implements BeforeF7SelectListener {

    private static final String CACHE_KEY = "manageOrgIds";

    private final IPageCache pageCache;

    public BeforeManageOrgF7SelectListener(IPageCache pageCache) {
        this.pageCache = pageCache;
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String cached = pageCache.get(CACHE_KEY);
        Set<Long> orgIds = new LinkedHashSet<>();
        if (cached == null) {
            for (DynamicObject row : QueryServiceHelper.query("bos_org_structure", "org", new QFilter[0])) {
                orgIds.add(row.getLong("org"));
            }
            pageCache.put(CACHE_KEY, JSON.toJSONString(orgIds));
        } else {
            orgIds.addAll(JSON.parseArray(cached, Long.class));
        }
        ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().getQFilters()
                .add(new QFilter("id", "in", orgIds));
    }
}
