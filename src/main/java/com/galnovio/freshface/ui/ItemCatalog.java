/*
 * Shows one sub-category's purchasable themes or widgets as a paged grid and drives buying them,
 * downloading them to external storage and then applying or installing them. Page requests and
 * purchases go out through SessionManager, and the results come back through the
 * AHomeClientListener callbacks at the bottom of the class. Loaded pages are cached in mItemPages
 * and drawn by PurchasableItemAdapter, which queues missing screenshots for a background daemon
 * thread that stores them in the cache directory and then reloads the grid. Purchase and download
 * steps are chained through managed dialogs, and every step acts on mPurchaseItem, the item whose
 * context menu was opened last. Package files are fetched by DownloadItemTask, which reports
 * progress into the download dialog and can be cancelled from it.
 */
package com.galnovio.freshface.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.galnovio.freshface.Constants;
import com.galnovio.freshface.R;
import com.galnovio.freshface.client.AHomeClient;
import com.galnovio.freshface.client.AHomeClientListener;
import com.galnovio.freshface.client.Categories;
import com.galnovio.freshface.client.Category;
import com.galnovio.freshface.client.Personality;
import com.galnovio.freshface.client.PurchasableItem;
import com.galnovio.freshface.client.PurchasableItems;
import com.galnovio.freshface.client.PurchaseResult;
import com.galnovio.freshface.client.SessionManager;
import com.galnovio.freshface.client.SubCategories;
import com.galnovio.freshface.client.SubCategory;
import com.galnovio.freshface.client.UserProfile;
import com.galnovio.freshface.ui.views.TitleTextView;
import com.galnovio.freshface.utils.AsyncTask;
import com.galnovio.freshface.utils.DialogUtil;
import com.galnovio.freshface.utils.PrefUtil;
import com.galnovio.freshface.utils.Utilities;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;

