/*
 * Shows image files as bitmaps in ImageView cells through a two-level cache: an in-memory LruCache
 * keyed by a disk cache path, and JPEG files in the app cache directory. A Loader is built per
 * request with a target size, scaling style and bitmap config. It answers from memory at once;
 * otherwise it puts a placeholder drawable in the view and queues background tasks. Those tasks
 * read the disk entry, or decode, subsample and scale the source file and write a new entry. The
 * result is posted back to the view only while the view still shows that loader's placeholder,
 * which guards against recycled list cells.
 */
package com.zaldavio;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.util.FloatMath;
import android.util.Log;
import android.util.LruCache;
import android.widget.ImageView;

import com.zaldavio.gifplayer.BitmapUtils;
import com.zaldavio.gifplayer.CrashlyticsApp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

public class ImageManager {

    private static final String TAG = "img";

    /**
     * A 1x1 dark bitmap returned when the source file cannot be read, so the caller stops trying
     * that file.
     */
    public static final Bitmap bitmapBlank;
    /**
     * Shared decode options for reading disk cache entries; set up once in the static block.
     */
    private static final BitmapFactory.Options loadingCacheOptions;

    /**
     * Byte budget of the memory cache, counted by the sizeOf override in the static block.
     */
    private static final int cacheSizeMax;
    public static final LruCache<String, Bitmap> cache;

    /**
     * Side length of grid thumbnails, computed lazily on the first thumbnail request and then
     * reused for every later one.
     */
    private static float thumbSize = 0;

    /**
     * Placeholder drawable set on the view while a load runs; its identity is what getImageView
     * compares against to spot a recycled view.
     */
    private static class AsyncDrawable extends LayerDrawable {

        private final WeakReference<Loader> bitmapLoader;

        public AsyncDrawable(Loader loader, Drawable... layers) {
            super(layers);
            bitmapLoader = new WeakReference<Loader>(loader);
        }

        public Loader getLoader() {
            return bitmapLoader.get();
        }
    }

    /**
     * One load request: the source item, target bounds, scaling style and decode config, plus weak
     * links to the view and placeholder it is filling.
     */
    private static class Loader {

        private static final String VIDEO_THUMBNAIL_VERSION_TAG = "v0";
        final MediaItem makeFrom;
        final int scalingStyle;
        final float maxWidth;
        final float maxHeight;
        final float rotate;
        WeakReference<ImageView> view;
        /**
         * Not final: getScaledImage switches it to RGB_565 for a retry, and the change stays for
         * later decodes by this loader.
         */
        Bitmap.Config config;

        public Loader(float maxWidth, float maxHeight, float rotate, MediaItem makeFrom, int scalingStyle) {
            this.maxWidth = maxWidth;
            this.maxHeight = maxHeight;
            this.rotate = rotate;
            this.makeFrom = makeFrom;
            this.scalingStyle = scalingStyle;
            // The short constructor leaves addOverlays at its field default of true.
            this.config = Bitmap.Config.ARGB_8888;
        }

        public Loader(float maxWidth, float maxHeight, float rotate, MediaItem makeFrom, int scalingStyle, Bitmap.Config config, boolean addOverlays) {
            this.maxWidth = maxWidth;
            this.maxHeight = maxHeight;
            this.rotate = rotate;
            this.makeFrom = makeFrom;
            this.scalingStyle = scalingStyle;
            this.config = config;
            this.addOverlays = addOverlays;
        }

        /**
         * Runs on the view's thread via post; it rechecks the binding because the cell may have
         * been recycled between the post and the run.
         */
        private final Runnable updateView = new Runnable() {

            public void run() {
                ImageView imageView = getImageView();
                if (imageView != null) {
                    Bitmap bitmap = bitmapRef.get();
                    if (bitmap != null) {
                        BitmapDrawable bDrawable = new BitmapDrawable(CrashlyticsApp.getContext().getResources(), bitmap);
                        setImageDrawable(imageView, bDrawable);
                    }
                }
            }
        };

        /**
         * Start as weak references to null, so lookups before loadImage sets them return null
         * instead of throwing.
         */
        private WeakReference<AsyncDrawable> mAsyncDrawable = new WeakReference<AsyncDrawable>(null);
        private File cachedFile = null;
        private WeakReference<Drawable> backgroundDrawableRef = new WeakReference<Drawable>(null);
        private WeakReference<Bitmap> bitmapRef = new WeakReference<Bitmap>(null);
        private boolean addOverlays = true;

        public void loadImage(ImageView imageView, Drawable loadingDrawable) {
            loadImage(imageView, loadingDrawable, false);
        }

