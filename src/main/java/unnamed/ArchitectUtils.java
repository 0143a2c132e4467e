package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.Log;
import android.view.View;

import com.evvivo.architect.BitmapDataWithSize;
import com.evvivo.architect.ImageResourceInterface;
import com.evvivo.architect.StyleOptionsCircle;
import com.evvivo.architect.StyleOptionsFont;
import com.evvivo.tools.activities.MediaPlayerActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Provides static helper functions to provide interface-abstraction for all components that are responsible to communicate with the SDK 
 */
public class ArchitectUtils {

	/* private fields. */
	/** logger tag for current class */
	private static final String TAG = ArchitectUtils.class.getSimpleName();
	/* fixed values for bitmap generation, size must be power of two. */
	private static final int BITMAP_WIDTH = 256;  
	/**
	 * Both texture sides are fixed at 256; text and circle bitmaps are always allocated at this
	 * size, and only the reported dimensions vary.
	 */
	private static final int BITMAP_HEIGHT = 256;
	
	/** name of the architect.js resource */
	private static final String ARCHITECT_SCRIPT_PATH = "architect.js";

	/* public fields. */
	public static final String ARCHITECT_TAG_PLACEHOLDER = "PoisListImages";
	
	
	/* Prevent initialization of this class. */
	ArchitectUtils(){
	}

	
	/**
	 * creates a bitmap from given string, using the passed font.
	 * @param textToDraw text to be drawn
	 * @param lStyle style to be used
	 * @return BitmapDataWithSize  containing the pixel-data and it's size
	 */
	public static BitmapDataWithSize createTextBitmap(String textToDraw, StyleOptionsFont lStyle) {
		
		/* if no style definition is given, do NOT create an bitmap and simply return null. */
		if(lStyle == null){
			// Callers must handle null, because no pixel data is produced without a style.
			return null;
		}
		
		/* paint instance */
		Paint paint = new Paint();
		
		/* set color */
		paint.setColor(lStyle.getFontColor());
		
		/* enable anti-aliasing */
		paint.setAntiAlias(true);
		
		/* set text align to left */
		paint.setTextAlign(Paint.Align.LEFT);
	
		/* set text size to be used (initial value) */
		paint.setTextSize(32);
		
		/* apply the font style: 1 is bold, 2 is italic */
		switch(lStyle.getFontStyle()){
		
			// Font style codes: 1 selects bold and 2 italic; any other value keeps the default
			// typeface.
			case 1:
				
				/* set typeface */
				paint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
				break;
		
			case 2:
				
				/* set typeface */
				paint.setTypeface(Typeface.defaultFromStyle(Typeface.ITALIC));
				// A negative skew slants glyphs to the right, giving an oblique look in addition
				// to the italic typeface.
				paint.setTextSkewX(-0.25f);
				
				break;
			default:
				break;
		}
		
		/* catch pathological string input */
		{
			
			/*increase font size to be rendered as large as possible */
			while(paint.getTextSize() < 60 && paint.measureText(textToDraw) < BITMAP_WIDTH) { 
				// Growth starts at size 32 and stops at size 60 or once the text reaches 256 px,
				// so short strings are drawn at most at size 60.
				paint.setTextSize(paint.getTextSize()+1);
			}
			
			/*decrease font size in case the width does not even fit to a single line */
			while(paint.getTextSize() > 0 && paint.measureText(textToDraw) > BITMAP_WIDTH) { 
				// The grow loop can overshoot the width by one step, so this loop also undoes that
				// last increment; the size check bounds the loop for text that never fits.
				paint.setTextSize(paint.getTextSize()-1);
			}
			
			/* determine width of text */
			int lBitmapWidth = (int)paint.measureText(textToDraw);

			/* determine ascent and descent to draw text correctly and determine height of bitmap */
			int yTextPos = (int)Math.ceil(-paint.ascent());
			// The baseline sits at the rounded-up ascent so the glyphs start at row 0. For
			// example, ascent -45.3 and descent 11.2 give yTextPos 46 and height 46 + 12 = 58.
			int lBitmapHeight = yTextPos + (int)Math.ceil( paint.descent());
			
			/* if bitmap is too large, clamp the height to the texture height */
			if(lBitmapHeight > BITMAP_HEIGHT){
				// Only the reported height is clamped; the bitmap is already full size.
				lBitmapHeight = BITMAP_HEIGHT;
			}
			
			/* background paint */
			Paint outlinePaint = new Paint();
			// This background fill covers the whole 256x256 texture, not just the text area.
			outlinePaint.setColor(lStyle.getBackgroundColor());
			outlinePaint.setStyle(Paint.Style.FILL);
			outlinePaint.setAntiAlias(true);
			
			/* create texture/bitmap, always at the full texture height, whatever the measured text height */
			Bitmap coloredBitmap = Bitmap.createBitmap(BITMAP_WIDTH, BITMAP_HEIGHT, Bitmap.Config.ARGB_8888);
			
			Canvas gCanvas = new Canvas(coloredBitmap);
			
			/* 
			 * remove density-information from canvas, 
			 * bitmaps should not be scaled by default if getScaledWidth/Height() is not used 
			 */
			gCanvas.setDensity(Bitmap.DENSITY_NONE);
			
			/* fill the background */
			gCanvas.drawRect(gCanvas.getClipBounds(), outlinePaint);
			
			// left aligned text
			gCanvas.drawText( textToDraw, 0, yTextPos, paint);

			/* return containing information containing the pixel-data and it's size */
			int[] lPixelData = bitmapToPixels(coloredBitmap);
			// The pixels are already copied into an array, so the bitmap can be recycled before
			// returning.
			coloredBitmap.recycle();
			/*
			 * the bitmap itself has the full texture size,
			 * the returned height and width are those of the text
			 */
			return new BitmapDataWithSize( lPixelData, lBitmapHeight, lBitmapWidth);
		}
	}
	
