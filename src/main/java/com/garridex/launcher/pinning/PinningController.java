/*
 * Builds pinned tapestry items from shared content (web pages, embeds, gallery images and videos,
 * text, music, books and magazines) and adds them through LauncherModel. asyncPin and asyncPinNoUI
 * do the work on AsyncTasks, and both call createPinnedItemInfo. That method dispatches on a
 * source code to a createInfoFor builder, then resolves a bitmap, persists it with ImageManager,
 * sizes the item with setInitialSize and stamps its guid and parent in initCommonFields. Static
 * helpers turn content URIs into file paths or column values by querying MediaStore and
 * DownloadManager. The controller keeps no instance state, so one instance can serve any number of
 * concurrent pins.
 */
package com.garridex.launcher.pinning;

import android.app.DownloadManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.android.launcher2.ItemInfo;
import com.android.launcher2.LauncherModel;
import com.android.launcher2.LauncherProvider;
import com.android.launcher2.LauncherSettings.Favorites;
import com.cedarsoftware.util.io.JsonWriter;
import com.garridex.cache.types.CacheUtils;
import com.garridex.et.Analytics;
import com.garridex.image.ImageManager;
import com.garridex.launcher.R;
import com.garridex.launcher.item.AlbumInfo;
import com.garridex.launcher.item.BookInfo;
import com.garridex.launcher.item.ImageInfo;
import com.garridex.launcher.item.KoboTextInfo;
import com.garridex.launcher.item.MagazineInfo;
import com.garridex.launcher.item.MovieInfo;
import com.garridex.launcher.item.PinnedItemInfo;
import com.garridex.launcher.item.SongInfo;
import com.garridex.launcher.item.WebsiteInfo;
import com.garridex.launcher.library.LibrarySyncer;
import com.garridex.launcher.tapestry.analytics.AnalyticsHelper;
import com.garridex.pinning.PinningParser;
import com.garridex.pinning.types.GalleryResult;
import com.garridex.pinning.types.MusicResult;
import com.garridex.pinning.types.OpenGraphResult;
import com.garridex.pinning.types.TextResult;
import com.garridex.providers.LiveContentRepository;
import com.garridex.readerlibrary.util.StringUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;

public class PinningController {

	private static final String TAG = "PinningController";

	/**
	 * Intent extra key read for the volume ID of pinned books and magazines; it is not final, so
	 * other code in the class could reassign it.
	 */
	private static String EXTRA_VOLUME_ID = "EXTRA_VOLUME_ID";

	/**
	 * Category, action and per-type labels passed to Analytics.trackEvent by trackPinTypeEvent;
	 * every pin event shares the category and action and differs only in its label.
	 */
	private static final String ANALYTICS_CATEGORY_PINNING = "Pinning";
	private static final String ANALYTICS_ACTION_PIN = "Pin";
	private static final String ANALYTICS_LABEL_PINNED_ALBUM = "PinnedAlbum";
	private static final String ANALYTICS_LABEL_PINNED_SONG = "PinnedSong";
	private static final String ANALYTICS_LABEL_PINNED_GENERIC_TEXT = "PinnedGenericText";
	private static final String ANALYTICS_LABEL_PINNED_WEBSITE = "PinnedWebsite";
	private static final String ANALYTICS_LABEL_PINNED_BOOK = "PinnedBook";
	private static final String ANALYTICS_LABEL_PINNED_IMAGE = "PinnedImage";
	private static final String ANALYTICS_LABEL_PINNED_QUOTED_TEXT = "PinnedQuotedText";
	private static final String ANALYTICS_LABEL_PINNED_VIDEO = "PinnedVideo";


	public static final String IS_SEVEN_DIGITAL = "isSeven";
	/**
	 * Extra key on website view intents that carries the result's isReadability flag.
	 */
	private final String READABILITY_TAG = "Readability";

	/**
	 * Prefix that marks a URI string as a plain file path; createInfoForGallery strips it to get
	 * the path without a content query.
	 */
	private static final String FILE_PROTOCOL = "file://";	
	/**
	 * Content authority that getRealPath routes to the DownloadManager lookup.
	 */
	private static final String DOWNLOADS = "downloads";

	public PinningController(){

	}

