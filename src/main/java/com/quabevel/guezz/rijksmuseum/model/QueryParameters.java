package com.quabevel.guezz.rijksmuseum.model;

/**
 * The q, fq, location and distance parts of a request, as the model's criteria make them.
 */
public class QueryParameters {

  /**
   * Any of these may be null; buildRequestUrl turns only a null query into an empty string.
   */
  private String query;
  private String filterQuery;
  private String location;
  private String distance;

  public String getQuery() {
    return query;
  }

  public void setQuery(String query) {
    this.query = query;
  }

  public String getFilterQuery() {
    return filterQuery;
  }

  public void setFilterQuery(String filterQuery) {
    this.filterQuery = filterQuery;
  }

  public String getLocation() {
    return location;
  }

  public void setLocation(String location) {
    this.location = location;
  }

  public String getDistance() {
    return distance;
  }

  public void setDistance(String distance) {
    this.distance = distance;
  }

}