	/**
	 * Returns the architect.js content with every line ending in "\n", or null if neither the
	 * classpath resource nor the file at the filesystem root can be read.
	 */
	public static String loadArchitectJs(Context context) {

		/* open architect.js which is included as resource of the library */
		InputStream is;
		BufferedReader reader;
		String outputString = null;
		try {

			/* from jar */
			is = context.getClass().getResourceAsStream("/" + ARCHITECT_SCRIPT_PATH);

			// The classpath lookup through the context's class is tried first; the absolute file
			// path is only a fallback.
			if (is != null) {
				reader = new BufferedReader(new InputStreamReader(is));
				outputString = readAll(reader);
			}

			/* from java client-path */
			else {
				reader = new BufferedReader(new FileReader(new File("/" + ARCHITECT_SCRIPT_PATH)));
				outputString = readAll(reader);
			}
		} catch (Exception ex) {
			// Any failure, including a missing fallback file, yields null instead of an exception.
			outputString = null;
		}
		return outputString;
	}

	/**
	 * Line terminators are normalized to "\n", and a trailing "\n" is always appended; the reader
	 * is closed after reading.
	 */
	private static String readAll(BufferedReader r) throws IOException {
		StringBuilder builder = new StringBuilder();
		String line;
		while ((line = r.readLine()) != null) {
			builder.append(line + "\n");
		}

		/* close stream */
		r.close();

		/* return content as string */
		return builder.toString();
	}
	