        /**
         * A memory cache hit is shown synchronously and ends the call; a miss installs the
         * placeholder first, so the view never keeps an older image while the load runs.
         */
        public void loadImage(ImageView imageView, Drawable backgroundDrawable, boolean showIndeterminate) {

            // Check cache for thumbnail
            Bitmap bitmap = cache.get(getCachedFile().getPath());
            if(bitmap != null) {
                if(imageView != null) {
                    BitmapDrawable bDrawable = new BitmapDrawable(imageView.getContext().getResources(), bitmap);
                    setImageDrawable(imageView, bDrawable);
                }
                return;
            }

            if (imageView != null) {
                AsyncDrawable asyncDrawable;

                // create base of LayerDrawable. Guaranteed not null
                asyncDrawable = new AsyncDrawable(this, backgroundDrawable);

                // Keep weak references to the drawables, so a recycled view
                // can be detected
                backgroundDrawableRef = new WeakReference<Drawable>(backgroundDrawable);
                mAsyncDrawable = new WeakReference<AsyncDrawable>(asyncDrawable);

                view = new WeakReference<ImageView>(imageView);

                imageView.setImageDrawable(asyncDrawable);
                loadInBackground();
            } else {
                // no view, just make sure the cache file exists
                ensureCached();
            }
        }

        /**
         * Without a view, this only queues creation of the disk entry when the file is missing.
         */
        private void ensureCached() {
            if (!getCachedFile().exists()) {
                getImage();
            }
        }

        /**
         * Name is built once per loader, and its path also serves as the memory cache key. It
         * joins the base-36 path hash, the base-36 modification time, base-36 of the truncated
         * sqrt of the target area and the style digit. For 100x100 the size part is
         * sqrt(10000)=100, written "2s". A changed file date or target size therefore selects a
         * new entry.
         */
        private File getCachedFile() {
            if (cachedFile == null) {
                String name = Integer.toString(makeFrom.getFilePath().getAbsolutePath().hashCode(), 36);
                name += Long.toString(makeFrom.getDateModified(), 36);
                name += Integer.toString((int)FloatMath.sqrt(maxWidth*maxHeight), 36);
                name += scalingStyle;
                cachedFile = new File(CrashlyticsApp.getContext().getCacheDir(),  name);
            }
            return cachedFile;
        }

        private File getCachedThumbnailFile() {
            String name = Integer.toString(makeFrom.getFilePath().getAbsolutePath().hashCode(), 36);
            name += Long.toString(makeFrom.getDateModified(), 36);
            name += Integer.toString((int)FloatMath.sqrt(thumbSize * thumbSize), 36);
            name += "2";
            return new File(CrashlyticsApp.getContext().getCacheDir(),  name);
        }

        /**
         * Decodes the bitmap from the media file, subsampled for the target size.
         *
         * @return bitmap if success. null if failure. {@link ImageManager#bitmapBlank} if the file could not be read.
         */
        private Bitmap getImageBitmap() {
            Bitmap bImage = null;
            BitmapFactory.Options options = getOptionsFromFile();
            if(options != null) {
                setScalingOptions(options);
                bImage = loadImage(options);
            }
            return bImage;
        }

        /**
         * Gets the view if its drawable still belongs to this load operation
         *
         * @return ImageView with current drawable, or null.
         */
        private ImageView getImageView() {
            // Returns null when the view was collected, or when its drawable is no longer this
            // loader's placeholder. That includes after updateView has replaced the placeholder
            // with the final bitmap, so later deliveries to the same view are ignored.
            ImageView holder = view.get();
            if (holder != null) {
                if (holder.getDrawable() != mAsyncDrawable.get()) {
                    // cell recycled
                    holder = null;
                }
            }
            return holder;

        }

		/**
		 * Reads only the image header (inJustDecodeBounds) to get outWidth and outHeight for
		 * choosing a sample size, without allocating pixels.
		 */
		private BitmapFactory.Options getOptionsFromFile() {
			BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            InputStream in = null;
            try {
                in = new FileInputStream(makeFrom.getFilePath());
                BitmapFactory.decodeStream(in, null, options);
                in.close();
                in = null;
                options.inPreferredConfig = config;
            } catch (OutOfMemoryError ome) {
                options = null;
            } catch (FileNotFoundException e) {
                // A missing file keeps its options, so loadImage gives the blank placeholder.
            } catch (IOException e) {
            	options = null;
			}
			return options;
		}

