/*
 * Shows one picture inside a bordered panel with a single-line title above it. The file is decoded
 * at a reduced sample size so its pixel count stays under a fixed limit, and JPEG pictures are
 * rotated by their EXIF orientation. Loading always starts from a one-pixel placeholder, so a
 * failed decode still leaves something to draw and getInfo still has sizes to report. Touches
 * inside the panel go to a gesture detector and a pinch detector, whose results reach the canvas
 * from MScreen.getCanvas() as zoom, double-tap, long-press and scroll requests. Position and size
 * are stored both in pixels and in grid cells for the canvas to read back.
 */
package net.brileria.mobiledesk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;

public class MImagePreview extends LinearLayout {
	/**
	 * Used for the title bar, the image background and the placeholder pixel made by
	 * createDefaultImage.
	 */
	private static final int COLOR_BACKGROUND = (new MColor(224, 224, 224)).getRGB();
	
	private LinearLayout m_TitleBar = null;
	private TextView m_Title = null;
	private ImageView m_Image = null;
	private MBorder border = null;
	private Bitmap m_Bitmap = null;
	private String m_BitmapFilePath = null;
	private String m_BitmapFileGraphicFormat = null;
	/**
	 * Set only for JPEG files; -1 marks an orientation that could not be read, and
	 * createDefaultImage resets it to 0.
	 */
	private ExifInterface m_ExifMetadata;
	private int m_ExifOrientation;
	private int m_ZoomType;
	private boolean m_IsHorizontalImage = true;
	/**
	 * Width divided by height of the displayed bitmap, with the next field its inverse; for 1600 x
	 * 1200 they are about 1.333 and 0.75.
	 */
	private float m_ImageFormFactor;
	private float m_ImageFormFactorInverse;
	/**
	 * How many file pixels map to one bitmap pixel per side, as reported by the decoder and
	 * multiplied by rotateBitmap's divider; getInfo shows it as the file/bitmap ratio.
	 */
	private int m_ImageSampleSize;
	private boolean m_IsBitmapRotated;
	private boolean m_IsBlocking = false;
	/**
	 * Bounds in pixels; m_C, m_R, m_Columns and m_Rows hold the same area in grid cells, and
	 * setBoundsByCellDimension turns those into pixels.
	 */
	private int m_X;
	private int m_Y;
	private int m_Width;
	private int m_Height;
	private int m_C;
	private int m_R;
	private int m_Columns;
	private int m_Rows;
	
	private ImageView.ScaleType m_defaultScaleType;

	public MImagePreview(Context context) {
		super(context);

		setOrientation(LinearLayout.VERTICAL);

		m_TitleBar = new LinearLayout(context);

		m_Title = new TextView(context);
		m_Title.setSingleLine();
		m_Title.setEllipsize(TextUtils.TruncateAt.END);
		m_Title.setGravity(Gravity.CENTER_HORIZONTAL);
		m_TitleBar.addView(m_Title, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));

		m_Image = new ImageView(context);
		m_Image.setAdjustViewBounds(true);
		