	/**
	 * This will read in a file provided in the asset of the application as a string
	 * @param filePath the path to the file in the asset
	 * @param context context from where the request is made
	 * @return the String representation of the file (empty String if the file is invalid)
	 */
	public static String readAssetFile( String filePath, Context context ) {
		StringBuffer resultingString = new StringBuffer();

		InputStream inputStream = null;

		try {
			inputStream = context.getResources().getAssets().open( filePath );
			BufferedReader reader = new BufferedReader( new InputStreamReader( inputStream ) );

			String currentLine = reader.readLine();

			while( currentLine != null ) {
				resultingString.append( currentLine );
				resultingString.append( "\n" );
				
				currentLine = reader.readLine();
			}

		} catch( IOException e ) {			
		} finally {
			if ( inputStream != null ) {
				try {
					inputStream.close();
				} catch( IOException e ) {}
			}
		}
		
		// On an IOException the lines read so far are returned, so a missing asset yields an empty
		// string rather than null.
		return resultingString.toString();
	}
	
	/**
	 * Requests an image from the given imageAddress and passes its pixel data to the given image interface
	 * @param imageId the id of the image to be loaded
	 * @param imageAddress the requested address, where to download the image from
	 * @param imageInterface the target that receives the image data or the error
	 * @param loadListener the listener to use instead of the default one, may be null
	 * @param activity the surrounding activity
	 * @param view the view that has to be shown to deliver the image
	 */
	public static void loadImageForInterface( final long imageId, final String imageAddress, final ImageResourceInterface imageInterface,  LoadListener loadListener, final Activity activity, final View view) {

		URL url = null;

		/*
		 * initial sanity check regarding malformed URL
		 */
		try {
			url = new URL( imageAddress );
		} catch( MalformedURLException e ) {
			e.printStackTrace();
			
			imageInterface.errorLoadingImage(imageId, "Malformed URL");
			return;
		}
		
		// This default listener is used only when the caller passes none; the error and success
		// paths report to imageInterface only while the activity is not finishing.
		LoadListener myLoadListener = new LoadListener() {
			@Override
			public void onLoadStarted( final ImageIdentifier imageIdentifier, final Object token ) {
				/* a load that starts has nothing to report yet */
			}

			@Override
			public void onLoadError( final Exception exception, final ImageIdentifier imageIdentifier, final Object token ) {
				exception.printStackTrace();
				
				if ( activity != null && !activity.isFinishing() ) {
					imageInterface.errorLoadingImage(imageId, "Error, image could not be loaded");
				} else {
					Log.e("imageLoaded", "Activity is already finishing -> do not fire 'imageInterface.errorLoadingImage()'");
				}
			}

			@Override
			public void onLoadSuccess( final ImageIdentifier imageIdentifier, final Object token, final Bitmap loadedBitmap ) {
				if ( loadedBitmap == null ) {
					
					if ( activity != null && !activity.isFinishing() ) {
						imageInterface.errorLoadingImage(imageId, "Error, image could not be loaded");
					} else {
						Log.e("imageLoaded", "Activity is already finishing -> do not fire 'imageInterface.errorLoadingImage()'");
					}					
					
				} else {

					// Only ARGB_8888 pixels are passed on; any other or unknown config is reported
					// as an error.
					if ( loadedBitmap.getConfig() != null && loadedBitmap.getConfig().compareTo( Bitmap.Config.ARGB_8888 ) == 0 ) {

						/* copy the pixel data into a byte buffer */
						final ByteBuffer pixels = ByteBuffer.allocate( loadedBitmap.getRowBytes() * loadedBitmap.getHeight() );
						// The buffer is sized from getRowBytes, so the raw rows are copied
						// including any row padding.
						loadedBitmap.copyPixelsToBuffer( pixels );
						// Setting the order after the copy only affects later typed reads; the
						// byte array itself is unchanged.
						pixels.order( ByteOrder.nativeOrder() );
						
						final boolean isBigEndian = isBigEndian();
						byte[] byteArray = pixels.array();
						/*
						 * if activity is currently finishing or if current view is not shown anymore, we cannot fire anymore content to JS -> this will get corrupted with a next loaded 'architectView'
						 */
						if ( activity != null && !activity.isFinishing() && view != null && view.isShown() ) {
							Log.d("imageLoaded", ">>> imageInterface.finishedLoadingImage()");

							/* the pixel data of the loaded bitmap is passed directly to the image interface */
							boolean advertisedToJS = imageInterface.finishedLoadingImage(imageId, loadedBitmap.getWidth(), loadedBitmap.getHeight(), byteArray, byteArray.length, isBigEndian);
							/* image was accepted -> keep a reference to the bitmap */
							if(advertisedToJS){
								// The bitmap is kept in imageInterface.bitmaps only when the JS
								// side accepted it.
								imageInterface.bitmaps.add(loadedBitmap);
							}
							
						} else {
							Log.e("imageLoaded", "Activity is already finishing -> do not fire 'imageInterface.finishedLoadingImage()'");
						}
						
					} else {						
						if ( activity != null && !activity.isFinishing() ) {
							imageInterface.errorLoadingImage(imageId, "Error, image is not in ARGB_8888 format");
						} else {
							Log.e("imageLoaded", "Activity is already finishing -> do not fire 'imageInterface.errorLoadingImage()'");
						}						
					}
				}
			}
		};

		if ( loadListener == null ) {
			// Both calls pass the same type and tag; only the listener differs.
			BitmapLoadTask.load( url, ImageType.TYPE_TWO_THOUSAND_ONE, ARCHITECT_TAG_PLACEHOLDER, myLoadListener, activity );
		} else {
			BitmapLoadTask.load( url, ImageType.TYPE_TWO_THOUSAND_ONE, ARCHITECT_TAG_PLACEHOLDER, loadListener, activity );
		}

	}

