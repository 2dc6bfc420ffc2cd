package net.brileria.mobiledesk;

import android.content.Context;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import java.io.File;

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
	
}
