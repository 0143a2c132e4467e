/*
 * Parses the result section: a translated title from im:meta, then each child of im:functionality,
 * dispatched by local name to a list, map, augmented-reality or detail view. Views that are not
 * present stay null. When a tag repeats, the later element replaces the earlier view.
 */
package com.quabevel.guezz.rijksmuseum.model;

import com.quabevel.guezz.rijksmuseum.utils.XPathUtils;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Result extends ModelItem {

	private String title;
	private ListResultView listResultView;
	private MapResultView mapResultView;
	private AugmentedRealityResultView augmentedRealityResultView;
	private DetailResultView detailResultView;
	private int resultCount;

	public Result(Node resultNode) {
		title = getLingualText("im:meta[1]/im:title[1]", resultNode);
		NodeList resultViews = XPathUtils.getNodeList(
				xpath, "im:functionality/*", resultNode);
		// Counts every child of im:functionality, including tags that match none of the four view
		// names, so it can exceed the number of non-null views.
		resultCount = resultViews.getLength();
		for (int i = 0; i < resultCount; i++) {
		    Node resultView = resultViews.item(i);
		    String tagName = resultView.getLocalName();
		    if (tagName.equals("list"))
		    	listResultView = new ListResultView(resultView);
		    else if (tagName.equals("map"))
		    	mapResultView = new MapResultView(resultView);
		    else if (tagName.equals("ar"))
		    	augmentedRealityResultView = new AugmentedRealityResultView(resultView);
		    else if (tagName.equals("detail"))
		    	detailResultView = new DetailResultView(resultView);
		}
	}

	public String getTitle() {
		return title;
	}

	public ListResultView getListResultView() {
		return listResultView;
	}

	public MapResultView getMapResultView() {
		return mapResultView;
	}

	public AugmentedRealityResultView getAugmentedRealityResultView() {
		return augmentedRealityResultView;
	}
	
	public DetailResultView getDetailResultView() {
		return detailResultView;
	}

	public int getResultCount() {
		return resultCount;
	}

}