	/**
	 * Runs on the thread pool executor, so several pins can be in progress at once. Items are
	 * built in doInBackground, which may decode images and query providers. Each finished item
	 * goes through publishProgress, so addPinnedItem and the LauncherModel updates run on the UI
	 * thread in onProgressUpdate. TYPE_GALLERY_MULTIPLE carries a list of GalleryResult and
	 * produces one TYPE_GALLERY item per entry; every other type builds a single item from
	 * itemData.
	 */
	public void asyncPin(final Context cx, final int type, final Object itemData, final String parentGuid, final String parentName, final boolean newTapestry)
	{
		new AsyncTask<Void, ItemInfo, ItemInfo>() {

			@Override
			protected ItemInfo doInBackground(Void... params) {
				ItemInfo newItem = null;
				// The pin is reported before any item is built, so it is logged even when creation
				// fails or a duplicate book is skipped later.
				AnalyticsHelper.onTapestryPin(cx, type, "App Name", "share", parentGuid, parentName, null, LauncherModel.getBreadcrumbsAsCSV());

				switch (type) {
				case PinningParser.TYPE_GALLERY_MULTIPLE: //Special case for gallery
					// For TYPE_GALLERY_MULTIPLE, itemData must be an ArrayList of GalleryResult;
					// any other object fails this cast or the element cast in the loop, and the
					// task ends with the exception.
					final ArrayList<GalleryResult> galleryResults = (ArrayList<GalleryResult>) itemData;

					// The empty update is queued ahead of every item, so the multiple-item toast
					// shows when the first update is delivered, before the items are added.
					publishProgress(); //Nothing here to add, just calling publishProgress to trigger the complete action.

					for (GalleryResult galleryResult : galleryResults) {

						// newItem ends up as the last item built, and onPostExecute makes it the
						// hero item; with an empty list it stays null.
						newItem = createPinnedItemInfo(cx, PinningParser.TYPE_GALLERY, parentGuid, galleryResult);

						publishProgress(newItem);
					}
					break;
				default:
					newItem = createPinnedItemInfo(cx, type, parentGuid, itemData);

					// Items of ITEM_TYPE_BOOK, ITEM_TYPE_MAGAZINE and ITEM_TYPE_STACK are cast to
					// BookInfo. If the parent tapestry already holds the same volumeID, the item is
					// dropped and null is returned, which onPostExecute turns into the
					// already-exists toast for TYPE_BOOK and TYPE_MAGAZINE.
					if ((newItem.itemType == Favorites.ITEM_TYPE_BOOK || newItem.itemType == Favorites.ITEM_TYPE_MAGAZINE
							|| newItem.itemType == Favorites.ITEM_TYPE_STACK)
							&& LauncherModel.isBookInTapestry(cx, parentGuid, ((BookInfo)newItem).volumeID)) { //Encourage pinning only 1 of each book/volume ID.
						newItem = null;
					} else {
						publishProgress(newItem);		
					}
					break;
				}
				return newItem;
			}

			@Override
			protected void onProgressUpdate(ItemInfo... params) {
				// A non-empty update carries built items. Each is added only if addPinnedItem
				// accepts it, meaning its parent is not the root tapestry. Only accepted items
				// trigger the book data load and the child-count update.
				if ((params != null) && (params.length > 0)) {
					for (ItemInfo model : params) {
						if (addPinnedItem(cx, model)) {
							// loadMissingBookData takes a list, so a one-element list is built for
							// each accepted book.
							if (model instanceof BookInfo) { //if book add to pinned books list for uploaditems to pick up
								ArrayList<BookInfo> newBooks = new ArrayList<BookInfo>();
								newBooks.add((BookInfo) model);
								LibrarySyncer.loadMissingBookData(cx, newBooks, LauncherModel.getCurrentTapestryGuid());
							}
							LauncherModel.updateTapestryChildCount(model, false);
						}	
					}
				} else { 
					// Only the TYPE_GALLERY_MULTIPLE path publishes an empty update, so the
					// multiple-item toast shows once per gallery batch.
					if(type == PinningParser.TYPE_GALLERY_MULTIPLE) {
						showCompleteToast(cx, true, newTapestry, parentName);
					}
				}

			}

			@Override
			protected void onPostExecute(ItemInfo result) {
				
				// createPinnedItemInfo never returns null, so a null result here means the
				// duplicate check dropped the book or magazine. TYPE_GALLERY_MULTIPLE has already
				// shown its toast in onProgressUpdate, so only single pins show the completion
				// toast here. The hero item is updated only for a non-null result, which for a
				// gallery batch is its last item.
				if (((type == PinningParser.TYPE_BOOK) || (type == PinningParser.TYPE_MAGAZINE)) && (result == null)) {
					showToast(cx, R.string.toast_item_already_exists);
				} else {
					if (type != PinningParser.TYPE_GALLERY_MULTIPLE) {
						showCompleteToast(cx, false, newTapestry, parentName);	
					}
					if (result != null) {
						LauncherModel.updateTapestryHeroItem(result);
					}	
				}							
			}			
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Asynchronously add a pinned item with no UI
	 * @param cx Context
	 * @param type Pinning job type
	 * @param intent
	 * @param parentGuid
	 */
	public void asyncPinNoUI(final Context cx, final int type, final Intent intent, final String parentGuid) {
		// Unlike asyncPin, the item is added directly in doInBackground: there is no toast, no
		// duplicate check and no progress step. execute() runs the task on AsyncTask's default
		// serial executor. The intent serves both as the data object and as the source of the
		// title, image and launch-intent extras.
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... arg0) {
				PinnedItemInfo itemInfo = createPinnedItemInfo(cx, type, parentGuid, intent);

				// The boolean result is ignored, so an item aimed at the root tapestry is silently
				// not added.
				addPinnedItem(cx, itemInfo);
				return null;
			}			
		}.execute();
	}

	/**
	 * Refuses any item whose parent guid is the root tapestry, logging a warning and returning
	 * false. Otherwise the item goes to LauncherModel.addPinnedItem and its type is tracked, and
	 * callers use the true result to decide whether follow-up updates run.
	 */
	private boolean addPinnedItem(Context cx, ItemInfo newItem){
		boolean isSuccess = false;

		if (!LiveContentRepository.isRootTapestry(newItem.parent_guid)) {
			LauncherModel.addPinnedItem(cx, newItem, true);
			trackPinTypeEvent(cx, newItem.itemType);
			isSuccess = true;
		} else {
			Log.w("PinningHandler", "Cannot pin to the Master Tapestry!");
		}
		return isSuccess;
	}

	/**
	 * Picks one of four string resources from the two flags, each formatted with the tapestry
	 * name; for example, isMultiple true and isNewTapestry false gives pin_multiple. The branches
	 * cover every combination, so a toast is always shown.
	 */
	private void showCompleteToast(Context cx, boolean isMultiple, boolean isNewTapestry, String tapestryName) {
		if (isMultiple && !isNewTapestry) {
			showToast(cx, R.string.pin_multiple, tapestryName);
		} else if (isMultiple && isNewTapestry) {
			showToast(cx, R.string.pin_new_multiple, tapestryName);
		} else if (!isMultiple && !isNewTapestry) {
			showToast(cx, R.string.pin_singular, tapestryName);
		} else if (!isMultiple && isNewTapestry) {
			showToast(cx, R.string.pin_new, tapestryName);
		}
	}