        /**
         * The first attempt uses the current config; if decoding or scaling yields null, one retry
         * runs with RGB_565, which needs half the bytes per pixel of ARGB_8888.
         */
        private Bitmap getScaledImage(boolean retryOnError) {
            Bitmap bImage = getImageBitmap();
            if (bImage != null)
                bImage = scaleImage(bImage);
            if (bImage == null && retryOnError) {
                config = Bitmap.Config.RGB_565;
                bImage = getScaledImage(false);
            }
            return bImage;
        }

        private Bitmap loadCached() {
            return loadCached(getCachedFile());
        }

        private Bitmap loadCached(File cacheFile) {
            return loadCached(cacheFile, true);
        }

        /**
         * Decodes a disk entry at its stored size. If its pixel count is over 1.5 times the target
         * area, the entry is dropped and deleted so it is rebuilt. For a 100x100 target, a 150x150
         * entry gives 22500/10000 = 2.25 and is discarded. A kept entry goes into memory and has
         * its file date refreshed. A null decode makes the size check throw; the catch then leaves
         * the result null. An out-of-memory error is retried once.
         */
        private Bitmap loadCached(File cacheFile, boolean retryOnError) {
            Bitmap bitmap = null;
            InputStream in = null;
            try {
                in = new FileInputStream(cacheFile);
                bitmap = BitmapFactory.decodeStream(in, null, loadingCacheOptions);
                in.close();
                in = null;

                if((bitmap.getWidth() * bitmap.getHeight()) / (maxWidth * maxHeight) > 1.5f) {
                    bitmap.recycle();
                    bitmap = null;
                    cacheFile.delete();
                } else {
                    cache.put(getCachedFile().getPath(), bitmap);
                    cacheFile.setLastModified(System.currentTimeMillis());
                }
            } catch (Exception e) {
            } catch(OutOfMemoryError oom) {
                if (retryOnError) {
                    bitmap = loadCached(cacheFile, false);
                }
            } finally {
                closeQuietly(in);
            }
            return bitmap;
        }

		private Bitmap loadImage(BitmapFactory.Options options) {
			Bitmap bImage;
			// Turns off the header-only mode set in getOptionsFromFile, so this pass decodes the
			// pixels with the sample size already chosen.
			options.inJustDecodeBounds = false;
            options.inTempStorage = new byte[16 * 1024];
            InputStream in = null;
            try {
                in = new FileInputStream(makeFrom.getFilePath());
                bImage = BitmapFactory.decodeStream(in, null, options);
                in.close();
                in = null;
            } catch (OutOfMemoryError ome) {
                bImage = null;
            } catch (FileNotFoundException e) {
                bImage = bitmapBlank; // placeholder to stop looking for file
            } catch (IOException e) {
                bImage = bitmapBlank; // placeholder to stop looking for file
            } finally {
                closeQuietly(in);
            }
			return bImage;
		}

        /**
         * Loads the image on a background thread and shows it in the view.
         */
		private void loadInBackground() {
            // Queued in the visible-thumbnail group; the run rechecks the view because the cell
            // may have been recycled while the task waited in the queue.
            ThreadedBackgroundProcessManager.addTask(new ThreadedBackgroundProcessManager.PriorityRunnable(ThreadedBackgroundProcessManager.PriorityRunnable.VISIBLETHUMBNAILGroup) {

                public void run() {
                    if(getImageView() != null) {
                        Bitmap b = getImage();
                        // On a disk cache miss b is null and nothing is shown yet; the preload
                        // task queued by getImage delivers the image later.
                        setImageInView(b);
                    }
                }
            });
        }

        private void setImageInView(Bitmap b) {
            ImageView holder = getImageView();
            if (b != null && holder != null) {
                setImageBitmap(holder, b);
            }
        }

        private void makeCached(Bitmap bImage) {
            File cacheFile = getCachedFile();
            saveThumbnail(bImage, cacheFile);
        }

		private Bitmap scaleImage(Bitmap bImage) {
			return scaleImage(bImage, true);
		}