public class ItemCatalog extends Activity implements AHomeClientListener,
		View.OnClickListener, OnItemClickListener,
		DialogUtil.WarningDialogListener, DialogUtil.ProgressDialogListener {

	/**
	 * Intent extra keys read in onCreate; initViews dereferences both objects without null checks,
	 * so a caller must supply both.
	 */
	final static String EXTRA_CATEGORY = "extra.category";
	final static String EXTRA_SUB_CATEGORY = "extra.subcategory";

	/**
	 * Managed dialog ids, passed to showDialog/removeDialog and matched in onCreateDialog and the
	 * DialogUtil listener callbacks, so each value must stay distinct.
	 */
	private static final int DIALOG_CONFIRM_PURCHASE = 2;
	private static final int DIALOG_NO_ENOUGH_POINTS = 3;
	private static final int DIALOG_PURCHASE_FAILED = 4;
	private static final int DIALOG_PURCHASE_SUCCESSFULLY = 6;
	private static final int DIALOG_CONFIRM_DOWNLOAD = 7;
	private static final int DIALOG_NO_SD_CARD = 8;
	private static final int DIALOG_NEED_REGISTER = 9;
	private static final int DIALOG_DOWNLOADING = 10;
	private static final int DIALOG_DOWNLOAD_FAILED = 11;
	private static final int DIALOG_DOWNLOAD_SUCCESSFULLY = 12;
	private static final int DIALOG_THEME_EXISTED_IN_SD_CARD = 13;
	private static final int DIALOG_WIDGET_EXISTED_IN_SD_CARD = 14;
	private static final int DIALOG_PURCHASING = 1;
	/**
	 * Set only by onDestroy; it ends the screenshot daemon loop and stops progress updates from
	 * being posted.
	 */
	private boolean mDestroyed = false;
	/**
	 * Item taken from the tag of the grid cell whose context menu was opened; all purchase,
	 * download and install steps after that act on it.
	 */
	private PurchasableItem mPurchaseItem;
	private static final int MENU_ITEM_VIEW_DETAIL = 2;
	private static final int MENU_ITEM_PURCHASE = 1;
	private static final int MENU_ITEM_REVEAL_IN_MARKET = 3;

	private LayoutInflater mInflater;
	private TextView mPageHintView;
	/**
	 * Zero-based page index, while the server's page numbers start at 1 (see
	 * clientDidGetPurchasableItems).
	 */
	private int mCurrentPage;
	/**
	 * Zero until the first page arrives, which keeps the page hint hidden and the Next button
	 * inactive.
	 */
	private int mTotalPage;
	private Button mRetryButton;
	private TextView mHintView;
	private ProgressBar mProgressBar;
	private TextView mTitleView;
	private TextView mSubTitleView;
	private ViewAnimator mCenterArea;
	private GridView mGridView;
	private SubCategory mSubCategory;
	private Category mCategory;
	/**
	 * Loaded pages keyed by zero-based index; they are kept so Prev and Next can show a page again
	 * without a new request.
	 */
	private Map<Integer, PurchasableItems> mItemPages;
	/**
	 * Set when the download dialog is created and cleared when the user cancels it;
	 * updateProgressDialog checks it before touching the dialog.
	 */
	private ProgressDialog mDownloadProgressDialog;
	/**
	 * Guarded by this activity's monitor: scheduleDownloadScreenshot appends and notifies, and the
	 * daemon removes from the head.
	 */
	private List<PurchasableItem> mScreenshotDownloadQueue;
	/**
	 * First URL from the most recent purchase result, used when the user confirms the
	 * post-purchase download.
	 */
	private String mDownloadUrl;
	/**
	 * At most one download is tracked; cancelCurrentTask flags it and drops the reference before a
	 * new one starts.
	 */
	private DownloadItemTask mCurrentTask;

	/**
	 * Static, holding the activity only through a WeakReference, so a running download does not
	 * keep a destroyed activity alive; each step returns early when the activity is gone.
	 * onPreExecute shows the progress dialog, doInBackground fetches the URL and streams it to
	 * disk, and onPostExecute reports the outcome or removes the partial file.
	 */
	public static class DownloadItemTask extends
			AsyncTask<Void, Void, Boolean> {
		/**
		 * Taken from the Content-Length header and used as the progress maximum.
		 */
		private int mApkSize;
		private WeakReference<ItemCatalog> mContext;
		private Category mCategory;
		private SubCategory mSubCategory;
		private PurchasableItem mItem;
		private String mUrl;
		/**
		 * Written on the UI thread and read on the worker thread, so it is accessed only through
		 * the synchronized methods below.
		 */
		private boolean mCanceled;

		DownloadItemTask(ItemCatalog context, Category category,
				SubCategory subCategory, PurchasableItem item, String url) {
			mContext = new WeakReference<ItemCatalog>(context);
			mCategory = category;
			mSubCategory = subCategory;
			mItem = item;
			mUrl = url;
			mCanceled = false;
		}

		/**
		 * Builds a fresh client per download with only plain http on port 80 registered and
		 * 30-second connect and read timeouts.
		 */
		private DefaultHttpClient createHttpClient() {
			SchemeRegistry schemeRegistry = new SchemeRegistry();
			SocketFactory sf = PlainSocketFactory.getSocketFactory();
			schemeRegistry.register(new Scheme("http", sf, 80));

			HttpParams params = new BasicHttpParams();
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);
			HttpProtocolParams.setUseExpectContinue(params, false);
			HttpConnectionParams.setConnectionTimeout(params, 30000);
			HttpConnectionParams.setSoTimeout(params, 30000);

			ClientConnectionManager ccm = new ThreadSafeClientConnManager(
					params, schemeRegistry);
			DefaultHttpClient client = new DefaultHttpClient(ccm, params);
			// Retries a failed request up to 3 times, but not once the request has been fully
			// sent.
			client.setHttpRequestRetryHandler(new DefaultHttpRequestRetryHandler(3, false));
			return client;
		}

		/**
		 * Writes the response body to the item's path on external storage, deleting any old file
		 * first or creating missing parent folders. Returns false on any failure or on
		 * cancellation, which can leave a partial file that onPostExecute deletes.
		 */
		private boolean processGetResponse(HttpResponse response)
				throws IOException {
			ItemCatalog context = mContext.get();
			if (context == null) {
				return false;
			}

			// Progress grows by each chunk read; for a 10000-byte body where every read fills the
			// buffer, updates report 4096, 8192 and then 10000.
			byte[] buf = new byte[4096];
			int total = 0;
			HttpEntity entity = response.getEntity();
			InputStream is = entity.getContent();
			if (is == null) {
				return false;
			} else {
				File dstFile = getDownloadLocalPath(mCategory, mSubCategory,
						mItem);

				// A stale file that cannot be deleted aborts the download instead of being
				// appended to or overwritten.
				if (dstFile.exists()) {
					if (!dstFile.delete()) {
						return false;
					}
				} else {
					File parent = dstFile.getParentFile();
					if (!parent.exists()) {
						if (!parent.mkdirs()) {
							return false;
						}
					}
				}

				FileOutputStream fos = null;
				try {
					fos = new FileOutputStream(dstFile);
					int i;
					while ((i = is.read(buf)) != -1) {
						fos.write(buf, 0, i);
						total += i;
						context.updateProgressDialog(mApkSize, total);

						// Cancellation is checked only between chunks, so a cancel takes effect
						// after the current read and write finish.
						if (isCanceled()) {
							return false;
						}
					}

					return true;
				} catch (Exception e) {
					return false;
				} finally {
					// Runs on every return path, including cancellation, so both streams are
					// closed; close failures are ignored.
					if (fos != null) {
						try {
							fos.flush();
							fos.close();
						} catch (IOException e) {
							// nowhere to go
						}
					}
					if (is != null) {
						try {
							is.close();
						} catch (IOException e) {
							// nowhere to go
						}
					}
				}
			}
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			Thread.currentThread().setName("Download Theme Task");
			ItemCatalog context = mContext.get();
			if (context == null) {
				return false;
			}

			DefaultHttpClient client = createHttpClient();
			try {
				HttpGet method = new HttpGet(
						Utilities
								.escapeSpecialCharForUrlSegments(mUrl));
				HttpResponse response = client.execute(method);
				StatusLine sl = response.getStatusLine();
				if (sl.getStatusCode() < HttpStatus.SC_MULTIPLE_CHOICES) {
					Header header = response.getFirstHeader("Content-Length");
					if (header != null) {
						mApkSize = Utilities.getInt(header
								.getValue());
						// Sets the dialog maximum to the full size before any bytes are written,
						// so the bar starts at 0 of the real size instead of the default 100.
						context.updateProgressDialog(mApkSize, 0);
						return processGetResponse(response);
					} else {
						return false;
					}
				} else {
					return false;
				}
			} catch (Exception e) {
				return false;
			} finally {
				client.getConnectionManager().shutdown();
			}
		}

		@Override
		protected void onPreExecute() {
			ItemCatalog context = mContext.get();
			if (context != null) {
				context.showDialog(DIALOG_DOWNLOADING);
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			ItemCatalog context = mContext.get();
			if (context != null) {
				context.removeDialog(DIALOG_DOWNLOADING);
				if (!isCanceled()) {
					if (result) {
						context.showDialog(DIALOG_DOWNLOAD_SUCCESSFULLY);
					} else {
						context.showDialog(DIALOG_DOWNLOAD_FAILED);
						deleteDownloadFile();
					}
				} else {
					deleteDownloadFile();
				}
			}
		}

		/**
		 * Recomputes the same path the download wrote to and deletes it if present, logging
		 * whether the delete worked.
		 */
		void deleteDownloadFile() {
			File file = getDownloadLocalPath(mCategory, mSubCategory, mItem);
			if (file.exists()) {
				Log.d("FreshFace", "file exists");
			}

			if (file.exists()) {
				if (file.delete()) {
					Log.d("FreshFace", "file deleted");
				} else {
					Log.d("FreshFace", "failed delete");
				}
			}
		}

		synchronized boolean isCanceled() {
			return mCanceled;
		}

		synchronized void setCanceled(boolean canceled) {
			mCanceled = canceled;
		}
	}

	/**
	 * Shows only the page at mCurrentPage; the count is 0 while that page has not arrived, so the
	 * grid is empty rather than showing the previous page.
	 */
	private final class PurchasableItemAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			PurchasableItems items = mItemPages.get(mCurrentPage);
			return items == null ? 0 : items.items.size();
		}

		@Override
		public Object getItem(int position) {
			PurchasableItems items = mItemPages.get(mCurrentPage);
			// Reached only for positions below getCount, which is nonzero only when the page is
			// loaded.
			return items.items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			if (convertView == null) {
				view = mInflater.inflate(R.layout.grid_item_purchasable_item,
						parent, false);
			} else {
				view = convertView;
			}

			PurchasableItem item = (PurchasableItem) getItem(position);
			// The item is stored as the view's tag so onCreateContextMenu can get it back from the
			// menu's target view.
			view.setTag(item);
			TitleTextView nameText = (TitleTextView) view
					.findViewById(R.id.tv_name);
			nameText.setText(item.name);
			// The bubble colour marks items that still have to be paid for, apart from free or
			// already purchased ones.
			nameText
					.setBubbleColor(item.price > 0 && !item.purchased ? 0xFF565656
							: 0xFFFC8D20);

			TextView versionText = (TextView) view.findViewById(R.id.tv_version);
			versionText.setText(item.version);

			ImageView shotView = (ImageView) view
					.findViewById(R.id.iv_screenshot);
			// A missing cache file shows the placeholder and queues a download. A file that exists
			// but fails to decode shows the placeholder without queuing again. Redraws can queue
			// the same item more than once; the daemon skips it once the file exists.
			File file = getCacheFile(item);
			if (file.exists()) {
				Drawable d = Drawable.createFromPath(file.getAbsolutePath());
				if (d != null) {
					shotView.setImageDrawable(d);
				} else {
					shotView.setImageResource(R.drawable.item_screenshot_loading);
				}
			} else {
				shotView.setImageResource(R.drawable.item_screenshot_loading);
				scheduleDownloadScreenshot(item);
			}

			TextView ratingText = (TextView) view.findViewById(R.id.tv_rating);
			ratingText.setText(String.valueOf(item.rating));
			TextView downText = (TextView) view.findViewById(R.id.tv_download);
			downText.setText(String.valueOf(item.download));

			TextView priceText = (TextView) view.findViewById(R.id.tv_price);
			if (item.price <= 0) {
				priceText.setText(R.string.free);
				priceText.setTextColor(0xFFFC8D20);
			} else {
				if (item.purchased) {
					priceText.setTextColor(0xFFFC8D20);
					priceText.setText(R.string.purchased);
				} else {
					// price is in cents
					String priceStr = item.price / 100 + "."
							+ (item.price % 100 < 10 ? "0" : "")
							+ item.price % 100;
					// The cents value is split into whole and fractional parts with a padded
					// second digit: 1205 gives "12.05", 1250 gives "12.50" and 7 gives "0.07".
					priceText.setText(String.format(
							getString(R.string.price_x), priceStr));
					priceText.setTextColor(0xFF000000);
				}
			}

			return view;
		}
	}

	/**
	 * Named by item id in the app cache directory, so an item keeps one screenshot across pages
	 * and later visits.
	 */
	private File getCacheFile(PurchasableItem item) {
		return new File(getCacheDir(), "screenshot" + item.id);
	}

	/**
	 * Synchronized on the activity because the daemon waits on the same monitor; notify wakes it
	 * if it is idle.
	 */
	private synchronized void scheduleDownloadScreenshot(PurchasableItem item) {
		mScreenshotDownloadQueue.add(item);
		notify();
	}

	/**
	 * Daemon thread, so it does not keep the process alive; one is started per onCreate and it
	 * exits once mDestroyed is seen.
	 */
	private class ScreenshotDownloadDaemon extends Thread {
		ScreenshotDownloadDaemon() {
			setDaemon(true);
			setName("Screenshot Download Thread");
		}

		private DefaultHttpClient createHttpClient() {
			SchemeRegistry schemeRegistry = new SchemeRegistry();
			SocketFactory sf = PlainSocketFactory.getSocketFactory();
			schemeRegistry.register(new Scheme("http", sf, 80));

			HttpParams params = new BasicHttpParams();
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);
			HttpProtocolParams.setUseExpectContinue(params, false);
			HttpConnectionParams.setConnectionTimeout(params, 30000);
			HttpConnectionParams.setSoTimeout(params, 30000);

			ClientConnectionManager ccm = new ThreadSafeClientConnManager(
					params, schemeRegistry);
			DefaultHttpClient client = new DefaultHttpClient(ccm, params);
			client.setHttpRequestRetryHandler(new DefaultHttpRequestRetryHandler(3, false));
			return client;
		}

		/**
		 * Same file handling as the package download, without progress reporting or cancellation.
		 */
		private boolean processGetResponse(File file, HttpResponse response)
				throws IOException {
			byte[] buf = new byte[4096];
			HttpEntity entity = response.getEntity();
			InputStream is = entity.getContent();
			if (is == null) {
				return false;
			} else {
				if (file.exists()) {
					if (!file.delete()) {
						return false;
					}
				} else {
					File parent = file.getParentFile();
					if (!parent.exists()) {
						if (!parent.mkdirs()) {
							return false;
						}
					}
				}

				FileOutputStream fos = null;
				try {
					fos = new FileOutputStream(file);
					int i;
					while ((i = is.read(buf)) != -1) {
						fos.write(buf, 0, i);
					}

					return true;
				} catch (Exception e) {
					return false;
				} finally {
					if (fos != null) {
						try {
							fos.flush();
							fos.close();
						} catch (IOException e) {
							// nowhere to go
						}
					}
					if (is != null) {
						try {
							is.close();
						} catch (IOException e) {
							// nowhere to go
						}
					}
				}
			}
		}

		@Override
		public void run() {
			while (!mDestroyed) {
				PurchasableItem item = null;
				synchronized (ItemCatalog.this) {
					if (!mScreenshotDownloadQueue.isEmpty()) {
						item = mScreenshotDownloadQueue.remove(0);
					}
				}

				if (item != null
						&& !TextUtils.isEmpty(item.screenshotUrl)) {
					File file = getCacheFile(item);
					// Skips duplicate queue entries whose screenshot was already saved.
					if (!file.exists()) {
						if (!file.getParentFile().exists()) {
							file.getParentFile().mkdirs();
						}

						DefaultHttpClient client = createHttpClient();
						try {
							HttpGet method = new HttpGet(
									Utilities
											.escapeSpecialCharForUrlSegments(item.screenshotUrl));
							HttpResponse response = client.execute(method);
							StatusLine sl = response.getStatusLine();
							// The grid is reloaded on the UI thread because adapter changes must
							// happen there. Failures are ignored and not retried; the item is
							// queued again only when getView next draws it without a cached file.
							if (sl.getStatusCode() < HttpStatus.SC_MULTIPLE_CHOICES) {
								if (processGetResponse(file, response)) {
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											ItemCatalog.this.reloadGrid();
										}
									});
								}
							}
						} catch (Exception e) {
						} finally {
							client.getConnectionManager().shutdown();
						}
					}
				} else {
					try {
						synchronized (ItemCatalog.this) {
							// Rechecked under the lock so that a notify from
							// scheduleDownloadScreenshot or onDestroy arriving after the dequeue
							// is not missed.
							if (!mDestroyed && mScreenshotDownloadQueue.isEmpty()) {
								ItemCatalog.this.wait();
							}
						}
					} catch (InterruptedException e) {
					}
				}
			}
		}
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_item_catalog);

        Intent intent = getIntent();
        mSubCategory = (SubCategory) intent
                .getSerializableExtra(EXTRA_SUB_CATEGORY);
        mCategory = (Category) intent.getSerializableExtra(EXTRA_CATEGORY);
        mCurrentPage = 0;
        mTotalPage = 0;
        mItemPages = new HashMap<Integer, PurchasableItems>();
        mScreenshotDownloadQueue = new ArrayList<PurchasableItem>();

        mInflater = LayoutInflater.from(this);

        initViews();

        SessionManager.redirect(this);
        SessionManager.getPurchasableItems(mSubCategory, 0, 10, AHomeClient.SORT_BY_TIME,
                false);
        new ScreenshotDownloadDaemon().start();
    }

    @Override
    protected void onDestroy() {
        mDestroyed = true;
        synchronized (this) {
            notify();
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        SessionManager.redirect(this);
    }

	/**
	 * Builds FreshFace/<Theme|Widget>/<category>/<name version.apk> under external storage; for
	 * example, a theme "Blue" version "1.0" in category "Nature" maps to
	 * FreshFace/Theme/Nature/Blue 1.0.apk. Any type other than theme goes under Widget, and the
	 * sub-category argument does not change the path.
	 */
	private static File getDownloadLocalPath(Category category,
			SubCategory subCategory, PurchasableItem item) {
		File extStorage = Environment.getExternalStorageDirectory();
		return new File(extStorage, String.format(
				"FreshFace/%s/%s/%s", item.type == AHomeClient.TYPE_THEME ? "Theme"
						: "Widget", toPathSegment(category.name),
				toPathSegment(item.name + " " + item.version + ".apk")));
	}

	/**
	 * Replaces slashes and backslashes so a server name cannot add path levels, and turns "." or
	 * ".." into "_" or "__"; for example, "a/b" becomes "a_b". A null name becomes "null".
	 */
	private static String toPathSegment(String name) {
		String segment = String.valueOf(name).replace('/', '_').replace('\\', '_');
		if (segment.equals(".") || segment.equals("..")) {
			segment = segment.replace('.', '_');
		}
		return segment;
	}

	/**
	 * Called from the download thread, so the change is posted to the UI thread. The null check is
	 * repeated there because the user may cancel before the runnable runs.
	 */
	private void updateProgressDialog(final int max, final int progress) {
		if (!mDestroyed && mDownloadProgressDialog != null) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (mDownloadProgressDialog != null) {
						mDownloadProgressDialog.setMax(max);
						mDownloadProgressDialog.setProgress(progress);
					}
				}
			});
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_CONFIRM_PURCHASE:
			dialog = DialogUtil.createYesNoWarningDialog(this, id,
					getString(R.string.warning_confirm_purchase), this);
			break;
		case DIALOG_PURCHASING:
			dialog = DialogUtil.createIndeterminateProgressDialog(this, id,
					getString(mPurchaseItem.purchased ? R.string.hint_preparing
							: R.string.hint_purchasing), false, null);
			break;
		case DIALOG_NO_ENOUGH_POINTS:
			dialog = DialogUtil.createOKWarningDialog(this, id,
					getString(R.string.warning_no_enough_points),
					null);
			break;
		case DIALOG_PURCHASE_FAILED:
			dialog = DialogUtil.createOKWarningDialog(this, id,
					getString(R.string.warning_failed_to_purchase), null);
			break;
		case DIALOG_PURCHASE_SUCCESSFULLY:
			dialog = DialogUtil.createYesNoWarningDialog(this, id,
					getString(R.string.hint_purchased), this);
			break;
		case DIALOG_CONFIRM_DOWNLOAD:
			dialog = DialogUtil.createYesNoWarningDialog(this, id,
					getString(R.string.warning_confirm_download), this);
			break;
		case DIALOG_NO_SD_CARD:
			dialog = DialogUtil.createOKWarningDialog(this, id,
					getString(R.string.warning_no_sd_card),
					this);
			break;
		case DIALOG_NEED_REGISTER:
			dialog = DialogUtil.createYesNoWarningDialog(this, id,
					getString(R.string.warning_need_register), this);
			break;
		case DIALOG_DOWNLOADING:
			// A reference is kept for progress updates; the dialog is cancellable and reports
			// cancellation to onProgressDialogCancel. The maximum of 100 lasts only until the size
			// is known.
			mDownloadProgressDialog = DialogUtil.createDeterminateProgressDialog(
					this, id, getString(R.string.downloading), true, this);
			mDownloadProgressDialog.setMax(100);
			dialog = mDownloadProgressDialog;
			break;
		case DIALOG_DOWNLOAD_FAILED:
			dialog = DialogUtil.createOKWarningDialog(this, id, getString(R.string.warning_failed_to_download_item), null);
			break;
		case DIALOG_DOWNLOAD_SUCCESSFULLY:
			dialog = DialogUtil.createYesNoWarningDialog(this, id, getString(mPurchaseItem.type == AHomeClient.TYPE_THEME ? R.string.warning_download_theme_successfully : R.string.warning_download_widget_successfully), this);
			break;
		case DIALOG_THEME_EXISTED_IN_SD_CARD:
			dialog = DialogUtil.createYesNoWarningDialog(this, id, getString(R.string.warning_theme_existed_in_sd_card), this);
			break;
		case DIALOG_WIDGET_EXISTED_IN_SD_CARD:
			dialog = DialogUtil.createYesNoWarningDialog(this, id, getString(R.string.warning_widget_existed_in_sd_card), this);
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	public void onProgressDialogCancel(int id) {
		switch (id) {
		case DIALOG_DOWNLOADING:
			mDownloadProgressDialog = null;
			cancelCurrentTask();
			break;
		default:
			break;
		}
	}

	@Override
	public void onWarningDialogCancel(int id) {
		switch (id) {
		case DIALOG_NEED_REGISTER:
			showRegister();
			break;
		case DIALOG_WIDGET_EXISTED_IN_SD_CARD:
			File file = getDownloadLocalPath(mCategory, mSubCategory, mPurchaseItem);
			if (file.exists()) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setDataAndType(Uri.fromFile(file),
						"application/vnd.android.package-archive");
				startActivity(i);  
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onWarningDialogOK(int id) {
		switch (id) {
		case DIALOG_CONFIRM_PURCHASE:
		case DIALOG_CONFIRM_DOWNLOAD:
			SessionManager.purchaseItems(mSubCategory, new int[] {mPurchaseItem.id});
			break;
		case DIALOG_PURCHASE_SUCCESSFULLY:
			showDialog(DIALOG_DOWNLOADING);
			// Any earlier download is flagged as cancelled before the new task replaces it.
			cancelCurrentTask();
			mCurrentTask = new DownloadItemTask(this, mCategory, mSubCategory,
					mPurchaseItem, mDownloadUrl);
			mCurrentTask.execute();
			break;
		case DIALOG_NEED_REGISTER:
			showSignIn();
			break;
		case DIALOG_THEME_EXISTED_IN_SD_CARD:
		case DIALOG_WIDGET_EXISTED_IN_SD_CARD:
			if (SessionManager.needRegister()) {
				showDialog(DIALOG_NEED_REGISTER);
			} else {
				SessionManager.purchaseItems(mSubCategory, new int[] {mPurchaseItem.id});
			}
			break;
		case DIALOG_DOWNLOAD_SUCCESSFULLY:
			File file = getDownloadLocalPath(mCategory, mSubCategory, mPurchaseItem);
			// A theme is saved as a zip-file theme source pointing at the downloaded file; the
			// session is then partly torn down and AHome restarts while this activity finishes.
			if (mPurchaseItem.type == AHomeClient.TYPE_THEME) {
				PrefUtil.init(this);
				PrefUtil.setTheme(Constants.SOURCE_ZIP_FILE, Uri.fromFile(file).toString());
				SessionManager.semiDestory();
				startAHome();
			} else {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setDataAndType(Uri.fromFile(file),
						"application/vnd.android.package-archive");
				startActivity(i);  
			}
		default:
			break;
		}
	}

	private void startAHome() {
		Intent intent = new Intent(this, AHome.class);
		startActivity(intent);
		finish();
	}

	/**
	 * Only sets the flag; the task notices it after its current chunk and cleans up in
	 * onPostExecute.
	 */
	private void cancelCurrentTask() {
		if (mCurrentTask != null) {
			mCurrentTask.setCanceled(true);
			mCurrentTask = null;
		}
	}

	private void showRegister() {
		Intent intent = new Intent(this, Register.class);
		startActivity(intent);
	}

	private void showSignIn() {
		Intent intent = new Intent(this, SignIn.class);
		startActivity(intent);
	}

	/**
	 * Must run after mItemPages exists, since setAdapter can query getCount right away.
	 */
	private void initViews() {
		mCenterArea = (ViewAnimator) findViewById(R.id.va_center_area);
		mRetryButton = (Button) findViewById(R.id.btn_retry);
		mHintView = (TextView) findViewById(R.id.tv_hint);
		mProgressBar = (ProgressBar) findViewById(R.id.pb_progress);

		mTitleView = (TextView) findViewById(R.id.tv_title);
		mSubTitleView = (TextView) findViewById(R.id.tv_sub_title);
		mGridView = (GridView) findViewById(R.id.gv_items);
		mPageHintView = (TextView) findViewById(R.id.tv_page);

		if (mSubCategory.type == AHomeClient.TYPE_THEME) {
			mTitleView.setText(R.string.theme_catalog);
		} else {
			mTitleView.setText(R.string.widget_catalog);
		}

		mSubTitleView.setText(String.format(getString(R.string.category_x),
				mCategory.name, mSubCategory.name));
		mRetryButton.setOnClickListener(this);
		mGridView.setAdapter(new PurchasableItemAdapter());
		mGridView.setOnItemClickListener(this);
		mGridView.setOnCreateContextMenuListener(this);

		Button btn = (Button) findViewById(R.id.btn_prev);
		btn.setOnClickListener(this);
		btn = (Button) findViewById(R.id.btn_next);
		btn.setOnClickListener(this);

		updatePageHint();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenuInfo menuInfo) {
		AdapterContextMenuInfo cmi = (AdapterContextMenuInfo) menuInfo;
		mPurchaseItem = (PurchasableItem) cmi.targetView.getTag();
		// Market items only offer opening the market; other items offer purchase while unpaid and
		// download when free or already purchased.
		if (mPurchaseItem.source == PurchasableItem.SOURCE_MARKET) {
			menu.add(0, MENU_ITEM_REVEAL_IN_MARKET, 0, R.string.reveal_in_market);
		} else {
			menu.add(0, MENU_ITEM_PURCHASE, 0,
					mPurchaseItem.price > 0 && !mPurchaseItem.purchased ? R.string.purchase
							: R.string.download);
		}
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_ITEM_PURCHASE:
			onMenuItemPurchase();
			break;
		case MENU_ITEM_VIEW_DETAIL:
			onMenuItemViewDetail();
			break;
		case MENU_ITEM_REVEAL_IN_MARKET:
			onMenuItemRevealInMarket();
			break;
		default:
			return super.onContextItemSelected(item);
		}
		return true;
	}

	private void onMenuItemRevealInMarket() {
		// Opens a market search by package id; nothing happens when the item has no package id.
		if (!TextUtils.isEmpty(mPurchaseItem.packageId)) {
          Intent intent = new Intent(Intent.ACTION_VIEW);
          intent.setData(Uri.parse(
                  "market://search?q=pname:" + mPurchaseItem.packageId));
          startActivity(intent);
		}
	}

	private void onMenuItemViewDetail() {
	}

	/**
	 * Checks run in order: external storage, an existing download, registration or login, and then
	 * price. For example, a free item not yet on the card with a logged-in user leads to the
	 * download confirmation.
	 */
	private void onMenuItemPurchase() {
		if (!Utilities.hasExternalStorage()) {
			showDialog(DIALOG_NO_SD_CARD);
		} else if (isItemExistedInSDCard()) {
			if (mPurchaseItem.type == AHomeClient.TYPE_THEME) {
				showDialog(DIALOG_THEME_EXISTED_IN_SD_CARD);
			} else if (mPurchaseItem.type == AHomeClient.TYPE_WIDGET) {
				showDialog(DIALOG_WIDGET_EXISTED_IN_SD_CARD);
			}
		} else if (SessionManager.needRegister() || SessionManager.needLogin()) {
			showDialog(DIALOG_NEED_REGISTER);
		} else {
			if (mPurchaseItem.price > 0 && !mPurchaseItem.purchased) {
				showDialog(DIALOG_CONFIRM_PURCHASE);
			} else {
				showDialog(DIALOG_CONFIRM_DOWNLOAD);
			}
		}
	}

	private boolean isItemExistedInSDCard() {
		File file = getDownloadLocalPath(mCategory, mSubCategory, mPurchaseItem);
		return file.exists();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		openContextMenu(v);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_retry:
			// Retry requests the current page again.
			showLoadingHint();
			SessionManager.getPurchasableItems(
					mSubCategory, mCurrentPage, 10, AHomeClient.SORT_BY_TIME, false);
			break;
		case R.id.btn_prev:
			if (mCurrentPage > 0) {
				if (mItemPages.containsKey(mCurrentPage - 1)) {
					--mCurrentPage;
					reloadGrid();
					updatePageHint();
				} else {
					showLoadingHint();
					SessionManager.getPurchasableItems(
							mSubCategory, --mCurrentPage, 10, AHomeClient.SORT_BY_TIME, false);
				}
			}
			break;
		case R.id.btn_next:
			if (mCurrentPage < mTotalPage - 1) {
				if (mItemPages.containsKey(mCurrentPage + 1)) {
					++mCurrentPage;
					reloadGrid();
					updatePageHint();
				} else {
					showLoadingHint();
					SessionManager.getPurchasableItems(
							mSubCategory, ++mCurrentPage, 10, AHomeClient.SORT_BY_TIME, false);
				}
			}
			break;
		default:
			break;
		}
	}

	private ListAdapter getGridAdapter() {
		return mGridView.getAdapter();
	}

	/**
	 * Must be called on the UI thread; the screenshot daemon posts it through runOnUiThread.
	 */
	private void reloadGrid() {
		((BaseAdapter) getGridAdapter()).notifyDataSetChanged();
	}

	/**
	 * Child 0 of the center area is the hint panel and child 1 is the grid.
	 */
	private void showHint(String error, boolean withRetry) {
		mHintView.setText(error);
		mProgressBar.setVisibility(View.GONE);
		mRetryButton.setVisibility(withRetry ? View.VISIBLE : View.GONE);
		mCenterArea.setDisplayedChild(0);
	}

	private void showLoadingHint() {
		mHintView.setText(R.string.loading);
		mProgressBar.setVisibility(View.VISIBLE);
		mRetryButton.setVisibility(View.GONE);
		mCenterArea.setDisplayedChild(0);
	}

	private void showGridView() {
		mProgressBar.setVisibility(View.GONE);
		mCenterArea.setDisplayedChild(1);
	}

	/**
	 * Shows one-based numbering: page index 0 of 5 reads "1/5".
	 */
	private void updatePageHint() {
		mPageHintView.setVisibility(mTotalPage == 0 ? View.INVISIBLE
				: View.VISIBLE);
		mPageHintView.setText(String.format("%d/%d", mCurrentPage + 1,
				mTotalPage));
	}

    @Override
    public void clientDidFailWithError(AHomeClient client, int opCode,
            int statusCode, String error) {
        switch (opCode) {
		case AHomeClient.OP_GET_PURCHASABLE_ITEMS:
			showHint(getString(R.string.warning_get_purchasable_items_failed), true);
			break;
		case AHomeClient.OP_PURCHASE_ITEMS:
			removeDialog(DIALOG_PURCHASING);
			// For an already purchased item the request only fetched a download URL, so failure is
			// shown as a download failure rather than a purchase failure.
			if (mPurchaseItem.purchased) {
				showDialog(DIALOG_DOWNLOAD_FAILED);
				break;
			}
			
			switch (statusCode) {
			case 406:
				// not enough points
				showDialog(DIALOG_NO_ENOUGH_POINTS);
				break;
			default:
				showDialog(DIALOG_PURCHASE_FAILED);
				break;
			}
			break;
		}
    }

    @Override
    public void clientDidGetCategory(AHomeClient client, Categories categories) {
    }

    @Override
    public void clientDidGetPersonality(AHomeClient client,
            Personality personality) {
    }

    @Override
    public void clientDidGetProfile(AHomeClient client, UserProfile profile) {
    }

    @Override
    public void clientDidGetPurchasableItems(AHomeClient homeClient, PurchasableItems items) {
		mTotalPage = items.totalPage;
		mCurrentPage = items.currentPage - 1;
		mItemPages.put(mCurrentPage, items);
		updatePageHint();
		reloadGrid();

		if (items.items.isEmpty()) {
			showHint(getString(R.string.hint_no_more_items), false);
		} else {
			showGridView();
		}
    }

    @Override
    public void clientDidGetSubCategory(AHomeClient client,
            Category category, SubCategories subcategories) {
    }

    @Override
    public void clientDidLogin(AHomeClient client) {
        // After a login the operation that needed it is run again.
        SessionManager.restartLastOp();
    }

    @Override
    public void clientDidRegistered(AHomeClient client) {
    }

    @Override
    public void clientDidRequireAuthentication(AHomeClient client) {
        // Shows a connection failure with retry instead of prompting for credentials here.
        showHint(getString(R.string.warning_failed_to_connect_server), true);
    }

	@Override
	public void clientDidPurchaseItems(AHomeClient client, PurchaseResult result) {
		showGridView();
		mDownloadUrl = result.itemUrls.get(0);
		removeDialog(DIALOG_PURCHASING);
		if (mPurchaseItem.purchased) {
			showDialog(DIALOG_DOWNLOADING);
			cancelCurrentTask();
			mCurrentTask = new DownloadItemTask(this, mCategory,
					mSubCategory, mPurchaseItem, mDownloadUrl);
			mCurrentTask.execute();
		} else {
			mPurchaseItem.purchased = true;
			reloadGrid();
			showDialog(DIALOG_PURCHASE_SUCCESSFULLY);
		}
	}

	@Override
	public void clientDidStart(AHomeClient client, int opCode) {
		switch (opCode) {
		case AHomeClient.OP_GET_PURCHASABLE_ITEMS:
			showLoadingHint();
			break;
		case AHomeClient.OP_PURCHASE_ITEMS:
			showDialog(DIALOG_PURCHASING);
			break;
		}
	}
}
