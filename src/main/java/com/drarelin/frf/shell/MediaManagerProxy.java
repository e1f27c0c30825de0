/*
 * Saves or shares a pixel array as an image for a caller that identifies itself by a native
 * pointer. Both public methods queue their work with UIThreadRunner and return true whatever the
 * outcome. The result comes later through the native completionCallback, queued with
 * AppThreadRunner, with an error flag and a message, and only when nativePointer is not 0.
 * storeImage writes a timestamped file under an album folder on external storage and registers it
 * in the media store. shareImage inserts the bitmap into the media store and starts an ACTION_SEND
 * intent for it.
 */
package com.drarelin.frf.shell;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.drarelin.frf.shell.thread.AppThreadRunner;
import com.drarelin.frf.shell.thread.UIThreadRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class MediaManagerProxy {
	MediaManagerProxy(MainActivity activity){
		m_activity = activity;
	}
	
	
	/**
	 * compress 1 selects JPEG, any other non-zero value selects PNG, and 0 writes no encoded data.
	 * bitsPerPixel must be 32 or 16 for a bitmap to be built.
	 */
	public boolean storeImage(final int[] pixels, final int width, final int height, final int offset, final int stride, final int bitsPerPixel, final String albumName, final int compress, final long nativePointer){
		new UIThreadRunner(m_activity, new UIThreadRunner.Operation() {
			
			@Override
			public void perform() {
				
				Bitmap.CompressFormat compressFormat;
				if (compress == 1)
					compressFormat = Bitmap.CompressFormat.JPEG;
				else
					compressFormat = Bitmap.CompressFormat.PNG;
				
				Bitmap image = null;
				
				try {
					// pixels are read from offset with stride ints per row. A tightly packed
					// 100x50 image with offset 0 and stride 100 needs at least 5000 ints; a
					// shorter array makes createBitmap throw, which lands in the catch below.
					if (bitsPerPixel == 32)
					{
				    	image = Bitmap.createBitmap(pixels, offset, stride, width, height, Bitmap.Config.ARGB_8888);
					}
					else if (bitsPerPixel == 16)
					{
						image = Bitmap.createBitmap(pixels, offset, stride, width, height, Bitmap.Config.RGB_565 );
					}
					else if (nativePointer != 0)
					{						
						// Any other depth leaves image null, so an error is reported here and the
						// null check below ends the task.
						new AppThreadRunner(m_activity, new AppThreadRunner.Operation() {
							
							@Override
							public void perform() {
								completionCallback(nativePointer, true, "Failed to create bitmap.");
								
							}
						}).queue();						
					}
				}
				catch (final Exception ex) {
					if (nativePointer != 0)
					{						
						new AppThreadRunner(m_activity, new AppThreadRunner.Operation() {
							
							@Override
							public void perform() {
								completionCallback(nativePointer, true, "" + ex.getLocalizedMessage());
							}
						}).queue();						
					}
				}
				
				// Every creation failure has already queued its error, so this return sends no
				// second callback.
				if (image == null || image.isRecycled()){
					return;
				}
				
				File storagePath = new File(Environment.getExternalStorageDirectory() + "/" + albumName + "/");
				  
				if (!storagePath.exists()){  //if directory doesn't exist then create it
					// The result of mkdirs is not checked; if the folder is missing, the
					// FileOutputStream below throws and its catch reports the error.
					storagePath.mkdirs();
				}
				
				// Names have one-second resolution, so two saves within the same second to one
				// album get the same file name.
				SimpleDateFormat formatter = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.US);
				Date now = new Date();
				String imageName = formatter.format(now) + ".jpg";
				File imageFile = new File(storagePath, imageName);
				
				FileOutputStream out;
				try {
					out = new FileOutputStream(imageFile);
					// With compress 0 the short-circuit skips encoding and leaves the file as
					// created. Otherwise quality 100 is passed, which PNG ignores because it is
					// lossless.
					if (compress == 0 || image.compress(compressFormat, 100, out))
					{
						out.flush();
						out.close();
					}
					else
					{
						// The stream is closed before the error is reported, so the file is not
						// left open.
						out.flush();
						out.close();
						if (nativePointer != 0)
						{						
							new AppThreadRunner(m_activity, new AppThreadRunner.Operation() {
								
								@Override
								public void perform() {
									completionCallback(nativePointer, true, "Failed to compress image to jpeg.");
								}
							}).queue();						
						}
						return;
					}
				} catch (final Exception e) {
					if (nativePointer != 0)
					{						
						new AppThreadRunner(m_activity, new AppThreadRunner.Operation() {
							
							@Override
							public void perform() {
								completionCallback(nativePointer, true, String.valueOf(e));								
							}
						}).queue();						
					}
					return;
				}
				
				// The row describes the file just written so the gallery can list it. All three
				// timestamps come from the same Date used for the name, in milliseconds.
				ContentValues values = new ContentValues();
				values.put(MediaStore.Images.ImageColumns.TITLE, imageName);
				values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, imageName);
				values.put(MediaStore.Images.ImageColumns.DESCRIPTION, imageName);
				values.put(MediaStore.Images.ImageColumns.DATE_ADDED, now.getTime());
				values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, now.getTime());
				values.put(MediaStore.Images.ImageColumns.DATE_MODIFIED, now.getTime());
				values.put(MediaStore.Images.ImageColumns.ORIENTATION, 0);
				File parent = imageFile.getParentFile();
				String path = parent.toString().toLowerCase(Locale.US);
				String name = parent.getName().toLowerCase(Locale.US);
				// BUCKET_ID is the hash of the lower-cased folder path and BUCKET_DISPLAY_NAME is
				// the lower-cased folder name, which groups images saved to one album.
				values.put(MediaStore.Images.ImageColumns.BUCKET_ID, path.hashCode());
				values.put(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, name);
				// The length is read after the stream is closed, so it is the full written size.
				values.put("_size", imageFile.length());
				values.put(MediaStore.Images.ImageColumns.TITLE, imageName);
				values.put(MediaStore.Images.ImageColumns.DATA, imageFile.getAbsolutePath());
				
				// The MIME type follows the same compress code as encoding: 1 gives image/jpeg,
				// any other non-zero value image/png, and 0 image/bmp.
				if (compress != 0)
				{
					if (compressFormat == Bitmap.CompressFormat.JPEG){
						values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpeg");
					}
					else if (compressFormat == Bitmap.CompressFormat.PNG){
						values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/png");
					}
				}
				else
				{
					values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/bmp");
				}
				
				m_activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values );
				
				// Success is reported only after the file is written and the row is inserted.
				if (nativePointer != 0)
				{						
					new AppThreadRunner(m_activity, new AppThreadRunner.Operation() {
						
						@Override
						public void perform() {
							completionCallback(nativePointer, false, "");								
						}
					}).queue();						
				}
			}
		}).queue();
		
		return true;
	}
	
	/**
	 * Builds the bitmap the same way as storeImage, but lets the media store write the image
	 * instead of writing a file itself. It then sends the image's content Uri with message as the
	 * text.
	 */
	public boolean shareImage(final int[] pixels, final int width, final int height, final int offset, final int stride, final int bitsPerPixel, final String message, final String url, final long nativePointer){
		new UIThreadRunner(m_activity, new UIThreadRunner.Operation() {
			
			@Override
			public void perform() {
				
				Bitmap image = null;
				
				try {
					if (bitsPerPixel == 32)
					{
				    	image = Bitmap.createBitmap(pixels, offset, stride, width, height, Bitmap.Config.ARGB_8888);
					}
					else if ( bitsPerPixel == 16)
					{
						image = Bitmap.createBitmap(pixels, offset, stride, width, height, Bitmap.Config.RGB_565 );
					}
					else if (nativePointer != 0)
					{						
						new AppThreadRunner(m_activity, new AppThreadRunner.Operation() {
							
							@Override
							public void perform() {
								completionCallback(nativePointer, true, "Failed to create bitmap.");
							}
						}).queue();						
					}
				}
				catch (final Exception ex) {
					if (nativePointer != 0)
					{						
						new AppThreadRunner(m_activity, new AppThreadRunner.Operation() {
							
							@Override
							public void perform() {
								completionCallback(nativePointer, true, "" + ex.getLocalizedMessage());
							}
						}).queue();						
					}
				}
				
				if (image == null || image.isRecycled()){
					return;
				}
				
				// insertImage returns null when the media store refuses the image, which is
				// reported as an error.
				String pathofBmp = MediaStore.Images.Media.insertImage( m_activity.getContentResolver(), image, "Mana Naga Picture", null);
				if (pathofBmp == null) {
					if (nativePointer != 0)
					{
						new AppThreadRunner(m_activity, new AppThreadRunner.Operation() {
							
							@Override
							public void perform() {
								completionCallback(nativePointer, true, "Failed to insert image.");
							}
						}).queue();
					}
					return;
				}
				// insertImage returns the new row's content Uri as a string, which is parsed back
				// here for EXTRA_STREAM.
				Uri bmpUri = Uri.parse(pathofBmp);	
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				shareIntent.putExtra(Intent.EXTRA_STREAM, bmpUri);
				shareIntent.putExtra(Intent.EXTRA_TEXT, message);
				// The type is image/jpeg because insertImage stores the bitmap as JPEG.
				shareIntent.setType("image/jpeg");
				m_activity.startActivity(shareIntent);
				
				
				// Success means the send intent was started, not that anything was shared.
				if (nativePointer != 0)
				{						
					new AppThreadRunner(m_activity, new AppThreadRunner.Operation() {
						
						@Override
						public void perform() {
							completionCallback(nativePointer, false, "");							
						}
					}).queue();						
				}
			}
		}).queue();

		
		return true;
	}
	
	/**
	 * Implemented in native code. callbackPointer is the nativePointer passed to storeImage or
	 * shareImage, isErrorCallback is true for failures, and errorMessage is empty on success.
	 */
	native public int completionCallback(long callbackPointer, boolean isErrorCallback, String errorMessage);
	
	MainActivity m_activity;
}
