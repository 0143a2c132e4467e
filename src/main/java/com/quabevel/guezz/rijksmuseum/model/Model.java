/*
 * Holds one parsed search model: meta texts, the criteria, the start, filter, result and about
 * sections. It turns fixed, automatic and user-entered criterion values into query parameters. The
 * constructor parses everything through loadModel. Callers then set values on UserInputCriterion
 * objects and call getQueryParameters to build q, fq, location and distance. startTransaction
 * records the user-input values so that rollbackTransaction can restore them or commitTransaction
 * can discard the record.
 */
package com.quabevel.guezz.rijksmuseum.model;

import android.location.Location;
import android.net.Uri;

import com.quabevel.guezz.rijksmuseum.GuezzApplication;
import com.quabevel.guezz.rijksmuseum.config.Definitions;
import com.quabevel.guezz.rijksmuseum.utils.GeoUtils;
import com.quabevel.guezz.rijksmuseum.utils.GuezzUtils;
import com.quabevel.guezz.rijksmuseum.utils.StringUtils;
import com.quabevel.guezz.rijksmuseum.utils.XPathUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Model extends ModelItem {
	
	private String id;
	private String name;
	private String description;
	private Start start;
	private Criteria criteria;
	private Filter filter;
	private Result result;
	private About about;
	
	/**
	 * Maps each user-input criterion name to the values recorded by startTransaction. It is
	 * cleared by commit and rollback, so it is empty outside a transaction.
	 */
	private HashMap<String, String[]> transactionState = new HashMap<String, String[]>();
	
	public Model(Node modelNode) {
		loadModel(modelNode);
	}
	
	private void loadModel(Node modelNode) {
		Node metaNode = XPathUtils.getNode(xpath, "im:meta[1]", modelNode);
		id = XPathUtils.getRequiredStringValue(xpath, "im:id[1]", metaNode);
		name = getLingualText("im:name[1]", metaNode);
		description = getLingualText("im:description[1]", metaNode);
		
		// Children are handled in document order. Start and Filter receive whatever criteria has
		// been parsed so far, which is null unless the criteria element comes before them.
		NodeList childNodes = XPathUtils.getNodeList(xpath, "*", modelNode);
		for (int i = 0; i < childNodes.getLength(); i++) {
			Node childNode = childNodes.item(i);
			String nodeName = childNode.getLocalName();
			if (nodeName.equals("start")) {
				start = new Start(childNode, criteria);
			} else if (nodeName.equals("criteria")) {
				criteria = new Criteria(childNode);
			} else if (nodeName.equals("filter")) {
				filter = new Filter(childNode, criteria);
			} else if (nodeName.equals("result")) {
				result = new Result(childNode);
			} else if (nodeName.equals("about")) {
				about = new About(childNode);
			}
		}
	}

	public String getId() {
		return id;
	}
	
	public String getName() {
		return name;
	}
	
	public String getDescription() {
		return description;
	}
	
	public Start getStart() {
		return start;
	}
	
	public Criteria getCriteria() {
		return criteria;
	}
	
	public Filter getFilter() {
		return filter;
	}
	
	public Result getResult() {
		return result;
	}

	public About getAbout() {
		return about;
	}

	/**
	 * Resets filter-screen user-input criteria whose names do not also appear as user-input
	 * criteria on the start screen, leaving values shared with start intact. Requires start to be
	 * parsed whenever a filter exists.
	 */
	public void resetFilterCriteriaNotOnStart() {
		if (filter == null)
			return;
		
		HashSet<String> startCriteria = new HashSet<String>();
		for (Criterion criterion : start.getSearchFunctionality().getCriteria()) {
			if (criterion instanceof UserInputCriterion)
				startCriteria.add(criterion.getName());
		}
		
		for (Criterion criterion : filter.getSearchFunctionality().getCriteria()) {
			if (criterion instanceof UserInputCriterion &&
					!startCriteria.contains(criterion.getName()))
				((UserInputCriterion) criterion).resetValues();
		}
	}
	
	/**
	 * Resets the values of all user input criteria
	 */
	public void resetUserInputCriteria() {
		if (criteria == null)
			return;
		
		for (Criterion criterion : criteria.getCriteria()) {
			if (criterion instanceof UserInputCriterion)
				((UserInputCriterion) criterion).resetValues();
		}
	}
	
	/**
	 * Resets the values of all exclusive user input criteria
	 */
	public void resetExclusiveUserInputCriteria() {
		if (criteria == null)
			return;
		
		for (Criterion criterion : criteria.getCriteria()) {
			if (criterion instanceof UserInputCriterion &&
					((UserInputCriterion) criterion).isExclusive())
				((UserInputCriterion) criterion).resetValues();
		}
	}
	
	/**
	 * With uriEncode set, each non-blank value is escaped and the values are joined with " OR ",
	 * giving for example name:(a OR b). Without it, the values are concatenated with nothing in
	 * between.
	 */
	private String getQueryParticle(Criterion criterion, String[] values, boolean uriEncode, boolean isFreeInput) {
		StringBuilder vbuf = new StringBuilder();
		for (int i = 0; i < values.length; i++) {
			String value = values[i];
			if (StringUtils.isBlank(value))
				continue;
			if (uriEncode) {
				// The separator goes before every value but the first one appended, so blank
				// values leave no dangling " OR ".
				if (vbuf.length() > 0)
					vbuf.append(" OR ");
				vbuf.append(GuezzUtils.escapeSolrQuery(value, !isFreeInput));
			} else 
				vbuf.append(value);
		}
		
		return (uriEncode) ? 
				String.format("%s:(%s)", criterion.getName(), vbuf.toString()) : 
					vbuf.toString();
	}
	
	/**
	 * Criteria named in ignoreCriteriaNameSet are skipped; null ignores none. Query particles are
	 * joined with spaces into one q parameter, and each filter particle becomes its own fq
	 * parameter. Location and distance fall back to defaults. Requires criteria to be non-null.
	 */
	public QueryParameters getQueryParameters(Set<String> ignoreCriteriaNameSet) {
		QueryParameters params = new QueryParameters();
		ArrayList<String> query = new ArrayList<String>();
		ArrayList<String> filterQuery = new ArrayList<String>();
		
		// Detect exclusive criteria with a value, per query type
		boolean hasExclusiveQuery = false;
		boolean hasExclusiveFilterQuery = false;
		// This first pass must finish before building particles, because a non-exclusive criterion
		// is skipped based on whether any exclusive criterion of the same type has a value.
		for (UserInputCriterion criterion : criteria.getUserInputCriteria()) {
			if (criterion.isExclusive() && StringUtils.isNotBlank(criterion.getValue())) { 
				if (criterion.getType().equals(Criterion.Type.QUERY))
					hasExclusiveQuery = true;
				else if (criterion.getType().equals(Criterion.Type.FILTERQUERY))
					hasExclusiveFilterQuery = true;
			}
		}
		
		for (Criterion criterion : criteria.getCriteria()) {
			if (ignoreCriteriaNameSet == null || 
					!ignoreCriteriaNameSet.contains(criterion.getName())) {
				Criterion.Type type = criterion.getType();
				// Only QUERY and FILTERQUERY values are escaped and wrapped as name:(...).
				// LOCATION and DISTANCE values are concatenated raw.
				boolean uriEncode = type.equals(Criterion.Type.QUERY) || type.equals(Criterion.Type.FILTERQUERY);
				String particle = "";
				if (criterion instanceof FixedInputCriterion) {
					particle = getQueryParticle(criterion, 
						((FixedInputCriterion)criterion).getValues(), uriEncode, false);
				} else if (criterion instanceof AutomaticInputCriterion) {
					switch (((AutomaticInputCriterion)criterion).getAutomaticType()) {
						case CURRENTLOCATION :
							Location loc = GuezzApplication.get().getCurrentLocation();
							// Without a device location, the configured default position is used.
							if (loc == null)
								particle = Definitions.DEFAULT_LOCATION;
							else
								particle = GeoUtils.toLatLonString(loc);
							break;
						case CURRENTTIME :
							particle = StringUtils.TIMEFORMAT_ISO8601.format(new Date());
							break;
						case CURRENTDATE :
							particle = StringUtils.DATEFORMAT_ISO8601.format(new Date());
							break;
						case CURRENTDATETIME :
							particle = StringUtils.DATETIMEFORMAT_ISO8601.format(new Date());
							break;
					}
				} else if (criterion instanceof UserInputCriterion) {
					UserInputCriterion uiCriterion = (UserInputCriterion)criterion;
					
					// If an exclusive criterion has a value, skip non-exclusive criteria of the same type
					if ((hasExclusiveQuery &&
						 !uiCriterion.isExclusive() && 
						 type.equals(Criterion.Type.QUERY)) ||
						(hasExclusiveFilterQuery &&
						 !uiCriterion.isExclusive() && 
						 type.equals(Criterion.Type.FILTERQUERY)))
							continue;
					
					String[] values = uiCriterion.getValues();
					// A criterion is skipped when its first value is blank, even if later values
					// are filled.
					if (values == null || values.length == 0 || StringUtils.isBlank(values[0]))
						continue;
					
					particle = getQueryParticle(criterion, values, uriEncode, uiCriterion.isFreeInput());
				}
				// Blank particles add nothing. A criterion type outside these four cases is
				// dropped, because the switch has no default.
				if (!StringUtils.isBlank(particle))
				    switch (type) {
				    	case QUERY :
				    		query.add(particle);
				    		break;
						case FILTERQUERY :
							filterQuery.add(particle);
							break;
					    case LOCATION :
					    	params.setLocation(particle);
					    	break;
					    case DISTANCE :
					    	params.setDistance(particle);
					    	break;
				    }
			}
		}
		
		// For example, particles "title:(x)" and "maker:(a OR b)" become "title:(x) maker:(a OR
		// b)", which is then URI-encoded after "q=".
		StringBuilder q = new StringBuilder("");
		Iterator<String> it = query.iterator();
		while(it.hasNext()) {
			q.append(it.next());
			if (it.hasNext())
				q.append(" ");
		}
		String query_particle = q.toString();
		if (StringUtils.isNotBlank(query_particle))
			params.setQuery("q=" + Uri.encode(query_particle));
		
		// Two filter particles give "fq=<enc1>&fq=<enc2>", each one encoded separately.
		if (filterQuery.size() > 0) {
			StringBuilder fq = new StringBuilder("");
			it = filterQuery.iterator();
			while(it.hasNext()) {
				fq.append("fq=" + Uri.encode(it.next()));
				if (it.hasNext())
					fq.append("&");	
			}
			params.setFilterQuery(fq.toString());
		} else {
		    // The filter query is set to an empty string rather than left unset when there are no
		    // filter particles.
		    params.setFilterQuery("");
		}
		// Only used when no LOCATION criterion produced a value; current location first, then the
		// default.
		if (params.getLocation() == null) {
			Location loc = GuezzApplication.get().getCurrentLocation();
			if (loc != null)
				params.setLocation(GeoUtils.toLatLonString(loc));
			else
				params.setLocation(Definitions.DEFAULT_LOCATION);
		}
		if (params.getDistance() == null) 
			params.setDistance(Definitions.DEFAULT_DISTANCE);
		
		return params;
	}
	
	public QueryParameters getQueryParameters() {
		return getQueryParameters(null);
	}
	
	/**
	 * Records the current values of every user-input criterion by name. A later criterion with the
	 * same name overwrites an earlier one.
	 */
	public void startTransaction() {
		transactionState.clear();
		for (Criterion criterion : criteria.getCriteria()) {
			if (criterion instanceof UserInputCriterion)
				transactionState.put(criterion.getName(), ((UserInputCriterion)criterion).getValues());
		}
	}
	
	public void commitTransaction() {
		transactionState.clear();
	}
	
	/**
	 * A criterion whose name was not recorded gets setValues(null), so startTransaction should
	 * precede this.
	 */
	public void rollbackTransaction() {
		for (Criterion criterion : criteria.getCriteria()) {
			if (criterion instanceof UserInputCriterion) {
				String[] oldValues = transactionState.get(criterion.getName());
				((UserInputCriterion)criterion).setValues(oldValues);
			}
		}
		transactionState.clear();
	}
	
	public int getFilterCount() {
		// Reads the application's current model rather than this instance.
		Filter _filter = app.getModel().getFilter();
		return (_filter == null) ? 0 : _filter.getSearchFunctionality().getCriteria().length; 
	}
	
	public int getSortCount() {
		// Requires the application's model to have a result with a list view.
		Sorting _sorting = app.getModel().getResult().getListResultView().getSorting();
		return (_sorting == null) ? 0 :_sorting.getSortings().length;
	}
	
}
