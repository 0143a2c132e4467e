/*
 * Part of the stand-in server (see StandInServer): groups documents by a location field into at
 * most a given number of clusters (k-means on latitude and longitude).
 */
package stubserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class Clusters {

  static List<Object> of(List<Map<String, List<String>>> docs, String field, int maxCount) {
    List<double[]> points = new ArrayList<>();
    for (Map<String, List<String>> doc : docs)
      if (doc.containsKey(field))
        points.add(SolrQuery.latLon(doc.get(field).get(0)));
    int k = Math.min(maxCount, points.size());
    double[][] centroids = new double[k][];
    for (int i = 0; i < k; i++)
      centroids[i] = points.get(i * points.size() / k).clone();
    int[] counts = new int[k];
    for (int iteration = 0; iteration < 10; iteration++) {
      double[][] sums = new double[k][2];
      counts = new int[k];
      for (double[] p : points) {
        int nearest = 0;
        for (int c = 1; c < k; c++)
          if (squared(p, centroids[c]) < squared(p, centroids[nearest]))
            nearest = c;
        sums[nearest][0] += p[0];
        sums[nearest][1] += p[1];
        counts[nearest]++;
      }
      for (int c = 0; c < k; c++)
        if (counts[c] > 0)
          centroids[c] = new double[] { sums[c][0] / counts[c], sums[c][1] / counts[c] };
    }
    List<Object> clusters = new ArrayList<>();
    for (int c = 0; c < k; c++)
      if (counts[c] > 0) {
        Map<String, Object> cluster = new LinkedHashMap<>();
        cluster.put("centroid", String.format(Locale.US, "%f,%f", centroids[c][0], centroids[c][1]));
        cluster.put("count", counts[c]);
        clusters.add(cluster);
      }
    return clusters;
  }

  private static double squared(double[] a, double[] b) {
    return (a[0] - b[0]) * (a[0] - b[0]) + (a[1] - b[1]) * (a[1] - b[1]);
  }

}
