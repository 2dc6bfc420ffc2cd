/*
 * Wraps the support library FileProvider to map files to content URIs and, by reflection, content
 * URIs back to files.
 */
package net.brileria.mobiledesk;

import android.content.Context;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.lang.reflect.Method;

public class MxFileProvider extends FileProvider {
	
	public static Uri getUriForFile(Context context, String authority, File file) {
		Uri uri = null;
		
		try {
			uri  = FileProvider.getUriForFile(context, authority, file);
		}
		catch (RuntimeException e) {
			throw e;
		}
		
		return uri;
	}
	
	// inverse of getUriForFile, through the provider's own path strategy (roots of file_provider_paths)
	public static File getFileForUri(Context context, String authority, Uri uri) {
		try {
			// getPathStrategy is private, hence the reflection. A failure in any step, including a
			// URI the strategy cannot map, comes out wrapped in a RuntimeException.
			Method getPathStrategy = FileProvider.class.getDeclaredMethod("getPathStrategy", Context.class, String.class);
			getPathStrategy.setAccessible(true);
			Object strategy = getPathStrategy.invoke(null, context, authority);
			Method getFile = strategy.getClass().getMethod("getFileForUri", Uri.class);
			getFile.setAccessible(true);
			return (File) getFile.invoke(strategy, uri);
		}
		catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
}