	/**
	 * The resource string is run through String.format with vars, so its placeholders must match
	 * the arguments passed. Both callers reach this from onProgressUpdate or onPostExecute, which
	 * run on the UI thread that Toast needs.
	 */
	private void showToast(Context cx, int resId, Object... vars) {
		Toast toast = Toast.makeText(cx, String.format(cx.getString(resId), vars), Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	/**
	 * Sends one Pin event whose label depends on the item type; types without a case, such as
	 * ITEM_TYPE_MAGAZINE and ITEM_TYPE_STACK, send nothing.
	 */
	private void trackPinTypeEvent(Context cx, int itemType) {
		switch (itemType){
		case Favorites.ITEM_TYPE_KOBO_TEXT:
			Analytics.trackEvent(cx, ANALYTICS_CATEGORY_PINNING, ANALYTICS_ACTION_PIN, ANALYTICS_LABEL_PINNED_QUOTED_TEXT, 0);
			break;
		case Favorites.ITEM_TYPE_IMAGE:
			Analytics.trackEvent(cx, ANALYTICS_CATEGORY_PINNING, ANALYTICS_ACTION_PIN, ANALYTICS_LABEL_PINNED_IMAGE, 0);
			break;
		case Favorites.ITEM_TYPE_MOVIE:
			Analytics.trackEvent(cx, ANALYTICS_CATEGORY_PINNING, ANALYTICS_ACTION_PIN, ANALYTICS_LABEL_PINNED_VIDEO, 0);
			break;
		case Favorites.ITEM_TYPE_SONG:
			Analytics.trackEvent(cx, ANALYTICS_CATEGORY_PINNING, ANALYTICS_ACTION_PIN, ANALYTICS_LABEL_PINNED_SONG, 0);
			break;
		case Favorites.ITEM_TYPE_ALBUM:
			Analytics.trackEvent(cx, ANALYTICS_CATEGORY_PINNING, ANALYTICS_ACTION_PIN, ANALYTICS_LABEL_PINNED_ALBUM, 0);
			break;		
		case Favorites.ITEM_TYPE_WEBSITE:
			Analytics.trackEvent(cx, ANALYTICS_CATEGORY_PINNING, ANALYTICS_ACTION_PIN, ANALYTICS_LABEL_PINNED_WEBSITE, 0);
			break;

		case Favorites.ITEM_TYPE_BOOK:
			Analytics.trackEvent(cx, ANALYTICS_CATEGORY_PINNING, ANALYTICS_ACTION_PIN, ANALYTICS_LABEL_PINNED_BOOK, 0);
			break;

		case Favorites.ITEM_TYPE_PINNED:
			Analytics.trackEvent(cx, ANALYTICS_CATEGORY_PINNING, ANALYTICS_ACTION_PIN, ANALYTICS_LABEL_PINNED_GENERIC_TEXT, 0);
			break;
		}
	}

	/**
	 * Create a PinnedItemInfo object.
	 * @param cx
	 * @param source Pinning job source
	 * @param parentTapestryItemGuid
	 * @param dataObject Data object from the job 
	 * @return
	 */
	private PinnedItemInfo createPinnedItemInfo(Context cx, int source, String parentTapestryItemGuid, Object dataObject) {
		// Only an Intent data object supplies the title, launch-intent and image extras; the other
		// sources carry their data in typed result objects and leave intent null.
		Intent intent = null;
  
		if (dataObject instanceof Intent) {
			intent = (Intent) dataObject;
		}

		//If dataValue contains an intent, pull data from the intent. Otherwise, pull data from dataValue
		PinnedItemInfo newInfo = null;
		// Each source code expects a specific data object class, and a mismatch throws
		// ClassCastException. TYPE_BOOK and TYPE_MAGAZINE fill BookInfo or MagazineInfo from
		// intent extras, passing the second label through StringUtil.invertName into
		// sortableAuthor. Unknown sources get a bare PinnedItemInfo.
		switch(source) {
		case PinningParser.TYPE_WEB_PAGE: 
			OpenGraphResult browseResult = (OpenGraphResult) dataObject;
			newInfo = createInfoForBrowser(cx, browseResult);
			break;
		case PinningParser.TYPE_VIDEO_PAGE: 
			OpenGraphResult oEmbedResult = (OpenGraphResult) dataObject;
			newInfo = createInfoForOEmbed(cx, oEmbedResult);
			break;						
		case PinningParser.TYPE_GALLERY:
			GalleryResult galleryResult = (GalleryResult) dataObject;
			newInfo = createInfoForGallery(cx, galleryResult);
			break;
		case PinningParser.TYPE_BOOK: 
			newInfo = new BookInfo();
			// The intent should have all the info we need
			if (intent != null) {
				newInfo.title = intent.getStringExtra("com.android.youilauncher.PIN_ITEM_LABEL1");
				((BookInfo) newInfo).sortableAuthor = StringUtil.invertName(intent.getStringExtra("com.android.youilauncher.PIN_ITEM_LABEL2"));
				((BookInfo) newInfo).volumeID = intent.getStringExtra(EXTRA_VOLUME_ID);
			}
			break;
		case PinningParser.TYPE_MAGAZINE:
			newInfo = new MagazineInfo();
			// The intent should have all the info we need
			if (intent != null) {
				newInfo.title = intent.getStringExtra("com.android.youilauncher.PIN_ITEM_LABEL1");
				((MagazineInfo) newInfo).sortableAuthor = StringUtil.invertName(intent.getStringExtra("com.android.youilauncher.PIN_ITEM_LABEL2"));
				((MagazineInfo) newInfo).volumeID = intent.getStringExtra(EXTRA_VOLUME_ID);
			}
			break;
		case PinningParser.TYPE_TEXT:
			TextResult textResult = (TextResult) dataObject;
			newInfo = createInfoForText(cx, textResult);
			break;
		case PinningParser.TYPE_MUSIC:
			MusicResult mediaResult = (MusicResult) dataObject;
			newInfo = createInfoForMedia(cx, mediaResult);
			break;
		default: 
			newInfo = new PinnedItemInfo();			
		}

		// Image resolution order: a bitmap from the intent wins and is persisted, replacing any
		// imageUri. Otherwise an imageUri set by a builder is decoded into a thumbnail, and
		// imageUri is rewritten to the persisted copy or null. With neither, bitmap stays null and
		// setInitialSize falls back to default spans.
		Bitmap bitmap = null;
		if (intent != null) {
			// For Intent sources this extra is the item's only launch intent, since TYPE_BOOK and
			// TYPE_MAGAZINE set none in the switch.
			newInfo.intentUri = intent.getStringExtra("com.android.youilauncher.PIN_ITEM_INTENT");
			bitmap = getBitmapFromIntent(cx, intent, source, newInfo);
		}

		if (bitmap != null) {
			newInfo.imageUri = ImageManager.persistBitmap(cx, bitmap);
		} else if (newInfo.imageUri != null) {
			bitmap = createAndAddBitmapToCache(cx, newInfo, newInfo.imageUri);
		}

		// Sizing must run after imageUri is settled and with the final bitmap, because the
		// ITEM_TYPE_WEBSITE case may clear imageUri for small images.
		setInitialSize(cx.getResources(), newInfo, bitmap);

		// Identity fields are set last; addPinnedItem later reads parent_guid to reject the root
		// tapestry.
		initCommonFields(newInfo, parentTapestryItemGuid);

		return newInfo;
	}

	/**
	 * Create an item from OEmbed
	 * @param cx
	 * @param openGraphResult
	 * @return
	 */
	private PinnedItemInfo createInfoForOEmbed(Context cx, OpenGraphResult openGraphResult) {
		// The endpoint URL is stored as oEmbedEndpointURL and also becomes the view intent's data.
		// The intent is serialized with URI_INTENT_SCHEME so it can be stored as a string and
		// parsed back later. thumbnailURI is left for createPinnedItemInfo to decode and persist.
		MovieInfo newInfo = new MovieInfo();
		newInfo.title = openGraphResult.title;
		newInfo.setOpenGraphResult(openGraphResult);
		newInfo.oEmbedEndpointURL = openGraphResult.endpointURL;

		//Create and set intent for viewing
		Intent browseIntent = new Intent(Intent.ACTION_VIEW);
		browseIntent.setData(Uri.parse(openGraphResult.endpointURL));			
		browseIntent.putExtra("com.android.youilauncher.PIN_ITEM_TYPE", newInfo.itemType);
		browseIntent.putExtra("com.android.youilauncher.PIN_ITEM_SOURCE", "OEMBED");
		newInfo.intentUri = browseIntent.toUri(Intent.URI_INTENT_SCHEME);

		newInfo.imageUri = openGraphResult.thumbnailURI;

		return newInfo;

	}

	/**
	 * Create an item from the browser 
	 * @param cx
	 * @param browseResult
	 * @return
	 */
	private PinnedItemInfo createInfoForBrowser(Context cx, OpenGraphResult browseResult) {
		// The title falls back to the endpoint URL when the page title is null or blank; for
		// example, a title of three spaces yields the URL.
		WebsiteInfo newInfo = new WebsiteInfo();
		String title = browseResult.endpointURL;
		if (browseResult.title != null && !browseResult.title.trim().isEmpty()) {
			title = browseResult.title;
		}

		newInfo.siteName = browseResult.providerName;
		newInfo.title = title;
		newInfo.description = browseResult.description;

		//Create and set intent for viewing
		Intent browseIntent = new Intent(Intent.ACTION_VIEW);
		browseIntent.setData(Uri.parse(browseResult.endpointURL));
		browseIntent.putExtra("com.android.youilauncher.PIN_ITEM_TYPE", newInfo.itemType);
		// Stores the result's isReadability flag on the intent under READABILITY_TAG.
		browseIntent.putExtra(READABILITY_TAG, browseResult.isReadability);
		newInfo.intentUri = browseIntent.toUri(Intent.URI_INTENT_SCHEME);

		// The thumbnail is preferred, and the screenshot is used only when no thumbnail is set;
		// both may be null, which leaves the item without an image.
		if (browseResult.thumbnailURI != null) {
			newInfo.imageUri = browseResult.thumbnailURI;
		} else {
			newInfo.imageUri = browseResult.screenshotURI;
		}

		return newInfo;
	}

	/**
	 * Create an item from a gallery image/video
	 * @param cx
	 * @param galleryResult
	 * @return
	 */
	private PinnedItemInfo createInfoForGallery(Context cx, GalleryResult galleryResult) {
		PinnedItemInfo newInfo;
		String mimeType;
		Uri coverImage = galleryResult.contentURI;

		// Videos get a frame thumbnail. When none can be made, getThumbnailForVideoUri returns the
		// content URI itself, and the equality check below then treats the item as an image, so it
		// opens and sizes as one.
		if (galleryResult.isImage) {
			mimeType = "image/*";
		} else {
			mimeType =	"video/*";
			coverImage = getThumbnailForVideoUri(cx, galleryResult.contentURI);

			if (coverImage.equals(galleryResult.contentURI)) { //If can't find thumbnail fall back to regular image
				mimeType = "image/*";
			}
		}

		String realPath;
		Intent browseIntent = new Intent(Intent.ACTION_VIEW);

		// contentEquals compares text, so the final mime type alone decides between MovieInfo and
		// ImageInfo.
		if (mimeType.contentEquals("video/*")) {
			newInfo = new MovieInfo();
			// setMetadataVideo looks up the title using the URI's last path segment as a video
			// _id.
			setMetadataVideo(cx, galleryResult.contentURI, (MovieInfo) newInfo);
			((MovieInfo) newInfo).sourceContentURI = galleryResult.contentURI.toString();
		} else {
			newInfo = new ImageInfo();

			((ImageInfo) newInfo).sourceContentURI = galleryResult.contentURI.toString();
		}

		// imageUri points at the cover, which is either the persisted frame or the content itself.
		// createPinnedItemInfo later decodes it and overwrites it with the persisted copy, and for
		// download URIs getRealPath may first replace it with the download's media provider URI.
		newInfo.imageUri = coverImage;

		//Get the file path from the URI.
		if (galleryResult.contentURI.toString().startsWith(FILE_PROTOCOL)) {
			realPath = galleryResult.contentURI.toString().substring(FILE_PROTOCOL.length());
		} else {
			// getRealPath resolves only the downloads and media authorities and returns null for
			// anything else.
			realPath = getRealPath(cx, galleryResult.contentURI, newInfo.itemType, newInfo);
		}

		// When no path is found, the view intent keeps the original content URI; otherwise it
		// points at a file URI built from the path.
		if (realPath == null) {
			browseIntent.setDataAndType(galleryResult.contentURI, mimeType);	
		} else {
			File fileReference = new File(realPath);
			browseIntent.setDataAndType(Uri.fromFile(fileReference), mimeType);
		}

		//Create and set intent for viewing
		browseIntent.putExtra("com.android.youilauncher.PIN_ITEM_TYPE", newInfo.itemType);
		newInfo.intentUri = browseIntent.toUri(Intent.URI_INTENT_SCHEME);

		return newInfo;
	}

	/**
	 * Create an item from text
	 * @param cx
	 * @param textResult
	 * @return
	 */
	private PinnedItemInfo createInfoForText(Context cx, TextResult textResult) {
		PinnedItemInfo newInfo = null;

		// With this flag set, the item keeps the image URI, text, title and the whole result
		// serialized to JSON. Otherwise it becomes a plain PinnedItemInfo whose title is the text
		// itself.
		if(textResult.fromKobo) {
			KoboTextInfo koboTextInfo = new KoboTextInfo();
			newInfo = koboTextInfo;
			koboTextInfo.imageUri = textResult.imageURI;

			koboTextInfo.text = textResult.text;
			koboTextInfo.title = textResult.title;				
			koboTextInfo.textResultJSON = JsonWriter.toJson(textResult);
		} else {
			newInfo = new PinnedItemInfo();		
			newInfo.title = textResult.text;	
		}
		// Both branches reuse the result's launchIntent string as the intent URI instead of
		// building a view intent.
		newInfo.intentUri = textResult.launchIntent;

		return newInfo;
	}

	/**
	 * Create an item from a song
	 * @param cx
	 * @param mediaResult
	 * @return
	 */
	private PinnedItemInfo createInfoForMedia(Context cx, MusicResult mediaResult) {
		// SongInfo is held in an AlbumInfo variable, so both share the title, artist, image and
		// intent fields set below. Only non-flagged songs store itemShortUri; albums never do.
		AlbumInfo newInfo;
		if (mediaResult.isAlbum) {
			newInfo = new AlbumInfo();
		} else {
			newInfo = new SongInfo();
			if (!mediaResult.isSevenDigital) {
				((SongInfo) newInfo).itemShortUri = mediaResult.shortURI;
			}
		}

		newInfo.title = mediaResult.title;
		newInfo.artist = mediaResult.artist;

		//Create and set intent for viewing
		if (mediaResult.isSevenDigital) {
			// With the isSevenDigital flag set, the result's prebuilt launch intent string is used
			// as is. Otherwise a view intent on shortURI is built and serialized with
			// URI_INTENT_SCHEME.
			newInfo.intentUri = mediaResult.SevendigiLaunchIntent;


		}else{
			Intent browseIntent = new Intent(Intent.ACTION_VIEW);
			browseIntent.setData(Uri.parse(mediaResult.shortURI));
			browseIntent.putExtra("com.android.youilauncher.PIN_ITEM_TYPE", newInfo.itemType);
			newInfo.intentUri = browseIntent.toUri(Intent.URI_INTENT_SCHEME);
		}
		newInfo.imageUri = mediaResult.iconURI;

		return newInfo;
	}

	/**
	 * Get a thumbnail image from a video URI, if one exists
	 * @param cx
	 * @param thumbUri
	 * @return Returns a URI to the thumbnail image, or the video URI if none could be created
	 */
	private Uri getThumbnailForVideoUri(Context cx, Uri thumbUri) {
		// Grabs a frame with MediaMetadataRetriever and persists it through ImageManager,
		// returning the persisted URI. Any exception leaves returnUri equal to the video URI,
		// which is the value the caller compares against to detect the fallback.
		Bitmap bitmap;
		Uri returnUri = thumbUri;
		MediaMetadataRetriever mmr = new MediaMetadataRetriever();

		try {
			mmr.setDataSource(cx, thumbUri);
			bitmap = mmr.getFrameAtTime();
			returnUri = ImageManager.persistBitmap(cx, bitmap);
		} catch (Exception e) {
			// Fall back to the video URI
		}	

		try {
			mmr.release();
		} catch (Exception e) {
			// Nothing more to do if release fails
		}

		return returnUri;
	}

	/**
	 * Set/Initialize common fields on the newInfo.
	 * @param newInfo
	 * @param parentTapestryItemGuid
	 */
	private void initCommonFields(PinnedItemInfo newInfo, String parentTapestryItemGuid){
		// A new guid is generated on every call, so pinning the same content twice yields two
		// separate items.
		newInfo.guid = LauncherProvider.generateNewGuid();
		newInfo.parent_guid = parentTapestryItemGuid;
		newInfo.container = Favorites.CONTAINER_CLUSTER;
		newInfo.setMostRecentlyUsed();
	}

	/**
	 * Loads a thumbnail from the URI and persists it as the item's image
	 * @param cx
	 * @param info
	 * @param location
	 * @return
	 */
	private Bitmap createAndAddBitmapToCache(Context cx, PinnedItemInfo info, Uri location) {
		// imageUri is always overwritten, either with the persisted thumbnail's URI or with null
		// when decoding fails, so an unreadable URI never stays on the item.
		Bitmap newBitmap = getThumbnailFromURI(cx, location, info);
		if (newBitmap != null) {
			info.imageUri = ImageManager.persistBitmap(cx, newBitmap);
		} else {
			info.imageUri = null;
		}

		return newBitmap;
	}

	/**
	 * Retrieve a bitmap from the intent. Depending on the arguments, this may or may not involve decoding of images from disk. 
	 * @param cx
	 * @param intent
	 * @param source
	 * @param info
	 * @return Bitmap resolved from the intent
	 */
	private Bitmap getBitmapFromIntent(Context cx, Intent intent, int source, PinnedItemInfo info){
		// Takes one of three paths. When the image-is-URI flag is set, the image extra is a Uri
		// decoded through getThumbnailFromURI. Books and magazines try the cover URL at full size
		// when the network is up. Every other case reads the image extra as a Bitmap.
		Bitmap bitmapResult = null;

		if (intent.getBooleanExtra("com.android.youilauncher.PIN_ITEM_IMAGE_IS_URI", false)) {
			bitmapResult = getThumbnailFromURI(cx, (Uri) intent.getParcelableExtra("com.android.youilauncher.PIN_ITEM_IMAGE"), info);
		} else {
			if (source == PinningParser.TYPE_MAGAZINE || source == PinningParser.TYPE_BOOK) {
				if (!CacheUtils.isNetworkAvailable((ConnectivityManager) cx.getSystemService(Context.CONNECTIVITY_SERVICE))) {
					// Offline, the cover URL is not tried, and the bundled bitmap is returned at
					// once.
					return (Bitmap) intent.getParcelableExtra("com.android.youilauncher.PIN_ITEM_IMAGE");
				}
				//Use original cover
				String coverURL = intent.getStringExtra(PinningParser.EXTRA_VOLUME_COVER_URL);
				if (coverURL != null) {
					try {
						return ImageManager.getBitmap(cx, coverURL);
					} catch (Exception e) {
						// A failed cover download falls through to the bundled bitmap below.
						Log.e(TAG, "Error with getting high quality book", e);
					}
				}
			}
			bitmapResult = (Bitmap) intent.getParcelableExtra("com.android.youilauncher.PIN_ITEM_IMAGE");
		}
		return bitmapResult;
	}

	/**
	 * Retrieves the image orientation for a given URL. 
	 * @return
	 * 		The orientation stored for the image, or -1 if it can't be retrieved
	 */
	private int getImageOrientation(Context cx, Uri uri) {
		// Queries the orientation column on the URI itself, so it yields a value only for
		// providers that expose that column. A null cursor, any row count other than one, or an
		// exception all give -1.
		int value = -1;
		Cursor cursor = null;

		try {
			final String column = "orientation";
			final String[] projection = {column};
			cursor = cx.getContentResolver().query(uri, projection, null, null, null);
			if ((cursor == null) || (cursor.getCount() != 1)) {
				// Returning inside try still runs the finally block, so the cursor is closed on
				// this path as well.
				return -1;
			}

			cursor.moveToFirst();
			value = cursor.getInt(0);
		} catch (Exception e) {
			Log.e(TAG, "Failed to retrieve image orientation. ", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return value;
	}

	private void setMetadataVideo(Context context, Uri contentUri, PinnedItemInfo newInfo) {
		String column = "title";
		String[] selectionArgs = {contentUri.getLastPathSegment()};
		String selection = "_id=?";
		newInfo.title = getMediaValue(context, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, column, selection, selectionArgs);
	}

	/**
	 * Given a content Uri, return the corresponding path from the  media store.
	 * @param contentUri
	 * @return A string containing the path to the media file, or null if it couldnt be found. 
	 */
	private static String getRealPathFromMediaStore(Context context, Uri contentUri, int type) {

		// Both branches read _data by _id and differ only in the table: ITEM_TYPE_MOVIE uses the
		// video table and every other type the images table. The _id is the URI's last path
		// segment.
		String value;
		String column = "_data";
		String[] selectionArgs = {contentUri.getLastPathSegment()};
		String selection = "_id=?";
		Uri mediaStore = null;

		switch (type) {
		case Favorites.ITEM_TYPE_MOVIE:
			mediaStore = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
			break;
		default:
			mediaStore = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		}

		value = getMediaValue(context, mediaStore, column, selection, selectionArgs);		
		return value;
	}

	/**
	 * The last path segment is parsed as a download ID; a non-numeric segment throws
	 * NumberFormatException, which is caught and yields null.
	 */
	private static String getRealPathFromDownloadManager(Context context, Uri contentUri, int itemType, PinnedItemInfo info) {
		String realPath = null;
		long downloadId = -1;
		Cursor cur = null;

		try {
			downloadId = Long.parseLong(contentUri.getLastPathSegment());
			DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
			Class<?> itemClass = Class.forName(DownloadManager.class.getName());
			// setAccessAllDownloads is found by name and invoked with true before the query; if
			// lookup or invocation throws, the catch returns null without querying.
			Method method = itemClass.getMethod("setAccessAllDownloads", boolean.class);

			method.invoke(downloadManager, Boolean.valueOf(true));

			DownloadManager.Query query = new DownloadManager.Query();
			query.setFilterById(downloadId);

			cur = downloadManager.query(query);
			if (cur.moveToFirst()) {
				realPath = cur.getString(cur.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));

				// When info is given and the row has a non-empty media provider URI, that URI
				// replaces info.imageUri, overriding the cover set by the caller.
				if (info != null) {
					String uriString = cur.getString(cur.getColumnIndex(DownloadManager.COLUMN_MEDIAPROVIDER_URI));
					if (!TextUtils.isEmpty(uriString)) {
						info.imageUri = Uri.parse(uriString);
					}
				}
			}
		} catch (Exception ex) {
			Log.e(TAG, "Failed to retrieve the real path from the download manager! ", ex);
		} finally {
			if (cur != null) {
				cur.close();
			}
		}

		return realPath;
	}

	/**
	 * Retrieve the actual absolute filepath corresponding to the given URI. 
	 * @param cx
	 * @param contentUri
	 * @param itemType
	 * @param info
	 * @return
	 * 	A String with the absolute filepath, or null if it can't be retrieved
	 */
	public static String getRealPath(Context cx, Uri contentUri, int itemType, PinnedItemInfo info) {
		// Dispatches on the URI authority: downloads go to the DownloadManager lookup, media to
		// the MediaStore lookup, and any other or null authority returns null. itemType only
		// matters for media URIs, where it picks the video or images table.
		String realPath = null;

		if (DOWNLOADS.equals(contentUri.getAuthority())) {
			realPath = getRealPathFromDownloadManager(cx, contentUri, itemType, info);
		} else if ("media".equals(contentUri.getAuthority())) {
			realPath = getRealPathFromMediaStore(cx, contentUri, itemType);
		}

		return realPath;
	}

	/**
	 * Gets the content id from a filepath, will return the first looked up content ID if there is a duplicate 
	 * @param cx
	 * @param filePath Absolute filepath of the image
	 * @return
	 */
	public static String getContentId(Context cx, String filePath) {
		// Reverse of the path lookup: finds the images-table _id whose _data equals the path, so a
		// video path returns null.
		String contentId;
		String column = "_id";
		String[] selectionArgs = {filePath};
		String selection = "_data=?";

		contentId = getMediaValue(cx, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, column, selection, selectionArgs);		
		return contentId;
	}

	/**
	 * Retrieves the specified data from the Mediastore with the given selection arguments 
	 * @param context
	 * @param uri Mediastore uri to run the query on
	 * @param column Column for the mediastore to pull data from
	 * @param selectionString Prepared statement question marks entered in selectionString for selection string args, uses question marks so customizable selections can be passed
	 * @param selectionArgs Arguments for selection string
	 * @return
	 * 		Returns the retrieved data or NULL if the data could not be retrieved 
	 */
	private static String getMediaValue(Context context, Uri uri, String column, String selectionString, String[] selectionArgs) {
		// Returns only the first row's value as a string, even when several rows match. No rows, a
		// null cursor or any exception give null, and the cursor is closed in finally on every
		// path.
		Cursor cursor = null;
		String value = null;

		try {
			cursor = context.getContentResolver().query(uri, new String[] {column}, 
					selectionString, selectionArgs, 
					null);

			if (cursor != null && cursor.moveToFirst()) {
				value = cursor.getString(0);
			}

		} catch (Exception e) {
			Log.e(TAG, "Failed to retrieve metadata. ", e);
		} finally { 
			if (cursor != null) {
				cursor.close();
			}
		}

		return value;
	}

	/**
	 * Fetches a bitmap appropriate for thumbnail use from the given URI.	
	 * @param cx Context
	 * @param original URI
	 * @return newMedia bitmap, or null if one couldn't be obtained
	 */
	private Bitmap getThumbnailFromURI(Context cx, Uri original, PinnedItemInfo newInfo) {
		Bitmap newMedia = null;
		InputStream contentStream;
		ContentResolver cr = cx.getContentResolver();

		try {
			BitmapFactory.Options option = new BitmapFactory.Options();

			// The stream is opened twice: the first pass, with inJustDecodeBounds, reads only the
			// dimensions, and the second decodes with a sample size derived from them.
			contentStream = cr.openInputStream(original);
			option.inJustDecodeBounds = true;
			option.inDither = true;
			option.inPreferredConfig = Bitmap.Config.ARGB_8888;

			//Get the dimensions so we know how to scale
			BitmapFactory.decodeStream(contentStream, null, option);
			contentStream.close();		

			// Skip the image if its dimensions could not be decoded
			if (option.outWidth != -1 && option.outHeight != -1) {
				Resources res = cx.getResources();
				double maxWidth = newInfo.getMaxImageWidth(res);
				double maxHeight = newInfo.getMaxImageHeight(res);
				double imageScale = 1;

				// Only the longer side is compared with its own limit. For example, a 3000x2000
				// image with a max width of 600 gives a scale of 5.0, and an image already within
				// limits keeps a scale of 1.
				if (option.outHeight > option.outWidth) {
					if (option.outHeight > maxHeight) {
						imageScale = (double) option.outHeight / maxHeight;
					}
				} else {
					if (option.outWidth > maxWidth) {
						imageScale = (double) option.outWidth / maxWidth;
					}
				}

				option = new BitmapFactory.Options();
				// The scale is floored, and BitmapFactory rounds inSampleSize down to a power of
				// two, so a scale of 5 decodes at 1/4 and gives 750x500, which can still exceed
				// the limit.
				option.inSampleSize = (int) Math.floor(imageScale);
				option.inDither = true;
				option.inPreferredConfig = Bitmap.Config.ARGB_8888;

				contentStream = cr.openInputStream(original);
				newMedia = BitmapFactory.decodeStream(contentStream, null, option);
				contentStream.close();

				//check for file rotation from metadata
				int orientation = getImageOrientation(cx, original);
				if (orientation > 0) { //0 indicates no rotation set according to the mediastore, preventing a relatively expensive rotation operation
					Matrix matrix = new Matrix();
					matrix.postRotate(orientation);

					Bitmap temp = newMedia;
					// The rotated copy replaces the decoded bitmap, and the original is recycled
					// immediately to free its memory.
					newMedia = Bitmap.createBitmap(temp, 0, 0, temp.getWidth(), temp.getHeight(), matrix, true);
					temp.recycle();
				}
			}

		} catch (FileNotFoundException e1) {
			// Only these two exception types are caught here and turned into a null result; any
			// other exception propagates to the caller.
			newMedia = null;
		} catch (IOException e) {
			newMedia = null;
		}

		return newMedia;		
	}

	/**
	 * Set appropriate spanX/spanY before inserting into database
	 * @param res Resources to get size/dimensions
	 * @param info ItemInfo to have spans set
	 * @param bitmap bitmap used to decide size, or null 
	 */
	private void setInitialSize(Resources res, PinnedItemInfo info, Bitmap bitmap) {
		// spanX and spanY are pixel sizes, taken either from the bitmap or from per-type defaults,
		// with padding equal to twice the frame size. setMinValues must run before the switch,
		// because the default case reads minSpanX and minSpanY.
		int targetWidth = 0, targetHeight = 0;

		int padding = res.getDimensionPixelSize(R.dimen.pinned_item_frame_size) * 2;
		int defaultWidth = info.getDefaultWidth(res);
		int defaultHeight = info.getDefaultHeight(res);

		int maxImageWidth = info.getMaxImageWidth(res);
		int maxImageHeight = info.getMaxImageHeight(res);

		info.setMinValues(res);

		//Determine the initial size for the objects
		if (bitmap != null) {
			targetWidth = bitmap.getWidth();
			targetHeight = bitmap.getHeight();
			// Aspect ratio is width over height, so 1200x800 gives 1.5; it is set before the
			// switch for every type that has a bitmap.
			info.imageAspectRatio = (float) targetWidth / targetHeight;
		}

		// handle individual cases
		switch (info.itemType) {
		// ITEM_TYPE_WEBSITE always gets the default size. The bitmap only decides whether the
		// image is kept: a missing bitmap, or one below the minimum width or height, clears
		// imageUri.
		case Favorites.ITEM_TYPE_WEBSITE:
			if ((bitmap == null) || (bitmap.getWidth() < res.getInteger(R.integer.pinned_item_minimum_bitmap_width))
					|| (bitmap.getHeight() < res.getInteger(R.integer.pinned_item_minimum_bitmap_height))) {

				info.imageUri = null;
			}

			info.spanX = defaultWidth;
			info.spanY = defaultHeight;
			break;
		case Favorites.ITEM_TYPE_SONG:
			//image width capped at the max, plus room for the text and frame
			info.spanX = Math.min(
					(bitmap != null) ? bitmap.getWidth() : maxImageWidth, 
							maxImageWidth)
							+ maxImageWidth
							+ (2 * padding);

			info.spanY = defaultHeight;				

			break;
		case Favorites.ITEM_TYPE_KOBO_TEXT:
		case Favorites.ITEM_TYPE_MAGAZINE:
		case Favorites.ITEM_TYPE_BOOK:
		case Favorites.ITEM_TYPE_PINNED:
			info.spanX = defaultWidth;
			info.spanY = defaultHeight;
			break;
		case Favorites.ITEM_TYPE_MOVIE:
			// Without a bitmap the item is a square of the default size. With one, it is one max
			// image width plus padding wide and the default height, whatever the bitmap's own
			// dimensions.
			if (bitmap == null) {
				info.spanX = info.spanY = res.getDimensionPixelSize(R.dimen.pinned_item_default_size);
			} else {
				info.spanX = maxImageWidth + padding;
				info.spanY = defaultHeight;
			}
			break;
		default:
			if (bitmap != null) {
				// Height is clamped first and then width, each keeping the ratio; for example,
				// 1200x800 with limits of 500x400 becomes 600x400 and then 500x333.
				float previewAspectRatio = info.imageAspectRatio;

				// Scale down to fit within the maximum image size, keeping the aspect ratio
				if (maxImageHeight < targetHeight) {
					targetHeight = maxImageHeight;
					targetWidth = (int) (targetHeight * previewAspectRatio);
				}

				if (maxImageWidth < targetWidth) {
					targetWidth = maxImageWidth;
					targetHeight = (int) (targetWidth / previewAspectRatio);
				}

				boolean adjusted = false;

				// A side that is too small is raised so that the side plus padding equals its
				// minimum span; for example, a minSpanY of 400 with padding of 20 sets the height
				// to 380.
				if (targetHeight < info.minSpanY) {
					targetHeight = info.minSpanY - padding;
					adjusted = true;
				}

				if (targetWidth < info.minSpanX) {
					targetWidth = info.minSpanX - padding;
					adjusted = true;
				}

				// After a forced resize, the ratio is recomputed from the new sides and bit 0x4000
				// is set in status.
				if (adjusted) {
					previewAspectRatio = (float) targetWidth / targetHeight;
					info.imageAspectRatio = previewAspectRatio;
					info.status |= 0x4000;
				}

				// Padding is added on both axes, so 500x333 with padding of 20 gives spans of
				// 520x353.
				info.spanX = targetWidth + padding;
				info.spanY = targetHeight + padding;

			}  else {
				info.spanX = defaultWidth;
				info.spanY = defaultHeight;			
			}
			break;
		}
	}
}