		// The title bar and the image sit inside the border, which is the panel's only direct
		// child.
		border = new MBorder(getContext());
		border.setBorderWidth(2);
		border.addView(m_TitleBar, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		border.addView(m_Image, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		
		addView(border, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		
		// Needs m_TitleBar, m_Title and border to exist, so it runs only after they are built.
		updateColors();
		
		// Imposta bitmap iniziale vuota
		m_Bitmap = Bitmap.createBitmap(1, 1, Config.ARGB_8888);
		// Captured before any change so setImageZoom can put the ImageView back to its initial
		// scale type.
		m_defaultScaleType = m_Image.getScaleType();
		
		// Gestisce eventi sull'anteprima dell'immagine
		View.OnTouchListener imagePreviewTouchHandler = new View.OnTouchListener() {
			ScaleGestureDetector scaleGestureHandler;
			private MotionEvent firstEvent;
			private float firstEventX;
			private float firstEventY;
			private MotionEvent firstEventForScrollDiscrete;
			private float firstEventForScrollDiscreteX;
			private float firstEventForScrollDiscreteY;
			private MotionEvent lastEvent;
			private float lastEventX;
			private float lastEventY;
			// onScroll chooses scrollType: discrete when the panel fits the screen in both
			// directions, continuous when either side is larger.
			boolean isScroll = false;
			final int SCROLL_UNDEFINED = 0;
			final int SCROLL_DISCRETE = 1;
			final int SCROLL_CONTINUE = 2;
			int scrollType = SCROLL_UNDEFINED;
			boolean isFirstEventInside = true;
			
			{
				// Each pinch step forwards the detector's scale factor since the previous step to
				// the canvas.
				scaleGestureHandler = new ScaleGestureDetector(MobileDeskActivity.m_ApplicationContext,
						new ScaleGestureDetector.SimpleOnScaleGestureListener() {
							@Override
							public boolean onScale(ScaleGestureDetector detector) {
								float scaleFactor = detector.getScaleFactor();
								MScreen.getCanvas().zoomImagePreviewUsingScaleFactor(scaleFactor);
								return true;
							}
						});
			}					

			final GestureDetector baseGestureHandler = new GestureDetector(MobileDeskActivity.m_ApplicationContext,
					new GestureDetector.SimpleOnGestureListener() {
						@Override
			            public boolean onDoubleTap(MotionEvent e) {
							// Double taps and long presses are ignored while a pinch is running,
							// so the two detectors do not both act on one gesture.
							if (!scaleGestureHandler.isInProgress())
								MScreen.getCanvas().zoomImagePreviewOnDoubleTap();
							return true;
			            }
						@Override
						public void onLongPress(MotionEvent e) {
							if (!scaleGestureHandler.isInProgress())
								MScreen.getCanvas().showRightMenuForImage();
						}
						@Override
						public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
							if (!scaleGestureHandler.isInProgress()) {
								isScroll = true;
								if (!isWidthGreaterThanScreen() && !isHeightGreaterThanScreen()) {
									scrollType = SCROLL_DISCRETE;
								}
								else {
									scrollType = SCROLL_CONTINUE;
									// GestureDetector reports distance as previous position minus
									// current, so negating it gives the finger's own movement.
									MScreen.getCanvas().scrollImagePreviewContinue(-distanceX, -distanceY);
								}
							}
							return false;
						}
					});
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					if (isInsideBounds(event.getX(), event.getY()) == true) {
						isFirstEventInside = true;

						firstEvent = event;
						firstEventX = firstEvent.getX();
						firstEventY = firstEvent.getY();
						firstEventForScrollDiscrete = firstEvent;
						firstEventForScrollDiscreteX = firstEventX;
						firstEventForScrollDiscreteY = firstEventY;
						// Clears the lift point left from the previous gesture.
						lastEvent = null;
						lastEventX = 0;
						lastEventY = 0;
					} else {
						isFirstEventInside = false;
						return false;
					}
				} else if (isFirstEventInside == false) {
					return false;
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					if (isScroll && scrollType == SCROLL_DISCRETE) {
						lastEvent = event;
						lastEventX = lastEvent.getX();
						lastEventY = lastEvent.getY();
						
							if (null != firstEventForScrollDiscrete) {
							float diffX = lastEventX - firstEventForScrollDiscreteX;
							float diffY = lastEventY - firstEventForScrollDiscreteY;
							
							// A lift counts as a discrete scroll only when the finger moved more
							// than one button width on either axis; with a width of 60, a drag of
							// 70 right and 10 down calls scrollImagePreviewDiscrete(70, 10), while
							// 50 and 40 does nothing.
							if (Math.abs(diffX) > MGlobal.buttonWidth || Math.abs(diffY) > MGlobal.buttonWidth) {
								MScreen.getCanvas().scrollImagePreviewDiscrete(diffX, diffY);
							}
							
						}						
					}
					// Resets the gesture state whatever kind of scroll took place.
					isScroll = false;
					scrollType = SCROLL_UNDEFINED;
					isFirstEventInside = true;
				} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
					// After a pinch has cleared the discrete start point, the next move becomes
					// the new start, so the pinch's own finger travel is not counted as a scroll.
					if (firstEventForScrollDiscrete == null) {
						firstEventForScrollDiscrete = event;
						firstEventForScrollDiscreteX = event.getX();
						firstEventForScrollDiscreteY = event.getY();
					}					
				}
				// Both detectors see each tracked event, including ACTION_DOWN, which they need to
				// begin recognising a gesture.
				baseGestureHandler.onTouchEvent(event);
				scaleGestureHandler.onTouchEvent(event);
				// Checked after the detectors have run, so a pinch that starts with this very
				// event already clears the start point.
				if (scaleGestureHandler.isInProgress()) {
					firstEventForScrollDiscrete = null;
					firstEventForScrollDiscreteX = 0;
					firstEventForScrollDiscreteY = 0; 					
				}
				// Returning true keeps the rest of the gesture coming to this listener.
				return true;
			}
		};
		setOnTouchListener(imagePreviewTouchHandler);
	}
	/**
	 * Recycles the current bitmap, replaces it with one pixel of COLOR_BACKGROUND and clears every
	 * file-related field; callers follow with updateAfterCreateImage or load new values.
	 */
	private void createDefaultImage() {
		if (m_Bitmap != null) {
			m_Bitmap.recycle();
		}
		m_Bitmap = Bitmap.createBitmap(new int[] { COLOR_BACKGROUND }, 1, 1, Config.RGB_565);
		m_BitmapFilePath = null;
		m_ImageSampleSize = 1;
		m_BitmapFileGraphicFormat = null;
		m_ExifOrientation = 0;
		m_ExifMetadata = null;
		m_IsBitmapRotated = false;
	}
	private String getImageDimensionToString() { return m_Bitmap.getWidth() + " x " + m_Bitmap.getHeight() + " x " + m_ImageSampleSize; }
	/**
	 * Maps the EXIF orientation to degrees only for JPEG; other formats, the flipped and
	 * transposed EXIF values, and -1 all give 0.
	 */
	private float getRotationForView() {
		float rotation = 0;
		if (isGraphicFormatWithRotation()) {
			switch(m_ExifOrientation) {
			  case ExifInterface.ORIENTATION_NORMAL:
				  rotation = 0;
			    break;
			  case ExifInterface.ORIENTATION_ROTATE_90:
				  rotation = 90;
			    break;
			  case ExifInterface.ORIENTATION_ROTATE_180:
				  rotation = 180;
			    break;
			  case ExifInterface.ORIENTATION_ROTATE_270:
				  rotation = 270;
			    break;
			}			
		}
		return rotation;
	}
	/**
	 * Percent scale that fits the longer side of the bitmap to the preview, using heights for a
	 * square one. For an 800 x 600 bitmap in a 400 x 300 preview the width is longer, so 400 / 800
	 * * 100 gives 50.
	 */
	private int getZoom(int bitmapWidth, int bitmapHeight, int imagePreviewWidth, int imagePreviewHeight) {
		int zoom = 0;
		if (bitmapWidth <= bitmapHeight) {
			zoom = (int)(((float)imagePreviewHeight / (float)bitmapHeight) * 100);
		} else {
			zoom = (int)(((float)imagePreviewWidth / (float)bitmapWidth) * 100);
		}
		return zoom;
	}
	/**
	 * Judged by the decoder's MIME type; only these files have their EXIF orientation read.
	 */
	private boolean isGraphicFormatWithRotation() { return m_BitmapFileGraphicFormat != null && m_BitmapFileGraphicFormat.equals("image/jpeg"); }
	/**
	 * Builds a rotated copy through a Matrix. On OutOfMemoryError it logs the file size, doubles
	 * divider, appends another 1/divider scale to the matrix and retries, then multiplies
	 * m_ImageSampleSize by divider so getInfo reflects the shrink.
	 */
	private Bitmap rotateBitmap(Bitmap originalBitmap, float rotation) {
		Matrix matrix = new Matrix();
		matrix.postRotate(rotation);
		
		int divider = 1;
		Bitmap newBitmap = null;
		
		while(true)
		{
			try
			{
				newBitmap = Bitmap.createBitmap(originalBitmap, 0, 0, m_Bitmap.getWidth(), m_Bitmap.getHeight(), matrix, false);
				break;
			}
			catch (OutOfMemoryError me)
			{
				long bytesFile = (new File(m_BitmapFilePath)).length();
				MGlobal.writeLogAlways("OOM rotazione bitmap (file " + m_BitmapFilePath + " di " + bytesFile + " bytes)");
				
				// Riprova con fattore di scala
				
				divider *= 2;
				
				float d = (float)1 / (float)divider;
				matrix.postScale(d, d);
			}
		}
		
        m_IsBitmapRotated = true;
        m_ImageSampleSize *= divider;
        
        // Se il riferimento è cambiato bisogna liberare l'indirizzo precedente
        if (newBitmap != originalBitmap) {
        	m_Bitmap.recycle();
        }
        return newBitmap;
	}
	/**
	 * Pushes m_Bitmap into the ImageView and recomputes orientation and aspect ratios from it; run
	 * after each change of m_Bitmap so these fields match the bitmap shown.
	 */
	private void updateAfterCreateImage() {
		m_Image.setImageBitmap(m_Bitmap);
		
		// A square bitmap counts as horizontal.
		if (m_Bitmap.getWidth() >= m_Bitmap.getHeight()) {
			m_IsHorizontalImage = true;
		} else {
			m_IsHorizontalImage = false;
		}
		
		m_ImageFormFactor = (float)m_Bitmap.getWidth() / (float)m_Bitmap.getHeight();
		m_ImageFormFactorInverse = (float)m_Bitmap.getHeight() / (float)m_Bitmap.getWidth();
		setImageZoom(getRealWidth(), getRealHeight());
		
		border.setBackgroundColor(MColor.BLACK.getRGB());
		m_Image.setBackgroundColor(COLOR_BACKGROUND);
	}
	

	public int getBitmapHeight() { return m_Bitmap.getHeight(); }
	public int getBitmapWidth() { return m_Bitmap.getWidth(); }
	/**
	 * Returns a new array each call, ordered x, y, width, height; getBoundsInCells uses column,
	 * row, columns, rows.
	 */
	public int[] getBounds() {
		return new int[] { m_X, m_Y, m_Width, m_Height };
	}
	public int getBoundsHeight() { return m_Height; }
	public int[] getBoundsInCells() {
		return new int[] { m_C, m_R, m_Columns, m_Rows };
	}
	public int getBoundsWidth() { return m_Width; }
	public int getBoundsX() { return m_X; }
	public int getBoundsY() { return m_Y; }
	public String getImageFilePath() { return m_BitmapFilePath; }
	/**
	 * Builds a multi-line report: bitmap and panel sizes, the fitting zoom from getZoom, the
	 * sample ratio, orientation lines unless m_ExifOrientation is -1, and file name, size and MIME
	 * type when a path is set.
	 */
	public String getInfo() {
		String text = "";
		// Dimensioni immagine
		text += "Dimensione immagine: " + m_Bitmap.getWidth() + " x " + m_Bitmap.getHeight();
		text += "\nDimensione finestra: " + getRealWidth() + " x " + getRealHeight();
		int zoom = getZoom(m_Bitmap.getWidth(), m_Bitmap.getHeight(), getRealWidth(), getRealHeight());
		text += "\nZoom: " + zoom + "%";
		text += "\nRapporto file/bitmap: " + m_ImageSampleSize + ":1";
		if (m_ExifOrientation != -1) {
			float rotationFromOrientation = getRotationForView();
			text += "\nOrientamento file: " + m_ExifOrientation + " (" + (int)rotationFromOrientation + "°)";
			// The bitmap angle equals the EXIF angle only when rotateBitmap actually ran;
			// otherwise it is 0.
			float rotationBitmap = (m_IsBitmapRotated == false ? 0 : rotationFromOrientation);
			text += "\nOrientamento bitmap: " + (int)rotationBitmap + "°";
		}
		
		if (m_BitmapFilePath != null && !m_BitmapFilePath.equals("")) {
			text += "\n\nNome file: " + (new File(m_BitmapFilePath)).getName();
			text += "\nDimensione file: " + (new File(m_BitmapFilePath)).length() + " byte";
			text += "\nTipo file: " + m_BitmapFileGraphicFormat;
		}
		
		return text;
	}
	/**
	 * Bitmap side multiplied by zoom as given, with no division by 100.
	 */
	public int getMaxHeightByZoom(int zoom) { return m_Bitmap.getHeight() * zoom; }
	public int getMaxWidthByZoom(int zoom) { return m_Bitmap.getWidth() * zoom; }
	/**
	 * Minimum sizes: three button sides here, a quarter of the screen in the New variants.
	 */
	public int getMinBoundsHeight() { return (MGlobal.buttonHeight * 3); }
	public int getMinBoundsHeightNew() { return (MGlobal.screenHeight / 4); }
	public int getMinBoundsWidth() { return (MGlobal.buttonWidth * 3); }
	public int getMinBoundsWidthNew() { return (MGlobal.screenWidth / 4); }	
	/**
	 * Subtracts only the top padding, and the width versions only the left padding.
	 */
	public int getRealHeight() { return getHeight() - getPaddingTop(); }
	public int getRealHeight(int height) { return height - getPaddingTop(); }
	public int getRealWidth() { return getWidth() - getPaddingLeft(); }
	public int getRealWidth(int width) { return width - getPaddingLeft(); }
	/**
	 * Raises sampleSize, doubling it or adding 1, until width * height / sampleSize drops below
	 * targetBytes. For 4000 x 3000 against 10485760 with doubling, 12000000 is too many and
	 * 6000000 fits, so the result is 2.
	 */
	public int getSampleSizeOpt(int width, int height, int targetBytes, boolean isPowerOfTwo) {
		float sampleSize = 1;
		
		while(true) {
			float computedDataSize = ((width * height) / sampleSize);
			
			if (computedDataSize < (float)targetBytes) {
				break;
			}
			
			if (isPowerOfTwo) {
				sampleSize *= 2;
			} else {
				sampleSize += 1;
			}
		}
		
		return (int)sampleSize;
	}
	public String getTitle() { return m_Title.getText().toString(); }
	public boolean isBlocking() { return m_IsBlocking; }
	/**
	 * Needs both sides larger than the screen area beside the buttons; the two checks below test
	 * one side each.
	 */
	public boolean isDimGreaterThanScreen() { return getRealWidth() > MCanvas.getScreenWidthMinusButtons() && getRealHeight() > MCanvas.getScreenHeightMinusButtons(); }
	public boolean isHeightGreaterThanScreen() { return getRealHeight() > MCanvas.getScreenHeightMinusButtons(); }
	/**
	 * The hit rectangle starts at the left and top padding, clamped to 0, and extends by the full
	 * view width and height.
	 */
	public boolean isInsideBounds(float x, float y) {
		boolean contains = false;
		
		if (isVisible()) {
			RectF bounds = new RectF();
			bounds.left = getPaddingLeft();
			bounds.top = getPaddingTop();
			if (bounds.left < 0) bounds.left = 0;
			if (bounds.top < 0) bounds.top = 0;
			bounds.right = bounds.left + getWidth();
			bounds.bottom = bounds.top + getHeight();
			contains = bounds.contains(x, y);			
		}
		
		return contains;
	}
	public boolean isVisible() { return getVisibility() == VISIBLE; }
	public boolean isWidthGreaterThanScreen() { return getRealWidth() > MCanvas.getScreenWidthMinusButtons(); }
	/**
	 * Retries the decode, doubling options.inSampleSize after each OutOfMemoryError, so the caller
	 * reads the final value back from options. Any other Throwable is logged and ends the loop
	 * with null.
	 */
	public Bitmap loadImageFromFile(String filePath, Options options) {
		Bitmap bm = null;
		boolean isEnd = false;
		while(!isEnd) {
			try {
				bm = BitmapFactory.decodeFile(filePath, options);
				isEnd = true;
				break;
			} catch (OutOfMemoryError me) {
				long bytesFile = (new File(filePath)).length();
				MGlobal.writeLogAlways("OOM creazione bitmap (file " + filePath + " di " + bytesFile + " bytes)");
				MGlobal.writeLog(Log.getStackTraceString(me));
				options.inSampleSize *= 2;
			} catch (Throwable t) {
				long bytesFile = (new File(filePath)).length();
				MGlobal.writeLogAlways("Errore creazione bitmap (file " + filePath + " di " + bytesFile + " bytes)");
				MGlobal.writeLog(Log.getStackTraceString(t));
				isEnd = true;
				break;
			}
		}
		return bm;
	}
	/**
	 * Resets to the placeholder first, so an empty path, an unreadable file or a failed decode
	 * still ends with the one-pixel bitmap shown by updateAfterCreateImage.
	 */
	public void loadImageFromFileWithSubsampling(String filePath) {
		createDefaultImage();
		
		Bitmap newBitmap = null;
		Options opts = new Options();
		if (filePath != null && filePath.length() > 0) {
			// Decodifica solo le dimensioni (evita bitmap troppo grandi)
			opts.inJustDecodeBounds = true;
			// In bounds-only mode decodeFile returns null and fills only the out fields; outWidth
			// stays -1 when the file cannot be decoded.
			newBitmap = BitmapFactory.decodeFile(filePath, opts);
			if (opts.outWidth != -1) {
				int width = opts.outWidth;
				int height = opts.outHeight;
			
				// Il formato di default dei decodificatori Android è 8888 ovvero 32bit
				opts.inPreferredConfig = Config.RGB_565;
				
				// Calcola il sample size per rientrare nel limite imposto
				
				int targetBytes = (opts.inPreferredConfig == Config.RGB_565 ? 10 : 5) * 1024 * 1024;
				// With RGB_565 the limit is 10 * 1024 * 1024 = 10485760, compared against a pixel
				// count.
				int sampleSize = getSampleSizeOpt(width, height, targetBytes, true);
				
				// Decodifica la bitmap
				opts = new Options();
				opts.inSampleSize = sampleSize;			
				opts.inPreferredConfig = Config.RGB_565;
				newBitmap = loadImageFromFile(filePath, opts);
			} else {
				long bytesFile = (new File(filePath)).length();
		        MGlobal.writeLogAlways("Errore lettura file immagine (file " + filePath + " di " + bytesFile + " bytes)");
			}
		}

		if (newBitmap != null) {
			m_Bitmap = newBitmap;
		
			m_BitmapFilePath = filePath;
			// Read from opts after loadImageFromFile, so it includes any doubling made after
			// OutOfMemoryError.
			m_ImageSampleSize = opts.inSampleSize;
			m_BitmapFileGraphicFormat = opts.outMimeType;
			if (isGraphicFormatWithRotation()) {
				try {
					ExifInterface exifInterface = new ExifInterface(m_BitmapFilePath);
					// Stores -1 when the file has no orientation tag.
					m_ExifOrientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
					m_ExifMetadata = exifInterface;
					
					// Ruota la bitmap
					float rotation = getRotationForView();
					if (rotation != 0) {
						m_Bitmap = rotateBitmap(m_Bitmap, rotation);
					}
				} catch (IOException e) {
					// Orientation unknown: -1 hides the orientation lines in getInfo.
					m_ExifOrientation = -1;
					MGlobal.writeLogAlways("Errore lettura EXIF (file " + m_BitmapFilePath + ")");
					MGlobal.writeLog(Log.getStackTraceString(e));
	
				}
			}
		}
		
		updateAfterCreateImage();
	}
	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		setImageZoom(getRealWidth(w), getRealHeight(h));
	}
	/**
	 * Drops the loaded bitmap by swapping in the placeholder and refreshing the view.
	 */
	public void releaseResources() {
		createDefaultImage();
		updateAfterCreateImage();
	}
	public void setBlocking(boolean isBlocking) { this.m_IsBlocking = isBlocking; }
	public void setBounds(int x, int y, int w, int h) {
		this.m_X = x;
		this.m_Y = y;
		this.m_Width = w;
		this.m_Height = h;
	}
	/**
	 * Converts the stored cell bounds to pixels; column 1, row 2, spanning 3 x 2 with 100 x 50
	 * cells gives x 100, y 100, width 300, height 100.
	 */
	public void setBoundsByCellDimension(int wCell, int hCell) {
		setBounds(m_C * wCell, m_R * hCell, m_Columns * wCell, m_Rows * hCell);
	}
	public void setBoundsInCell(int c, int r, int cols, int rows) {
		this.m_C = c;
		this.m_R = r;
		this.m_Columns = cols;
		this.m_Rows = rows;
	}
	/**
	 * Restores the scale type saved in the constructor.
	 */
	public void setImageZoom(float width, float height) {
		m_Image.setScaleType(m_defaultScaleType);
	}
	public void setTitle(String t) { m_Title.setText(t); }
	/**
	 * Hiding uses INVISIBLE, which keeps the panel's space in the layout; isInsideBounds then
	 * reports false.
	 */
	public void setVisible(boolean isVisible) {
		if (isVisible) {
			setVisibility(View.VISIBLE);
		} else {
			setVisibility(View.INVISIBLE);
		}
	}
	public void setZoom(int zoomType) { this.m_ZoomType = zoomType; }
	/**
	 * Reads the title colours from MColor on each call.
	 */
	public void updateColors() {
		m_TitleBar.setBackgroundColor(COLOR_BACKGROUND);
		m_Title.setTextColor(MColor.getButtonBarTitleFontColor().getRGB());
		m_Title.setBackgroundColor(MColor.getButtonBarTitleBackgroundColor().getRGB());
		border.setBorderColors(new MColor[] { MColor.BLACK, MColor.WHITE });
	}
}