		/**
		 * For a 200x100 target and a 400x400 image, INSIDE_EDGE takes max(0.5, 0.25)=0.5, giving
		 * 200x200, which covers both bounds. OUTSIDE_EDGE takes min, 0.25, giving 100x100, which
		 * fits inside both. PIXEL_COUNT scales the area to the target area and never enlarges. An
		 * out-of-memory error is retried once, and a second failure gives null.
		 */
		private Bitmap scaleImage(Bitmap bImage, boolean allowOOM) {
			Bitmap scaledBitmap = null;
			try {
				switch (scalingStyle) {
				case Scale.INSIDE_EDGE:
                    float scale = Math.max(maxWidth / bImage.getWidth(),
                            maxHeight / bImage.getHeight());
                    scaledBitmap = scaleImage(bImage, scale);
                    break;

                case Scale.OUTSIDE_EDGE:
                    float scale2 = Math.min(maxWidth / bImage.getWidth(),
                            maxHeight / bImage.getHeight());
                    scaledBitmap = scaleImage(bImage, scale2);
                    break;

				case Scale.PIXEL_COUNT:
					float maxArea = maxWidth * maxHeight;
					scale = maxArea / ((float) bImage.getWidth() * bImage.getHeight());
					scale = FloatMath.sqrt(scale);
					scale = Math.min(scale, 1.0f);
					scaledBitmap = scaleImage(bImage, scale);
					break;
				case Scale.CROP_SQUARE:
                    scaledBitmap = BitmapUtils.resizeDownAndCropCenter(bImage,
							(int) maxWidth, true);
					break;
				default:
					scaledBitmap = bImage;
					break;
				}

			} catch (OutOfMemoryError ome) {
                if (allowOOM) {
					scaledBitmap = scaleImage(bImage, false);
				} else {
					scaledBitmap = null;
				}
			}
			return scaledBitmap;
		}

		/**
		 * Only shrinks: a scale of 1 or more returns the input bitmap itself, not a copy.
		 */
		private Bitmap scaleImage(Bitmap bImage, float scale) {
			Bitmap scaledBitmap;
			if (scale < 1.0f) {
				Matrix matrix = new Matrix();
				matrix.setScale(scale, scale);
				scaledBitmap = Bitmap.createBitmap(bImage, 0, 0,
						bImage.getWidth(), bImage.getHeight(), matrix, true);
			} else
				scaledBitmap = bImage;
			return scaledBitmap;
		}

		private void setImageBitmap(ImageView view,
				Bitmap bitmapHard) {
			this.bitmapRef = new WeakReference<Bitmap>(bitmapHard);
			view.post(updateView);
		}

        private void setImageDrawable(ImageView imageView,
                Drawable bDrawable) {
            imageView.setImageDrawable(bDrawable);
        }

		/**
		 * Chooses a power-of-two subsample so the decoded image stays at least near the target
		 * before the exact scaling. A scale of 0.3 gives (int)(1/0.3)=3, and highestOneBit(3)=2. A
		 * scale above 1 gives 0, which BitmapFactory treats like 1. PIXEL_COUNT here is not capped
		 * at 1, unlike in scaleImage.
		 */
		private void setScalingOptions(BitmapFactory.Options options) {
			int height;
			int width;
			float scale = 1.0f;
			switch (scalingStyle) {
			case Scale.INSIDE_EDGE:
			case Scale.CROP_SQUARE:
				scale = Math.max(maxWidth / options.outWidth,
						maxHeight / options.outHeight);
				break;
			case Scale.PIXEL_COUNT:
				height = options.outHeight;
				width = options.outWidth;
				float maxArea = maxWidth * maxHeight;
				scale = maxArea / ((float) width * height);
				scale = FloatMath.sqrt(scale);
				break;
            case Scale.OUTSIDE_EDGE:
                scale = Math.min(maxWidth / options.outWidth,
                        maxHeight / options.outHeight);
                break;
			default:
				break;
			}
			options.inSampleSize = Integer.highestOneBit((int) (1 / scale));
		}

		/**
		 * Only the disk cache is read here; the memory cache was already checked in loadImage.
		 */
		Bitmap getImage() {
            Bitmap bImage = loadCached();
            if (bImage == null) {
                // On a cache miss the image is built on a lower priority task, the preload group
                // below the visible one, and this call returns null.
                ThreadedBackgroundProcessManager.addTask(new ThreadedBackgroundProcessManager.PriorityRunnable(ThreadedBackgroundProcessManager.PriorityRunnable.PRELOADTHUMBNAILGroup) {

                    @Override
                    public void run() {
                        Bitmap b = makeCachedImage();
                        setImageInView(b);
                    }
                });
            }
            return bImage;
		}

        /**
         * Stores the result under the same key in memory and on disk, so the next request for this
         * item, style and size finds it.
         */
        private Bitmap makeCachedImage() {
            Bitmap bImage = getScaledImage(true);
            if (bImage != null) {
                cache.put(getCachedFile().getPath(), bImage);
                makeCached(bImage);
            }
            return bImage;
        }

    }