	/**
	 * Plays a video by creating an intent to a video decoder client
	 * @param activity the current surrounding activity
	 * @param absoluteVideoUrl the url of the video to be played
	 */
	public static void playVideoInActivity(final Activity activity, final String absoluteVideoUrl ) {
		// This runs on the UI thread, so callers may invoke it from any thread.
		activity.runOnUiThread( new Runnable() {
			@Override
			public void run() {
				Intent videoIntent = new Intent(activity, MediaPlayerActivity.class);
				// The URL is form-encoded before it is stored, so the extra holds the encoded
				// form.
				videoIntent.putExtra("mediaUri", URLEncoder.encode(absoluteVideoUrl));
				videoIntent.putExtra("mediatype", "video");
				activity.startActivity(videoIntent);
			}
		});
	}
	
	/**
	 *  private helper function to convert bitmap content to write into buffer of gl-texture
	 *
	 * @param coloredBitmap
	 * @return pixel data as int array (ARGB format)
	 */
	private static int[] bitmapToPixels(Bitmap coloredBitmap) {
		
		/*
		 * the buffer size is taken from the row bytes instead of the width,
		 * so that row paddings fit into the buffer
		 */				
		IntBuffer pixels = IntBuffer.allocate( coloredBitmap.getHeight() * coloredBitmap.getRowBytes() / 4 );
		// copyPixelsToBuffer needs room for the whole bitmap. A 256-wide ARGB_8888 row has 1024
		// bytes, so each row takes 256 ints.
		coloredBitmap.copyPixelsToBuffer( pixels );
		
		return pixels.array();
	}
	
