/*
 * Stand-in for the CommonsWare cwac-endless library, which no registry serves. It wraps a list
 * adapter and adds a pending row at its end; when that row is shown, cacheInBackground() runs off
 * the UI thread, then appendCachedData() (or onException()) on it. Paging stops once
 * cacheInBackground() returns false.
 */
package com.commonsware.cwac.endless;

import android.database.DataSetObserver;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

public abstract class EndlessAdapter extends BaseAdapter {

  private final ListAdapter wrapped;
  private boolean keepOnAppending = true;
  private View pendingView;

  public EndlessAdapter(ListAdapter wrapped) {
    this.wrapped = wrapped;
    wrapped.registerDataSetObserver(new DataSetObserver() {
      @Override
      public void onChanged() {
        notifyDataSetChanged();
      }
      @Override
      public void onInvalidated() {
        notifyDataSetInvalidated();
      }
    });
  }

  protected abstract View getPendingView(ViewGroup parent);

  protected abstract boolean cacheInBackground() throws Exception;

  protected abstract void appendCachedData();

  protected boolean onException(View pendingView, Exception e) {
    return false;
  }

  protected ListAdapter getWrappedAdapter() {
    return wrapped;
  }

  @Override
  public int getCount() {
    return wrapped.getCount() + (keepOnAppending ? 1 : 0);
  }

  @Override
  public Object getItem(int position) {
    return position < wrapped.getCount() ? wrapped.getItem(position) : null;
  }

  @Override
  public long getItemId(int position) {
    return position < wrapped.getCount() ? wrapped.getItemId(position) : -1;
  }

  @Override
  public int getViewTypeCount() {
    return wrapped.getViewTypeCount() + 1;
  }

  @Override
  public int getItemViewType(int position) {
    return position < wrapped.getCount() ? wrapped.getItemViewType(position) : IGNORE_ITEM_VIEW_TYPE;
  }

  @Override
  public boolean isEnabled(int position) {
    return position < wrapped.getCount() && wrapped.isEnabled(position);
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    if (position < wrapped.getCount())
      return wrapped.getView(position, convertView, parent);
    if (pendingView == null) {
      pendingView = getPendingView(parent);
      new AppendTask().execute();
    }
    return pendingView;
  }

  private class AppendTask extends AsyncTask<Void, Void, Exception> {
    private boolean more;

    @Override
    protected Exception doInBackground(Void... params) {
      try {
        more = cacheInBackground();
        return null;
      } catch (Exception e) {
        return e;
      }
    }

    @Override
    protected void onPostExecute(Exception e) {
      if (e != null) {
        keepOnAppending = onException(pendingView, e);
      } else {
        appendCachedData();
        keepOnAppending = more;
      }
      pendingView = null;
      notifyDataSetChanged();
    }
  }

}
