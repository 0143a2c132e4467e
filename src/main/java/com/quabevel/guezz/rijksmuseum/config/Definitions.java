/*
 * Shared constants for the app: Solr base URLs, request parameter names and values, field names,
 * default coordinates, dialog ids, request codes, bundle keys and an XML namespace. Every member
 * is public static final. Members initialized with literals are therefore inlined into callers at
 * compile time. DEFAULT_LOCATION and DEFAULT_DISTANCE are instead computed once, when the class is
 * initialized.
 */
package com.quabevel.guezz.rijksmuseum.config;

import java.util.Locale;

public class Definitions {

  public static final String LOG_TAG                         = "Guezz";
  public static final String ID_PREFIX                       = "guezz/";

  /**
   * Production and development Solr roots; the *_MODELS variants extend each root with the core
   * named by SOLR_CORENAME_MODELS, so the three must change together.
   */
  public static final String  BASE_URL_SOLR                   = "http://www.solr-prod.example/solr/";
  public static final String  BASE_URL_SOLR_DEV               = "http://www.solr-dev.example/solr/";
  
  public static final String  BASE_URL_SOLR_MODELS            = "http://www.solr-prod.example/solr/models/";
  public static final String  BASE_URL_SOLR_DEV_MODELS        = "http://www.solr-dev.example/solr/models/";

  public static final String  SOLR_CORENAME_MODELS            = "models";

  /**
   * Solr sort clauses: geodist() orders by distance from the point passed as pt, nearest first,
   * while score desc puts the best-matching documents first.
   */
  public static final String  SOLR_SORT_DISTANCE              = "geodist() asc";
  public static final String  SOLR_SORT_SCORE                 = "score desc";
  
  /**
   * Values for the wt parameter, which picks the Solr response writer that formats the reply.
   */
  public static final String  SOLR_WRITER_CLUSTER             = "cluster";
  public static final String  SOLR_WRITER_JSON                = "json";
  public static final String  SOLR_WRITER_XML                 = "xml";
  public static final String  SOLR_WRITER_XSLT                = "xslt";
  
  /**
   * Sent as the version parameter to fix the response format version.
   */
  public static final String  SOLR_RESPONSE_VERSION           = "2.2";

  public static final String  SOLR_FIELDNAME_ID               = "id";
  public static final String  SOLR_FIELDNAME_LOCATION         = "location";
  public static final String  SOLR_FIELDNAME_MARKER           = "marker";
  public static final String  SOLR_FIELDNAME_TITLE            = "title";
  public static final String  SOLR_FIELDNAME_THUMBNAILURL     = "thumbnailurl";

  /**
   * Solr request parameter names: q is the main query, fq a filter query, start and rows the page
   * offset and size, pt the reference point, fl the returned field list and wt the writer.
   */
  public static final String  SOLR_PARAM_NAME_QUERY           = "q";
  public static final String  SOLR_PARAM_NAME_FILTERQUERY     = "fq";
  public static final String  SOLR_PARAM_NAME_SORT            = "sort";
  public static final String  SOLR_PARAM_NAME_START           = "start";
  public static final String  SOLR_PARAM_NAME_ROWS            = "rows";
  public static final String  SOLR_PARAM_NAME_POINT           = "pt";
  public static final String  SOLR_PARAM_NAME_FIELDS          = "fl";
  public static final String  SOLR_PARAM_NAME_WRITER          = "wt";
  public static final String  SOLR_PARAM_NAME_TRANSFORMATION  = "tr";
  public static final String  SOLR_PARAM_NAME_VERSION         = "version";
  public static final String  SOLR_PARAM_NAME_FACETFIELD      = "facet.field";
  public static final String  SOLR_PARAM_NAME_CLUSTERCOUNT   = "cluster.count";
  public static final String  SOLR_PARAM_NAME_CLUSTERFIELDNAME = "cluster.field.name"; 

  /**
   * As the fl value, asks Solr to return all stored fields.
   */
  public static final String  SOLR_FIELDS_ALL                 = "*";
  
  public static final double  DEFAULT_LATITUDE                = 52.37022;
  public static final double  DEFAULT_LONGITUDE               = 4.89517;
  public static final double  DEFAULT_ALTITUDE                = 10.796;

  /**
   * Locale.US forces a dot as the decimal separator; under a locale that uses commas, the decimal
   * marks would clash with the comma between the two numbers. %f prints six decimals, giving
   * "52.370220,4.895170".
   */
  public static final String  DEFAULT_LOCATION                = String.format(Locale.US, "%f,%f", DEFAULT_LATITUDE, DEFAULT_LONGITUDE);
  /**
   * The largest int as text, "2147483647", so the default distance is effectively unbounded.
   */
  public static final String  DEFAULT_DISTANCE                = Integer.toString(Integer.MAX_VALUE);

  public static final String  URL_VARNAME_QUERY               = "query";
  public static final String  URL_VARNAME_LOCATION            = "location";
  public static final String  URL_VARNAME_DISTANCE            = "distance";
  public static final String  URL_VARNAME_FILTERQUERY         = "filterquery";
  public static final String  URL_VARNAME_ID                  = "id";
  
  /**
   * Distinct ids; two dialogs sharing one could not be told apart by code that switches on the id.
   */
  public static final int     DIALOG_ID_TIME                  = 0;
  public static final int     DIALOG_ID_DATE                  = 1;
  public static final int     DIALOG_ID_PROGRESS              = 2;
  
  /**
   * Distinct request codes, so a result handler can tell voice-input results from location
   * results.
   */
  public static final int     ACTIVITY_RESULT_CODE_VOICE      = 1000;
  public static final int     ACTIVITY_RESULT_CODE_LOCATION   = 1001;
  
  public static final int     RESULTVIEW_TYPE_SINGLE          = 0;
  public static final int     RESULTVIEW_TYPE_MULTIPLE        = 1;
  
  /**
   * Keys for Bundle extras; the writing and reading sides must use the same string.
   */
  public static final String  BUNDLE_KEYNAME_RESTARTAPP       = "restartapp";
  public static final String  BUNDLE_KEYNAME_FINISHACTIVITY   = "finishactivity";
  public static final String  BUNDLE_KEYNAME_ISDIRECTSEARCH   = "isdirectsearch";
  public static final String  BUNDLE_KEYNAME_RESULTTYPE       = "resulttype";
  public static final String  BUNDLE_KEYNAME_DETAILHITNUM     = "detailhitnum";
  public static final String  BUNDLE_KEYNAME_RESULTSURL       = "resultsurl";
  public static final String  BUNDLE_KEYNAME_DETAILURL        = "detailurl";
  public static final String  BUNDLE_KEYNAME_DETAILID         = "detailid";
  public static final String  BUNDLE_KEYNAME_DETAILNUMFOUND   = "detailnumfound";
  public static final String  BUNDLE_KEYNAME_MAPVIEWTOUCHED   = "mapviewtouched";
  public static final String  BUNDLE_KEYNAME_CRITERIONNAME    = "criterionname";
  public static final String  BUNDLE_KEYNAME_SORTINDEX        = "sortindex";
  
  /**
   * The namespace URI and the prefix for interaction-model XML; namespace matching uses the URI,
   * while the prefix is only a local alias.
   */
  public static final String NAMESPACE_INTERACTIONMODEL       = "http://www.schema-host.example/schemas/guezz/interactionmodel/1.0";
  public static final String PREFIX_INTERACTIONMODEL          = "im";



}