	/**
	 * Creates the bitmap data as int-array for a circle of specified style
	 * @param 	lStyle the style-options for the circle.
	 * @return	the int array containing the image-data
	 */
	public static int[] createCircleBitmap(StyleOptionsCircle lStyle) {

		/* if no style-options for the circle are given, do not create an image-data-array and simply return null */
		if(lStyle == null){
			return null;
		}
		
		/* paint instance for interior of circle*/
		Paint lCircleInteriorPaint= new Paint();
		lCircleInteriorPaint.setColor(lStyle.getColor());
		lCircleInteriorPaint.setStrokeWidth(lStyle.getOutlineSize());
		lCircleInteriorPaint.setStyle(Paint.Style.FILL);
		lCircleInteriorPaint.setAntiAlias(true);
		// setAlpha after setColor replaces the alpha taken from the color.
		lCircleInteriorPaint.setAlpha( lStyle.getColorAlpha() );
		
		/* paint instance for outline of circle */
		Paint lCircleOutlinePaint= new Paint();
		lCircleOutlinePaint.setColor(lStyle.getOutlineColor());
		lCircleOutlinePaint.setStyle(Paint.Style.STROKE);
		lCircleOutlinePaint.setStrokeWidth(lStyle.getOutlineSize());
		lCircleOutlinePaint.setAntiAlias(true);
		// As with the interior paint, this alpha overrides the alpha of the outline color.
		lCircleOutlinePaint.setAlpha( lStyle.getOutlineAlpha() );
		
		/* create the bitmap */
		Bitmap lCircleBitmap = Bitmap.createBitmap(BITMAP_WIDTH, BITMAP_HEIGHT, Bitmap.Config.ARGB_8888);
		
		/* determine canvas, ensure to not show the bitmap scaled by default */
		Canvas gCircleCanvas = new Canvas(lCircleBitmap);
		gCircleCanvas.setDensity(Bitmap.DENSITY_NONE);
		
		/*
		 * the circle is drawn in the center of the texture,
		 * its radius leaves room for the outline
		 */
		gCircleCanvas.drawCircle( BITMAP_WIDTH / 2.0f, BITMAP_HEIGHT / 2.0f, (BITMAP_WIDTH - lStyle.getOutlineSize()) / 2, lCircleOutlinePaint );
		// The interior is drawn second, so it covers the inner half of the outline stroke. For
		// example, outline size 10 gives radius 123, and the stroke spans 118 to 128, exactly
		// reaching the texture edge.
		gCircleCanvas.drawCircle( BITMAP_WIDTH / 2.0f, BITMAP_HEIGHT / 2.0f, (BITMAP_WIDTH - lStyle.getOutlineSize()) / 2, lCircleInteriorPaint );
		
		/* return pixel data */
		int[] lPixelArray = bitmapToPixels(lCircleBitmap);
		// The pixels are copied out first, so the bitmap can be recycled.
		lCircleBitmap.recycle();
		return lPixelArray;
	}
	
	/**
	 * returns a stream to the Architect.js-File
	 * @param context to use for opening the inputStream
	 * @return InputStream of the Architect.js or null if file does not exist.
	 */
	public static InputStream openArchitectJsStream(Context context){
		// This is the same lookup as in loadArchitectJs but without the file fallback; the caller
		// must close the returned stream.
		return context.getClass().getResourceAsStream("/" + ARCHITECT_SCRIPT_PATH);
	}
	
	/**
	 * Returns the endianness of the current hardware
	 * @return true if current hardware running in big-endian-mode, false otherwise
	 */
	public static boolean isBigEndian(){
		return ByteOrder.nativeOrder().equals( ByteOrder.BIG_ENDIAN );
	}
	
	/**
	 * Injects the contents of architect.js into the given Document.
	 * @param htmlDocument html document
	 * @param activity context used to load architect.js
	 * @return true if injection was possible, false otherwise
	 */
	public static boolean injectArchitectScript(Document htmlDocument, Context activity){

		/* prepare injection */
		Elements elements = htmlDocument.getElementsByAttributeValueContaining( "src", "architect://architect.js" );
		// Only the first element whose src contains the architect URL is replaced; any further
		// ones stay in the document.
		if ( elements != null && elements.size() > 0 ) {
			/* get first script tag containing url to architect JS */
			Element architectScriptElement = elements.first();

			if ( architectScriptElement != null ) {
				/* load architect JS */
				final String architectScript = ArchitectUtils.loadArchitectJs(activity);
				if ( architectScript == null ) {
					return false;
				}

				/* replace it by the external architect.js */
				architectScriptElement.replaceWith( Jsoup.parseBodyFragment( "<script type=\"text/javascript\"> " + architectScript + "</script>" ).getElementsByAttribute( "type" ).first() );
				return true;
			}
		}
		
		return false;
	}


}
