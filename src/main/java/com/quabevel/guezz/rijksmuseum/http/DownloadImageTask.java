/*
 * Fetches one image on a worker thread and shows it in a thumbnail, with a progress bar standing
 * in while it loads. onPreExecute swaps the image view for the progress bar, doInBackground gets
 * the bitmap through Http.getBitmapFromUrl (cached), and onPostExecute reverses the swap on the UI
 * thread. When a position-to-view map is given, the views to update are looked up again at
 * completion rather than taken from the constructor.
 */
package com.quabevel.guezz.rijksmuseum.http;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.quabevel.guezz.rijksmuseum.R;

import java.util.Map;

public class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {

        private int position;
        private ImageView imageView;
        private ProgressBar progressBar;
        /**
         * Optional; when non-null, the views for this task's position are found through the view
         * currently mapped to that position.
         */
        private Map<Integer, View> positionToViewMap;
        
        public DownloadImageTask(int position, ImageView imageView, ProgressBar progressBar, Map<Integer, View> positionToViewMap) {
            this.position = position;
            this.imageView = imageView;
            this.progressBar = progressBar;
            this.positionToViewMap = positionToViewMap;
        }
        
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
            imageView.setVisibility(View.GONE);
        }
        
        protected Bitmap doInBackground(String... inputUrls) {
            Bitmap bitmap = null;
            try {
                // Returns null on failure, which leaves the thumbnail cleared but visible.
                bitmap = Http.getBitmapFromUrl(inputUrls[0]);
            } catch (Exception e) {
                Log.e("Guezz", String.format("Error fetching bitmap (%s)", inputUrls[0]), e);
            }
            return bitmap;
        }

        protected void onPostExecute(Bitmap result) {
            ImageView imageView = null;
            ProgressBar progressBar = null;            
            if (positionToViewMap!= null) {
                View v = positionToViewMap.get(position);
                // No view is registered for the position any more, so the result is dropped and
                // nothing is touched.
                if (v == null)
                    return;
                imageView = (ImageView)v.findViewById(R.id.thumbnail_image_view);
                progressBar = (ProgressBar)v.findViewById(R.id.thumbnail_progress_bar);
            }
            else {
                imageView = this.imageView;
                progressBar = this.progressBar;
            }
            // A null result clears the image instead of keeping a stale one.
            imageView.setImageBitmap(result);
            progressBar.setVisibility(View.GONE);
            imageView.setVisibility(View.VISIBLE);
        }
    }
