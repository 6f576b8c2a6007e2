/*
 * One index of a travel board as a chain link: handleRequest computes the index from the summary
 * rows (the rows of the queried orgs and all rows) and returns it; getNext names the link that
 * runs after it, or null at the end of the chain.
 */
package kd.fi.er.formplugin.web.tripboards.service;

import java.util.List;

import kd.bos.form.IPageCache;
import kd.fi.er.formplugin.web.tripboards.model.SummaryModel;

public interface Handle {

    Object handleRequest(List<SummaryModel> filterData, List<SummaryModel> allData, IPageCache pageCache);

    Handle getNext();
}