    public static void getImagePixelforPixel(MediaItem mediaItem, ImageView imageView) {
        // A zero width or height means the view has not been laid out yet, so no pixel size is
        // known.
        if(imageView.getWidth() * imageView.getHeight() > 0) {
            // override from thumbnail size to imageview
            Loader loader = new Loader(imageView.getWidth(), imageView.getHeight(), mediaItem.getOrientation(), mediaItem, Scale.CROP_SQUARE, Bitmap.Config.RGB_565, true);
            // The same dark tone as bitmapBlank, so a placeholder and an unreadable file look
            // alike.
            ColorDrawable cd = new ColorDrawable(0xFF222222);
            loader.loadImage(imageView, cd);
        } else {
            // view has no size yet, fall back to a thumbnail
            getImageThumbnail(mediaItem, imageView);
        }
    }

    public static void getImageThumbnail(MediaItem mediaItem, ImageView imageView) {
        if(thumbSize == 0) {
            // With a memory class of 64 this is sqrt(16000), about 126.5, so larger memory budgets
            // give larger thumbnails.
            thumbSize = FloatMath.sqrt(CrashlyticsApp.getMemoryClass() * 250);
        }
        Loader loader = new Loader(thumbSize, thumbSize, mediaItem.getOrientation(), mediaItem, Scale.CROP_SQUARE, Bitmap.Config.RGB_565, true);
        ColorDrawable cd = new ColorDrawable(0xFF222222);
        loader.loadImage(imageView, cd);
    }


    /**
     * Final static Options for loading thumbnails
     *
     * @return Options for decoding cached thumbnails
     */
	@SuppressLint("NewApi")
	private static final BitmapFactory.Options createLoadingCacheOptions() {
		// Cache entries are already at target size, so they decode at full resolution in RGB_565;
		// the two flags are set only on API levels that have them.
		BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inPreferredConfig = Bitmap.Config.RGB_565;
        opts.inSampleSize = 1;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
			opts.inPreferQualityOverSpeed = false;
		}
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            opts.inMutable = false;
        }
		return opts;
	}

	private static void closeQuietly(InputStream in) {
		try {
			if (in != null)
				in.close();
		} catch (IOException e) {
		}
	}

	private static Bitmap.Config getConfig(Bitmap bitmap) {
		Bitmap.Config config = bitmap.getConfig();
		if (config == null) {
			config = Bitmap.Config.ARGB_8888;
		}
		return config;
	}
	
	static final class Scale {
		static final int INSIDE_EDGE = 0;
		static final int PIXEL_COUNT = 1;
		static final int CROP_SQUARE = 2;
        static final int OUTSIDE_EDGE = 3;
	}

	static {

		bitmapBlank = Bitmap.createBitmap(new int[]{0xFF222222}, 1, 1, Bitmap.Config.RGB_565);
		// A quarter of the memory class in bytes: 64 gives 64*1024*1024/4 = 16777216.
		cacheSizeMax = CrashlyticsApp.getMemoryClass() * 1024 * 1024 >> 2;
		cache = new LruCache<String, Bitmap>(cacheSizeMax) {
            @SuppressLint("NewApi")
			protected int sizeOf(String key, Bitmap value) {
                // Reports each bitmap's pixel bytes so the limit above is measured in bytes, not
                // entries; older versions lack getByteCount, so row bytes times height is used
                // there.
                return Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB ? value.getByteCount() : value.getRowBytes() * value.getHeight();
            }
        };
        loadingCacheOptions = createLoadingCacheOptions();
    }

    /**
     * Save a bitmap to a file. Typically used to save a thumbnail
     *
     * @param thumbnail bitmap to save
     * @param saveTo where to save
     * @return true if success
     */
    static boolean saveThumbnail(Bitmap thumbnail, File saveTo) {
        // make sure the parent folder exists
        saveTo.getParentFile().mkdirs();
        // save it
        FileOutputStream fos;
        // Exceptions are caught below and logged, and the caller then sees false.
        boolean saved = false;
        try {
            // Clears the old entry first, so after a failed write a reader finds no file instead
            // of the previous one.
            saveTo.delete();
            // Written beside the entry and renamed into place whole, so a load on another worker
            // never reads half a file.
            File written = File.createTempFile(saveTo.getName(), null, saveTo.getParentFile());
            fos = new FileOutputStream(written);
            saved = thumbnail.compress(Bitmap.CompressFormat.JPEG, 80, fos);
            fos.close();
            // JPEG at quality 80; the result is true only if both the compress and the rename
            // succeed.
            saved = saved && written.renameTo(saveTo);
            // After a successful rename the temporary name no longer exists; after a failure this
            // removes the partial file.
            written.delete();
        } catch (Exception e) {
            // failure is only logged, the caller sees false
            Log.e(TAG, "saveThumbnail error", e);
        }
        return saved;
    }

}
