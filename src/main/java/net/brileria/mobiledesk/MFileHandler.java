/*
 * Resolves the app's file paths and performs its file operations. A class initializer builds a
 * singleton and creates a fixed set of folders. The singleton's convertName turns a name whose
 * first character is a known prefix into a path under the matching directory, and it anchors any
 * other relative name under the app's private files directory. Static helpers copy files, byte
 * arrays, assets and streams; delete directory trees; unzip archives; compute sizes and a simple
 * additive checksum; and pick file names that do not collide. Several static directory fields are
 * only assigned inside the static block through the singleton, so their final values exist only
 * after class loading. getTempDir chooses between the public SD-card temp folder and the private
 * one based on API level and storage permission.
 */
package net.brileria.mobiledesk;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The constructor is private and the one instance is built at class load, so getInstance is the
 * only way to reach the instance methods.
 */
public class MFileHandler {

	/**
	 * The public-directory helpers are rooted at this fixed path.
	 * getPublicDirInSDCardUsingEnvironment builds the same layout from Environment instead.
	 */
	public static final String SDCARD_ROOT = "/mnt/sdcard/";

	/**
	 * When one of these characters is the first character of a name passed to convertName, it is
	 * replaced by a directory. MXINIMXWORDADDIN and MXINIMXCENTRAL are kept in the name as
	 * ordinary characters, exactly like any unlisted character.
	 */
	public static final char MXINIJOCR = '°';
	public static final char MXINIGERICOEXE = '[';
	public static final char MXINIENTRATELEXE = '\'';
	public static final char MXINILAS = '$';
	public static final char MXINIDOCWINDOW = '¦';
	public static final char MXINIMXWORDADDIN = '!';
	public static final char MXINIHLP = '}';
	public static final char MXINICHM = '{';
	public static final char MXINITMP = '~';
	public static final char MXINIADP = '£';
	public static final char MXINIDOC = ']';
	public static final char MXINIMXCENTRAL = '«';

	private static String LOG_TAG = "MobileDesk";

	/**
	 * Assigned first in the static block, because the later directory fields are computed through
	 * its instance method convertName.
	 */
	private static MFileHandler singleton;

	// percorsi predefiniti
	private static final String MXDEFADP = "adp" + File.separator;
	private static final String MXDEFDOC = "datimxdv" + File.separator;
	private static final String MXDEFJOCR = "jocr" + File.separator;
	private static final String MXDEFGERICOEXE = "gericoexe" + File.separator;
	private static final String MXDEFENTRATELEXE = "entratelexe"
			+ File.separator;
	// paths calcolati
	private static String dirInstall = MGlobal.DIRINSTALL;
	/**
	 * Copied from MGlobal once at class load; changes made later in MGlobal are not seen here.
	 */
	private static String dirLaser = MGlobal.DIRLASER;
	/**
	 * Replaced in the static block by the converted ./manuale/html/ path.
	 */
	private static String dirHlp = MGlobal.DIRMANHTML;
	private static String dirChm = MGlobal.DIRMANHLP;
	/**
	 * Replaced in the static block by the converted ./temp/ path, which is the value
	 * getPrivateTempDir returns.
	 */
	private static String dirTmp = MGlobal.DIRTEMP;
	/**
	 * Concatenated once, in declaration order, after dirInstall has been set. Later reassignment
	 * of dirInstall would not update these fields.
	 */
	private static String dirAdp = dirInstall + MXDEFADP;
	private static String dirDoc = dirInstall + MXDEFDOC;
	private static String dirJOcr = dirInstall + MXDEFJOCR;
	private static String dirGericoExe = dirInstall + MXDEFGERICOEXE;
	private static String dirEntratelExe = dirInstall + MXDEFENTRATELEXE;
	/**
	 * Null until assigned. The other four are set in the static block; this one is set only when
	 * createTileMenuImageDirectory runs.
	 */
	private static String dirIconePiastrelle;
	private static String dirIconeVideoChiare;
	private static String dirIconeVideoScure;
	private static String dirImgVideo;
	private static String dirIconeMagic;

	static {
		singleton = new MFileHandler();

		// crea la directory userartimage
		singleton.convertName(".//userartimage//");
		// convertName finds no prefix in ./userartimage/, so the path is prefixed with getUserDir
		// and the folder lands in the private files directory. mkdir creates only the last path
		// level and returns false if the folder already exists.
		File f = new File(singleton.convertName(".//userartimage//"));
		f.mkdir();

		// a runtime crea la dir temporanea
		dirTmp = singleton.convertName(".//temp//");
		// Only the private temp folder is created here. The public one is created by
		// createDirsInsideSDCard.
		File f2 = new File(singleton.convertName(".//temp//"));
		f2.mkdir();

		// crea la dir del manuale
		String manualePath = singleton.convertName(".//manuale//");
		// The manuale folder is made before its html child, because mkdir does not create missing
		// parents.
		File f3 = new File(manualePath);
		f3.mkdir();
		dirHlp = singleton.convertName(".//manuale//html//");
		File f4 = new File(dirHlp);
		f4.mkdir();

		// crea le dir delle icone e delle immagini
		dirIconeVideoChiare = singleton.convertName(".//iconevideo_chiare//");
		// Both icon sets are created up front so that getIconeVideoDir can switch between them
		// without creating anything.
		File f6 = new File(dirIconeVideoChiare);
		f6.mkdir();
		dirIconeVideoScure = singleton.convertName(".//iconevideo_scure//");
		File f7 = new File(dirIconeVideoScure);
		f7.mkdir();
		dirImgVideo = singleton.convertName(".//imgvideo//");
		File f8 = new File(dirImgVideo);
		f8.mkdir();
		dirIconeMagic = singleton.convertName(".//iconemagic//");
		File f9 = new File(dirIconeMagic);
		f9.mkdir();

		// Creates the public SD-card folder and its temp child. A failure only shows as a false
		// return value from mkdir, which is not checked here.
		createDirsInsideSDCard();

	}

	private MFileHandler() {
	}

	// Le directory usate in ANDROID sono queste:

	// - getPublicDirInSDCard(); -> directory specifica di DESK in SDCard
	// - getPrivateTempDir(); -> directory temporanea privata dell'app

	public static String getTempDir() {
		// Defaults to the public SD-card temp folder. From API 23 on, the private folder is used
		// instead whenever the activity reports no external-storage permission. Below API 23 the
		// public folder is returned without any check.
		String tempDir = getPublicTempDirInSDCard();
		// da android 6 senza il permesso di scrittura in sd card si usa la
		// directory temporanea privata
		if (Build.VERSION.SDK_INT >= 23) {
			if (!MGlobal.getActivity().checkPermissionsExternalStorage()) {
				tempDir = getPrivateTempDir();
			}
		}
		return tempDir;
	}

	public static String getTempFilePath(String prefissoFileTemporaneoSenzaPunto,
			String estensioneNoPunto) {
		String tempDir = getTempDir();
		// Example: prefix 'My Report' with extension 'pdf' gives tempDir + '/my_report' + current
		// millis + '.pdf'. Spaces become underscores, the prefix is lowercased, and a dot is added
		// only when the extension lacks one. No file is created.
		String uniqueFileName = getUniqueFilePath(
				tempDir + File.separator + prefissoFileTemporaneoSenzaPunto.replace(' ', '_').toLowerCase(),
				estensioneNoPunto.startsWith(".") ? estensioneNoPunto
						: "." + estensioneNoPunto);
		return uniqueFileName;
	}

	public static String getPrivateTempDir() {
		// ritorna il percorso della directory temporanea privata
		return dirTmp;
	}

	public static String getPublicTempDirInSDCard() {
		// Unlike getPublicDirInSDCard, the result has no trailing separator.
		return getPublicDirInSDCard() + "temp";
	}

	/**
	 * Fixed folder name used under both SD-card roots.
	 */
	public static String getPackageNameToUseForPublicDirInSdCard() {
		return "net.brileria.mobiledesk";
	}

	public static String getPathInSDCardForFileName(String fname) {
		return getPublicDirInSDCard() + fname;
	}

	/**
	 * The result always ends with a separator, so callers append bare file names to it.
	 */
	public static String getPublicDirInSDCard() {
		return SDCARD_ROOT + getPackageNameToUseForPublicDirInSdCard() + File.separator;
	}

	public static String getPublicDirInSDCardUsingEnvironment() {
		// getAbsolutePath carries no trailing separator, so one is appended before the package
		// folder.
		String environmentExternalSDCard = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator;
		return environmentExternalSDCard + getPackageNameToUseForPublicDirInSdCard() + File.separator;
	}

	private static void createDirsInsideSDCard() {
		// directory dell'app nella sdcard e relativa sottodirectory temp
		new File(getPublicDirInSDCard()).mkdir();
		// getPublicDirInSDCard already ends with a separator, so this path contains a doubled one;
		// File collapses it to a single separator.
		new File(getPublicDirInSDCard() + File.separator + "temp").mkdir();
	}

	public static MFileHandler getInstance() {
		return singleton;
	}

	public static String getIconeMagicDir() {
		return dirIconeMagic;
	}

	// il primo carattere del nome, se e' uno dei prefissi MXINI*, viene
	// sostituito con la directory corrispondente
	public String convertName(String s) {
		// Null and empty names are returned unchanged before charAt(0) is reached.
		if (s == null || s.length() == 0)
			return s;

		// Backslashes become forward slashes first, so a Windows-style name such as '~\a.txt'
		// resolves like '~/a.txt'.
		s = convertDirectory(s);

		StringBuffer tmp = new StringBuffer(s.length());
		// i is the index from which the rest of s is copied. It stays 1 when the prefix character
		// was replaced by a directory, and is reset to 0 when the first character must be kept.
		int i = 1;

		// Example: '~report.txt' becomes dirTmp + 'report.txt'. 'data/x' hits the default case, is
		// copied whole, and is then prefixed by getUserDir below.
		switch (s.charAt(0)) {
		case MXINIJOCR:
			tmp.append(dirJOcr);
			break;
		case MXINILAS:
			tmp.append(dirLaser);
			break;
		case MXINIGERICOEXE:
			tmp.append(dirGericoExe);
			break;
		case MXINIENTRATELEXE:
			tmp.append(dirEntratelExe);
			break;
		case MXINIDOCWINDOW:
			// This prefix maps to the fixed SD-card root, not to an app directory.
			tmp.append(SDCARD_ROOT);
			break;
		case MXINIMXWORDADDIN:
			i = 0;
			break;
		case MXINIHLP:
			tmp.append(dirHlp);
			break;
		case MXINICHM:
			tmp.append(dirChm);
			break;
		case MXINITMP:
			tmp.append(dirTmp);
			break;
		case MXINIADP:
			tmp.append(dirAdp);
			break;
		case MXINIDOC:
			tmp.append(dirDoc);
			break;
		case MXINIMXCENTRAL:
			i = 0;
			break;
		default:
			i = 0;
			break;
		}

		while (i < s.length()) {
			tmp.append(s.charAt(i));
			i++;
		}
		s = tmp.toString();

		// A bare '//' left after conversion collapses to the root '/'.
		if (s.equals("//"))
			s = "/";

		File f = new File(s);
		// Only a relative result is anchored to the private files directory. A name already
		// starting with '/', or a prefix that expanded to an absolute directory, passes through
		// unchanged.
		if (!f.isAbsolute()) {
			s = getUserDir() + s;
		}

		return s;
	}

	public long[] stat(String fname) {
		// For a missing file the method returns an empty array rather than null.
		long[] stat = new long[0];
		File f = new File(fname);
		if (f.exists()) {
			long lastModified = f.lastModified();
			// Four values: the last-modified time repeated three times, then the length in bytes.
			long[] tmp = { lastModified, lastModified, lastModified, f.length() };
			stat = tmp;
		}

		return stat;
	}

	public String getRealDirectory(String filename) throws MFileException {
		File f = new File(filename);
		String realDirectory;
		try {
			// Canonicalizing resolves '.', '..' and symbolic links before the parent is taken.
			File fCanonical = f.getCanonicalFile();
			realDirectory = fCanonical.getParent();
			if (realDirectory == null) {
				// A path with no parent, such as the root, gives an empty string.
				realDirectory = "";
			}
		} catch (IOException e) {
			throw new MFileException(e);
		}
		return realDirectory;
	}

	/**
	 * Reads MobileDeskActivity.m_ApplicationContext, so that context must already be set. The
	 * trailing separator lets convertName append a relative name directly.
	 */
	public String getUserDir() {
		// directory privata dei file dell'applicazione
		return MobileDeskActivity.m_ApplicationContext.getFilesDir()
				.getAbsolutePath() + File.separator;
	}

	public void copyInSDCard(String sourceFilePath) throws IOException {
		// Mirrors a file from under MGlobal.DIRINSTALL to the same relative path in the public
		// SD-card folder. For example, DIRINSTALL + 'adp/a.txt' becomes getPublicDirInSDCard() +
		// 'adp/a.txt'. A source outside DIRINSTALL makes getSubPathFromPath throw
		// RuntimeException.
		String destinationFilePath = getPublicDirInSDCard() + getSubPathFromPath(sourceFilePath, MGlobal.DIRINSTALL);
		// Parent folders are created first because FileOutputStream, used inside copy, does not
		// create them.
		createDirsInPath(destinationFilePath);
		copy(sourceFilePath, destinationFilePath);
	}

	private void createDirsInPath(String path) {
		File f = new File(path);
		File parent = f.getParentFile();
		// Only the parent chain is created; the file itself is not.
		parent.mkdirs();
	}

	private String getSubPathFromPath(String path, String subPath) {
		// The test is a plain string prefix, with no path normalization.
		if (!isSubPathFromPath(path, subPath)) {
			throw new RuntimeException("Il path '" + path + "' non inizia con '"
					+ subPath + "'");
		}
		return path.substring(subPath.length());
	}

	private boolean isSubPathFromPath(String path, String subPath) {
		return path.startsWith(subPath);
	}

	// //////////////////////////////////////////////////
	// METODI DI COPIA DA f1 a f2
	// //////////////////////////////////////////////////

	// copia byte per byte
	public static void copy(String in, String out) throws IOException {
		FileInputStream fis = null;
		BufferedInputStream bis = null;
		BufferedOutputStream bos = null;
		try {
			bis = new BufferedInputStream(fis = new FileInputStream(in));
			bos = new BufferedOutputStream(new FileOutputStream(out));
			int b = 0;
			while ((b = bis.read()) != -1)
				bos.write(b);
			bis.close();
			fis.close();
			bos.close();
		} catch (IOException e) {
			throw e;
		} finally {
			try {
				if (bis != null)
					bis.close();
				if (fis != null)
					fis.close();
				if (bos != null)
					bos.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * For each high byte from 0 to 255, logs whether assembling the value with a long shift
	 * matches the int shift. For i = 128, the int form (128 << 24) is -2147483648, so l2 is
	 * -2130706433 while l1 is 2164260863.
	 */
	static private void _convert4BytesToLong() {
		for (int i = 0; i < 256; i++) {
			long l1 = ((long) i << 0x18) + (0xFF << 0x10) + (0xFF << 0x8) + 0xFF;

			long l2 = (i << 0x18) + (0xFF << 0x10) + (0xFF << 0x8) + 0xFF;

			if (l1 != l2)
				Log.d(LOG_TAG, i + ". 4 bytes to long: " + l1 + " VS " + l2);
			else
				Log.d(LOG_TAG, i + ". 4 bytes to long: " + l1 + " ok ");
		}
	}

	// copia tramite FileChannel con buffer compattato
	public static void copy2(String in, String out) throws IOException {
		FileInputStream fis = null;
		FileOutputStream fos = null;

		try {
			ByteBuffer buf = ByteBuffer.allocateDirect(1024 * 16);

			fis = new FileInputStream(in);
			FileChannel fic = fis.getChannel();

			fos = new FileOutputStream(out);
			FileChannel foc = fos.getChannel();

			// Each read fills the buffer after any bytes a partial write left behind. compact
			// moves those leftovers to the front so the next pass writes them.
			while (fic.read(buf) != -1) {
				buf.flip();
				foc.write(buf);

				buf.compact();
			}

			// scrive quanto rimasto nel buffer
			buf.flip();
			// After end of file, the final flip exposes whatever compact kept, and this loop
			// writes it out.
			while (buf.hasRemaining()) {
				foc.write(buf);
			}

			fic.close();
			fos.close();

		} catch (IOException e) {
			throw e;
		} finally {
			try {
				if (fis != null)
					fis.close();
				if (fos != null)
					fos.close();

			} catch (IOException e) {
			}
		}

	}

	// copia tramite FileChannel svuotando il buffer a ogni lettura
	public static void copy3(String in, String out) throws IOException {
		FileInputStream fis = null;
		FileOutputStream fos = null;

		try {
			ByteBuffer buf = ByteBuffer.allocateDirect(1024 * 16);

			fis = new FileInputStream(in);
			FileChannel fic = fis.getChannel();

			fos = new FileOutputStream(out);
			FileChannel foc = fos.getChannel();

			while (fic.read(buf) != -1) {
				buf.flip();
				// Writing is repeated until the buffer drains, so clear can then discard the
				// buffer without losing data.
				while (buf.hasRemaining())
					foc.write(buf);

				buf.clear();
			}

			fic.close();
			fos.close();

		} catch (IOException e) {
			throw e;
		} finally {
			try {
				if (fis != null)
					fis.close();
				if (fos != null)
					fos.close();

			} catch (IOException e) {
			}
		}

	}

	// copia tramite FileChannel.transferTo
	public static void copy4(String in, String out) throws IOException {
		FileInputStream fis = null;
		FileOutputStream fos = null;

		try {
			fis = new FileInputStream(in);
			FileChannel fic = fis.getChannel();

			fos = new FileOutputStream(out);
			FileChannel foc = fos.getChannel();

			// A single call asks the input channel to move everything from position 0 to its
			// current size into the output channel.
			fic.transferTo(0, fic.size(), foc);

			fic.close();
			fos.close();

		} catch (IOException e) {
			throw e;
		} finally {
			try {
				if (fis != null)
					fis.close();
				if (fos != null)
					fos.close();

			} catch (IOException e) {
			}
		}

	}

	public static void copyStringToFileinSdCard(String string, String filename)
			throws IOException {
		// Overwrites the file rather than appending to it.
		copyStringToFileinSdCard(string, filename, false);
	}

	public static void copyStringToFileinSdCard(String string, String filename,
			boolean append) throws IOException {
		// The string is encoded as ASCII, so characters outside that set are written as '?'.
		copyByteArrayToFileinSdCard(string.getBytes("ASCII"), filename, append);
	}

	/**
	 * salva il contenuto nella directory di download senza sovrascrivere file
	 * esistenti
	 * 
	 * @return il percorso del file scritto
	 */
	public static String copyByteArrayToFileInDownload(byte[] byteArray,
			String filename) throws IOException {
		BufferedInputStream bis = null;
		BufferedOutputStream bos = null;
		String filePathNonGiaSovrascrivibile = "";
		try {
			bis = new BufferedInputStream(new ByteArrayInputStream(byteArray));

			// Picks a name in the public Downloads folder that no existing file uses, for example
			// 'a.pdf', then 'a_1.pdf', then 'a_2.pdf'.
			filePathNonGiaSovrascrivibile = getFilePathWithoutOverwrite(
					Environment.getExternalStoragePublicDirectory(
							Environment.DIRECTORY_DOWNLOADS).getAbsolutePath(),
					filename);

			// Opened in overwrite mode at the name just chosen.
			bos = new BufferedOutputStream(new FileOutputStream(
					filePathNonGiaSovrascrivibile, false));

			int b = 0;
			while ((b = bis.read()) != -1)
				bos.write(b);

			bis.close();
			bos.close();
		} catch (IOException e) {
			throw e;
		} finally {
			try {
				if (bis != null)
					bis.close();
				if (bos != null)
					bos.close();
			} catch (IOException e) {
			}
		}
		return filePathNonGiaSovrascrivibile;
	}

	/**
	 * @return il percorso di dove è stato copiato il file
	 * @throws IOException
	 */
	public static String copyByteArrayToFileinSdCard(byte[] byteArray,
			String filename, boolean append) throws IOException {
		BufferedInputStream bis = null;
		BufferedOutputStream bos = null;
		String filePathSDCard = "";
		try {
			bis = new BufferedInputStream(new ByteArrayInputStream(byteArray));

			// filename is appended to the public folder as given, so it may name a subfolder; that
			// subfolder must already exist.
			filePathSDCard = getPublicDirInSDCard() + filename;

			// append chooses between adding to the end of an existing file and truncating it.
			bos = new BufferedOutputStream(new FileOutputStream(filePathSDCard,
					append));

			int b = 0;
			while ((b = bis.read()) != -1)
				bos.write(b);

			bis.close();
			bos.close();
		} catch (IOException e) {
			throw e;
		} finally {
			try {
				if (bis != null)
					bis.close();
				if (bos != null)
					bos.close();
			} catch (IOException e) {
			}
		}
		return filePathSDCard;
	}

	public static void copyAssetToDirectory(Context context, String assetPath,
			String out) throws IOException {
		AssetManager assetManager = context.getResources().getAssets();

		BufferedInputStream bis = null;
		BufferedOutputStream bos = null;
		try {
			// assetPath is relative to the package's assets folder, as AssetManager.open expects.
			// out is the full path of the destination file.
			bis = new BufferedInputStream(assetManager.open(assetPath));
			bos = new BufferedOutputStream(new FileOutputStream(out));
			int b = 0;
			while ((b = bis.read()) != -1)
				bos.write(b);
			bis.close();
			bos.close();
		} catch (IOException e) {
			throw e;
		} finally {
			try {
				if (bis != null)
					bis.close();
				if (bos != null)
					bos.close();
			} catch (IOException e) {
			}
		}
	}

	public static void copyForAndroid(String in, String out) throws IOException {
		FileInputStream fis = null;
		BufferedInputStream bis = null;
		BufferedOutputStream bos = null;
		try {
			bis = new BufferedInputStream(fis = new FileInputStream(in));

			// openFileOutput writes a bare file name into the app's private files directory and
			// replaces any existing content. It rejects names that contain a path separator.
			bos = new BufferedOutputStream(MGlobal.getActivity().openFileOutput(out,
					Context.MODE_PRIVATE));

			int b = 0;
			while ((b = bis.read()) != -1)
				bos.write(b);
			bis.close();
			fis.close();
			bos.close();
		} catch (IOException e) {
			throw e;
		} finally {
			try {
				if (bis != null)
					bis.close();
				if (fis != null)
					fis.close();
				if (bos != null)
					bos.close();
			} catch (IOException e) {
			}
		}
	}

	public static void copyInputStream(InputStream in2, String destinationPath)
			throws IOException {
		BufferedOutputStream bos = null;
		BufferedInputStream bis = null;
		try {

			// The caller's stream is wrapped here and closed at the end, so the caller must not
			// use it afterwards.
			bis = new BufferedInputStream(in2);

			bos = new BufferedOutputStream(new FileOutputStream(destinationPath));

			int b = 0;
			while ((b = bis.read()) != -1)
				bos.write(b);
			bis.close();
			bos.close();
		} catch (IOException e) {
			throw e;
		} finally {
			try {
				if (bis != null)
					bis.close();
				if (bos != null)
					bos.close();
			} catch (IOException e) {
			}
		}
	}

	public static void copyWithProgressDialog(String in, final String out,
			final String message, final int interval) throws IOException {
		// come copy ma mostra una dialog di avanzamento, aggiornata ogni
		// interval byte copiati
		BufferedInputStream bis = null;
		BufferedOutputStream bos = null;
		// The dialog is built inside a runnable posted through invokeLater. This list carries it
		// to the progress and dismissal runnables, which first check that it is non-empty.
		final ArrayList<MFileTransferDialog> list = new ArrayList<MFileTransferDialog>();
		try {
			// The length is read before copying starts and becomes the dialog's maximum.
			final long srcFileLength = (new File(in)).length();
			bis = new BufferedInputStream(new FileInputStream(in));

			bos = new BufferedOutputStream(new FileOutputStream(out));

			MGlobal.application.invokeLater(new Runnable() {
				public void run() {
					MFileTransferDialog mFileTransferDialog = new MFileTransferDialog(
							MGlobal.getContext());
					list.add(mFileTransferDialog);
					mFileTransferDialog.setMaxLongValue(srcFileLength);
					mFileTransferDialog.setMessage(message);
					MGlobal.getActivity().showCurrentDialog(mFileTransferDialog);

				}
			});

			int b = 0;
			long count = 0;
			while ((b = bis.read()) != -1) {
				bos.write(b);
				count++;
				// Posts an update every interval bytes. For example, interval 65536 on a
				// 200000-byte file posts at 65536, 131072 and 196608. An interval of 0 makes the
				// modulo throw ArithmeticException.
				if (count % interval == 0) {
					// The value is copied into a final local because the anonymous Runnable can
					// capture only final variables.
					final long finalCount = count;
					MGlobal.application.invokeLater(new Runnable() {
						public void run() {
							if (list.size() > 0) {
								MFileTransferDialog aFileTransferDialog = list.get(0);
								if (aFileTransferDialog != null) {
									aFileTransferDialog.setProgressLongValue(finalCount);
								}
							}
						}
					});
				}

			}

			bis.close();
			bos.close();

		} catch (IOException e) {
			throw e;
		} finally {

			// Runs on both success and failure: the bar is set to its maximum and the dialog
			// dismissed, then the streams are closed.
			MGlobal.application.invokeLater(new Runnable() {
				public void run() {
					if (list.size() > 0) {
						MFileTransferDialog aFileTransferDialog = list.get(0);
						if (aFileTransferDialog != null) {
							aFileTransferDialog.setProgressLongMaxValue();
							MGlobal.getActivity().dismissCurrentDialog(
									aFileTransferDialog);
						}
					}
				}
			});

			try {
				if (bis != null)
					bis.close();
				if (bos != null)
					bos.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * elimina il direttorio e i contenuti (file e direttori)
	 * 
	 * @param f
	 * @return true se riesce ad eliminare tutti i file
	 */
	public static boolean deleteDirectory(File f) {
		return _deleteDirectory(f, true, true);
	}

	/**
	 * elimina i file (e quindi se fullAction anche i direttori) nel direttorio
	 * e al loro interno
	 * 
	 * @param f
	 * @return true se riesce ad eliminare tutti i file
	 */
	public static boolean deleteFilesInDirectory(File f, boolean fullAction) {
		return _deleteDirectory(f, false, fullAction);
	}

	/**
	 * elimina i contenuti (file e direttori) del direttorio, ed eventualmente
	 * anche il direttorio
	 * 
	 * @param f
	 * @param deleteBaseDirectory
	 *            se deve poi cancellare il direttorio
	 * @param fullAction
	 *            se deve anche eliminare i direttori
	 * @return true se riesce ad eliminare tutti i file
	 */
	private static boolean _deleteDirectory(File f, boolean deleteBaseDirectory,
			boolean fullAction) {
		// Starts false, so a path that is not a directory reports failure.
		boolean deletedAll = false;

		if (f.isDirectory()) {
			// listFiles returns null on an I/O error; in that case only deletion of the base
			// directory is attempted.
			File[] files = f.listFiles();
			deletedAll = true;
			if (files != null) {
				for (int ii = 0; ii < files.length; ii++) {
					File aFile = files[ii];
					if (aFile.isDirectory()) {
						if (deletedAll) {
							// Subfolders are recursed with fullAction as both flags. When it is
							// true they are emptied and removed; when false only their files go
							// and the folders remain. After the first failure, later subfolders
							// are skipped, but later plain files are still deleted.
							deletedAll = _deleteDirectory(aFile, fullAction, fullAction);
						}
					} else {
						boolean deleteFile = aFile.delete();
						if (!deleteFile) {
							String logMessage = "Failed to delete file "
									+ aFile.toString();
							Log.e(LOG_TAG, logMessage);
							deletedAll = false;

						}
					}
				}
			}
			// cancello il direttorio se richiesto
			if (deleteBaseDirectory) {
				// This deletion fails if anything is left inside, for instance subfolders kept
				// when fullAction is false.
				boolean deleteFile = f.delete();
				if (!deleteFile) {
					String logMessage = "Failed to delete directory " + f.toString();
					Log.e(LOG_TAG, logMessage);
					deletedAll = false;
				}
			}

		} else {
			String logMessage = "Failed to delete directory " + f.toString()
					+ " because is not a directory";
			Log.e(LOG_TAG, logMessage);
			deletedAll = false;
		}

		return deletedAll;
	}

	public void deleteDirectory(String filepath, boolean directoryMustBeEmpty)
			throws MFileException {
		// Starts the nesting counter at zero.
		deleteDirectory(filepath, directoryMustBeEmpty, 0);
	}

	private boolean existsFile(String filepath) {
		boolean existsFile = false;
		// The name goes through convertName, so prefixed and relative names resolve as elsewhere.
		// Only a regular file counts; a directory gives false.
		String filepathConConversioneNomeStyleWindows = convertName(filepath);
		File file = new File(filepathConConversioneNomeStyleWindows);
		existsFile = file.isFile();
		return existsFile;
	}

	private void deleteDirectory(String filepath, boolean directoryMustBeEmpty,
			int recursiveCall) throws MFileException {
		// When directoryMustBeEmpty is false, the tree is removed recursively, and the first file
		// or folder that cannot be deleted aborts with MFileException; whatever was deleted before
		// that stays deleted. When it is true, only an empty directory is deleted, and a non-empty
		// one raises MDirectoryNotEmptyException.
		File f = new File(filepath);
		if (!f.isDirectory()) {
			throw new MFileException(filepath + " non è una directory");
		}
		if (!directoryMustBeEmpty) {
			// Levels 0 to 19 are handled, so a subfolder 20 levels below the starting directory
			// raises MFileException.
			if (recursiveCall < 20) {
				File[] files = f.listFiles();
				for (int i = 0; i < files.length; i++) {
					if (files[i].isFile()) {
						if (!files[i].delete()) {
							throw new MFileException("Il file "
									+ files[i].getAbsolutePath() + " non è cancellabile");
						}
					} else {
						try {
							deleteDirectory(files[i].getAbsolutePath(), directoryMustBeEmpty,
									recursiveCall + 1);
						} catch (MFileException e) {
							throw e;
						}
					}
				}
				if (!f.delete()) {
					throw new MFileException("La directory (vuota) " + f.getAbsolutePath()
							+ " non è cancellabile");
				}
			} else {
				throw new MFileException("troppi direttori annidati");
			}
		} else {
			File[] listFiles = f.listFiles();
			if (listFiles.length == 0) {
				if (!f.delete()) {
					throw new MFileException("La directory (vuota) " + f.getAbsolutePath()
							+ " non è cancellabile");
				}
			} else {
				throw new MDirectoryNotEmptyException();
			}
		}
	}

	public static String loadFileAsString(String filename) throws Exception {
		String result = "";
		File file = new File(filename);
		// The stream is closed by loadStreamAsString, which closes the reader wrapping it; this
		// second close acts on a stream that is already closed.
		FileInputStream is = new FileInputStream(file);
		result = loadStreamAsString(is);
		is.close();

		return result;
	}

	private static String loadStreamAsString(InputStream is) throws Exception {
		String result = null;
		// Bytes are decoded with the platform default charset.
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		while (true) {
			String line = reader.readLine();
			if (line == null)
				break;
			// Line breaks are normalized to '\n', and one '\n' always follows the last line. For
			// example, 'a\r\nb' becomes 'a\nb\n'. An empty file gives ''.
			sb.append(line).append("\n");
		}
		reader.close();
		result = sb.toString();
		return result;
	}

	public static String loadWebAppChecksum(String webAppPath) {
		StringBuilder returnString = new StringBuilder();
		try {
			// Reads '<webAppPath>.checksum' and joins its lines with no separator. A missing or
			// unreadable file yields an empty string, because every exception is swallowed.
			String checkSumFileName = webAppPath + ".checksum";
			File checkSumFile = new File(checkSumFileName);
			if (checkSumFile.exists()) {
				BufferedReader br = new BufferedReader(new FileReader(checkSumFile));
				try {
					String line = null;
					while ((line = br.readLine()) != null) {
						returnString.append(line);
					}
				} finally {
					br.close();
				}
			}
		} catch (Exception e) {
		}
		return returnString.toString();
	}

	public static void saveWebAppChecksum(String webAppPath, String checksum) {
		// Pairs with loadWebAppChecksum: the same '<webAppPath>.checksum' file is replaced with
		// the checksum's ASCII bytes.
		File checkSumFile = new File(webAppPath + ".checksum");
		BufferedInputStream bis = null;
		BufferedOutputStream bos = null;
		try {
			byte[] byteArray = checksum.getBytes("ASCII");
			bis = new BufferedInputStream(new ByteArrayInputStream(byteArray));
			String absolutePath = checkSumFile.getAbsolutePath();
			bos = new BufferedOutputStream(new FileOutputStream(absolutePath, false));
			int b = 0;
			while ((b = bis.read()) != -1)
				bos.write(b);
			bis.close();
			bos.close();
		} catch (IOException e) {
			try {
				if (bis != null)
					bis.close();
				if (bos != null)
					bos.close();
			} catch (IOException eClose) {
				throw new RuntimeException(eClose);
			}
			// The streams are closed first; then the IOException is rethrown unchecked.
			throw new RuntimeException(e);
		}
	}

	// ritorna il file che rappresenta il direttorio scompattato
	public static File unzip(File zipFile, File out,
			boolean makeDirectoryNamedAsZip) throws IOException {
		// out must be non-null and zipFile must be an existing regular file; otherwise
		// RuntimeException is thrown before anything is touched.
		if (out == null || !zipFile.isFile()) {
			throw new RuntimeException("Parametri errati unzip");
		}
		File directoryOfUnzip = out;
		if (makeDirectoryNamedAsZip) {
			String filename = zipFile.getName();
			// The name is cut at its last dot, so 'pack.v2.zip' extracts into out/pack.v2. A name
			// with no dot is used as is.
			int pos = filename.lastIndexOf(".");
			if (pos != -1) {
				filename = filename.substring(0, pos);
			}
			directoryOfUnzip = new File(out + File.separator + filename);
		}
		// An existing target is deleted first so every extraction starts empty. If it cannot be
		// fully removed, including when it is a plain file, the method throws before the archive
		// is opened.
		if (directoryOfUnzip.exists()) {
			boolean rmAll = deleteDirectory(directoryOfUnzip);
			if (!rmAll) {
				throw new RuntimeException("Errore cancellazione directory unzip: "
						+ directoryOfUnzip.getAbsolutePath());
			}
		}

		ZipInputStream zin = new ZipInputStream(new BufferedInputStream(new FileInputStream(
				zipFile)));

		try {
			byte buf[] = new byte[8192];
			ZipEntry entry;
			// Computed once and compared with each entry's canonical path below.
			String canonicalUnzipPath = directoryOfUnzip.getCanonicalPath();

			while ((entry = zin.getNextEntry()) != null) {
				String zipEntryName = entry.getName();
				boolean isDir = entry.isDirectory();

				// Backslash separators in entry names become '/', and a trailing '/' marks a
				// folder even when the entry is not flagged as one.
				if (zipEntryName.indexOf("\\") != -1)
					zipEntryName = zipEntryName.replace('\\', '/');

				if (zipEntryName.endsWith("/"))
					isDir = true;

				File f = new File(directoryOfUnzip + File.separator + zipEntryName);

				// le entry non possono uscire dalla directory di destinazione
				String canonicalEntryPath = f.getCanonicalPath();
				// Only the target itself or paths beneath it are accepted. An entry such as '../x'
				// resolves elsewhere and aborts the whole extraction with IOException, leaving the
				// entries already written in place.
				if (!canonicalEntryPath.equals(canonicalUnzipPath)
						&& !canonicalEntryPath.startsWith(canonicalUnzipPath + File.separator)) {
					throw new IOException("Percorso non valido nello zip: " + zipEntryName);
				}

				File fileOrDirectory;

				// For a file entry only its parent is prepared, so files may come before their
				// folder entries, or without them.
				if (isDir)
					fileOrDirectory = f;
				else
					fileOrDirectory = f.getParentFile();

				if (fileOrDirectory.exists()) {
					// A plain file occupying the folder's path makes the extraction fail.
					if (!fileOrDirectory.isDirectory()) {
						throw new FileNotFoundException(
								"Il percorso esiste ma non \u00e8 una directory: "
										+ fileOrDirectory.getAbsolutePath());
					}
				} else {
					fileOrDirectory.mkdirs();
					// Success is judged by isDirectory afterwards, not by the return value of
					// mkdirs.
					if (!fileOrDirectory.isDirectory()) {
						// registra i file aperti dal processo per diagnosticare l'errore
						try {
							String pid = Integer.toString(android.os.Process.myPid());
							String cmd = "lsof | grep " + pid + " > " + out
									+ File.separator + "unzip_log.txt";
							String[] p = { "/system/bin/sh", "-c", cmd };
							// exec starts the shell without waiting for it, so the log may still
							// be incomplete when the exception below is thrown.
							Runtime.getRuntime().exec(p);
						} catch (Exception ie) {
							Log.e(LOG_TAG, Log.getStackTraceString(ie));
						}
						throw new FileNotFoundException("Impossibile creare il percorso: "
								+ fileOrDirectory.getAbsolutePath() + " " + fileOrDirectory.isFile());
					}
				}

				if (!isDir) {
					OutputStream os = new BufferedOutputStream(new FileOutputStream(
							f));

					try {
						int n;
						if (buf == null)
							buf = new byte[8192];
						// read on ZipInputStream stops at the end of the current entry, so each
						// file receives only its own bytes.
						while ((n = zin.read(buf)) != -1)
							os.write(buf, 0, n);
					} finally {
						os.close();
					}
					long dos2time = entry.getTime();
					// getTime returns -1 when the entry has no time, and then the file keeps the
					// time at which it was written.
					if (dos2time > 0)
						f.setLastModified(dos2time);
				}
			}

		} finally {
			// The archive is closed even when an entry fails.
			zin.close();
		}

		return directoryOfUnzip;
	}

	public boolean checkDirectory(String dirName) {
		return new File(dirName).isDirectory();
	}

	public MFileInfo[] checksumDirectory(String dirName) {
		ArrayList<MFileInfo> list = new ArrayList<MFileHandler.MFileInfo>();
		// Errors never propagate: a missing or non-directory path is logged and yields an empty
		// array, and an entry whose checksum throws, such as a subfolder, is logged and skipped.
		try {
			File dir = new File(dirName);
			if (!dir.exists()) {
				// Before the error for a missing path is thrown, the tile menu image folder is
				// created and dirIconePiastrelle is reassigned.
				createTileMenuImageDirectory();
				throw new RuntimeException("Il percorso " + dirName + " non esiste");
			}
			if (!dir.isDirectory()) {
				throw new RuntimeException("Il percorso " + dirName
						+ " non è una directory");
			}
			File[] files = dir.listFiles();
			for (int i = 0; i < files.length; i++) {
				File aFile = files[i];
				String aFileName = aFile.getName();
				String aFilePath = aFile.getAbsolutePath();
				long length = aFile.length();
				try {
					long checksumFile = checksumFile(aFilePath);
					MFileInfo aMFileInfo = new MFileInfo();
					aMFileInfo.fileName = aFileName;
					aMFileInfo.length = length;
					aMFileInfo.checksum = checksumFile;
					list.add(aMFileInfo);
				} catch (Exception e1) {
					MGlobal.writeLogAlways(e1);
				}
			}

		} catch (Exception e) {
			MGlobal.writeLogAlways(e);
		}
		MFileInfo[] fileInfos = list.toArray(new MFileInfo[0]);
		return fileInfos;

	}

	/**
	 * A non-static inner class, so each instance needs an enclosing MFileHandler, as in
	 * checksumDirectory.
	 */
	public class MFileInfo {
		public String fileName = "";
		public long length = 0L;
		public long checksum = 0L;
	}

	public long checksumFile(String fileName) throws IOException {
		File f = new File(fileName);
		if (!f.exists()) {
			throw new FileNotFoundException();
		}
		InputStream is = null;
		long checksm = 0;
		try {
			is = new BufferedInputStream(new FileInputStream(f));
			int b = 0;
			// For each byte b at 1-based position count, (b + count) % 0xffff is added. For
			// example, bytes 0x41 and 0x42 give (65 + 1) + (66 + 2) = 134.
			int count = 1;
			while ((b = is.read()) != -1) {
				checksm += (b + count) % 0xffff;
				count++;
				// Each step adds less than 0xffff, so reducing whenever the total reaches 2^32
				// keeps it within the unsigned 32-bit range.
				if (checksm >= 0x100000000L) {
					checksm %= 0x100000000L;
				}
			}
			is.close();
		} catch (FileNotFoundException e) {
			throw e;
		} catch (IOException e) {
			throw e;
		}
		return checksm;
	}

	public String convertDirectory(String s) {
		MStringBuffer buf = new MStringBuffer();
		char c;
		for (int ii = 0; (ii < s.length()); ii++) {
			c = s.charAt(ii);
			// Every backslash becomes '/', whatever File.separator is.
			if (c == '\\')
				c = '/';
			buf.append(c);
		}
		return buf.toString();
	}

	public String convertDirectoryOld(String s) {
		char sep = File.separatorChar;
		// The other platform's separator is mapped to File.separatorChar. Where that is '/', this
		// has the same effect as convertDirectory.
		char oldSep = (sep == '/') ? '\\' : '/';
		char c;
		MStringBuffer buf = new MStringBuffer();
		for (int ii = 0; (ii < s.length()); ii++) {
			c = s.charAt(ii);
			if (c == oldSep)
				buf.append(sep);
			else
				buf.append(c);
		}
		return buf.toString();
	}

	public int esFile(String fname, int regione) {
		// Gives 0 for directories as well as for missing paths.
		return (existsFile(fname) ? 1 : 0); // ritorna 1 se il file esiste
	}

	public String[] filter2(File[] list, String fil, boolean listdir) {
		ArrayList<String> ret = new ArrayList<String>();

		// An empty pattern means '*.*', which matches every name.
		if (fil.length() == 0)
			fil = "*.*";

		// With listdir true, the result starts with '\..' and matching folders get a '\' prefix
		// while files stay plain. With listdir false, only regular files are kept.
		if (listdir) // se si elencano anche i direttori si aggiunge il padre
			ret.add("\\..");

		for (int ii = 0; (ii < list.length); ii++)
			if (match(list[ii].getName(), fil)) {
				if (listdir) {
					if (list[ii].isDirectory())
						ret.add("\\" + list[ii].getName()); // i direttori hanno
															// il prefisso \
					else
						ret.add(list[ii].getName());
				} else if (list[ii].isFile()) // altrimenti solo i file
					ret.add(list[ii].getName());
			}

		return ret.toArray(new String[0]);
	}

	public File[] filter(File fil[], String pat) {
		ArrayList<File> list = new ArrayList<File>();

		if (pat.length() == 0)
			pat = "*.*";

		// Files and folders alike are kept when their names match, in the original order.
		for (int ii = 0; (ii < fil.length); ii++)
			if (match(fil[ii].getName(), pat))
				list.add(fil[ii]);

		File ret[] = list.toArray(new File[0]);
		return ret;
	}

	public boolean match(String content, String pattern) {
		// Case-insensitive wildcard match. '?' consumes exactly one character. '*' jumps to the
		// next '.' in both the pattern and the name, or to their ends. So '*.txt' matches 'a.TXT'
		// but not 'a.b.txt', because the '*' stops at the first dot of the name.
		int cc = 0, cp = 0; // gli indici di scroll dei caratteri nella stringa e
							// nel pattern
		boolean end = false;
		boolean match = true; // non ancora trovato errore!
		char ch;
		if (pattern.indexOf('.') != -1 && content.indexOf('.') == -1) {
			// With a dotted pattern, 'README' is tested as 'README.', so it matches '*.*' and
			// 'readme.'.
			content += "."; // aggiunge il punto se non c'è
		}
		if (pattern.compareTo("*.*") == 0)
			end = match = true;
		while (!end) {
			// Running out of name before the pattern is a mismatch; for example, 'a??' fails
			// against 'ab'.
			if (cp == pattern.length() || cc == content.length()) {
				if (cc == content.length() && cp != pattern.length())
					match = false;
				break;
			}
			ch = pattern.charAt(cp);
			switch (ch) {
			case '*':
				cp = pattern.indexOf('.', cp);
				if (cp == -1)
					cp = pattern.length();
				cc = content.indexOf('.', cc);
				if (cc == -1)
					cc = content.length();
				break;
			case '?':
				cc++;
				cp++;
				break;
			default:
				if (Character.toLowerCase(ch) == Character.toLowerCase(content
						.charAt(cc))) {
					cc++;
					cp++;
				} else {
					end = true;
					match = false;
				}
			}
			// A fully consumed pattern with name characters left over is a mismatch; for example,
			// 'ab' fails against 'abc'.
			if (cp == pattern.length()) {
				if (cc < content.length())
					match = false;
				end = true;
			}
		}
		return match;
	}

	/**
	 * dimensione del file o, per un direttorio, della somma dei file contenuti.
	 * Se withErrorCodes i casi di errore ritornano valori negativi
	 */
	public static long getFileSize(File f, boolean withErrorCodes) {
		// With withErrorCodes set, the codes are: -1 for null, -2 for missing, -3 for unreadable,
		// -4 for a stack overflow while recursing, and -5 for any other throwable. Without it,
		// every one of these is 0.
		int errStackOverflow;
		int errNotReadable;
		int errNotExists;
		int errNull;
		if (withErrorCodes) {
			errStackOverflow = -4;
			errNotReadable = -3;
			errNotExists = -2;
			errNull = -1;
		} else {
			errStackOverflow = 0;
			errNotReadable = 0;
			errNotExists = 0;
			errNull = 0;
		}
		long size;
		if (f == null) {
			size = errNull;
		} else if (!f.exists()) {
			size = errNotExists;
		} else if (!f.canRead()) {
			size = errNotReadable;
		} else if (f.isFile()) {
			size = f.length();
		} else {
			File[] files = f.listFiles();
			size = 0L;
			for (int ii = 0; files != null && ii < files.length; ii++) {
				File aFile = files[ii];
				long newSize;
				if (aFile.isFile()) {
					if (!aFile.exists()) {
						// Without error codes, a missing or unreadable file leaves the running
						// total unchanged. With them, the total is replaced by the negative code.
						newSize = withErrorCodes ? errNotExists : size;
					} else if (!aFile.canRead()) {
						newSize = withErrorCodes ? errNotReadable : size;
					} else {
						newSize = aFile.length() + size;
					}
				} else {
					try {
						newSize = getFileSize(aFile, withErrorCodes);
						// Only a non-negative subfolder size is added. A negative one replaces the
						// total; for example, 100 followed by an unreadable subfolder gives -3.
						if (newSize >= 0L) {
							newSize += size;
						}
					} catch (Throwable e) {
						if (e instanceof StackOverflowError) {
							newSize = errStackOverflow;
						} else {
							newSize = errStackOverflow - 1;
						}
					}
				}
				size = newSize;
			}
		}
		return size;
	}

	public static String getDatabasesPath() {
		// directory databases accanto alla directory dei file dell'app
		return MGlobal.getActivity().getFilesDir().getParentFile().getAbsolutePath() + "/databases";
	}

	public static String getIconeVideoDir() { // directory delle icone adatta
												// allo sfondo corrente
		return MDisplay.isTipoIconePerSfondoScuro() ? _getIconeVideoScureDir()
				: _getIconeVideoChiareDir();
	}

	public static String _getIconeVideoChiareDir() {
		return dirIconeVideoChiare; // icone per sfondo chiaro
	}

	public static String _getIconeVideoScureDir() {
		return dirIconeVideoScure; // icone per sfondo scuro
	}

	public static String getImgVideoDir() {
		return dirImgVideo;
	}

	public static String getTileMenuImageDirectory() {
		// The folder is created on first use. checksumDirectory can also create it and reassign
		// the field.
		if (dirIconePiastrelle == null) {
			createTileMenuImageDirectory();
		}
		return dirIconePiastrelle;
	}

	public static void createTileMenuImageDirectory() {
		// Recomputes and reassigns the path on every call; mkdir only returns false when the
		// folder already exists.
		dirIconePiastrelle = singleton.convertName(".//iconemenu//");
		File f = new File(dirIconePiastrelle);
		f.mkdir();
	}

	// true when the web app's directory exists or has been made
	public boolean createWebAppDirectory(String webAppPath) {
		File f = new File(webAppPath);
		// mkdirs also creates missing parents. An existing folder returns true without calling it.
		return f.isDirectory() || f.mkdirs();
	}

	private static String getFilePathWithoutOverwrite(String path, String filename) {
		String perhapsOverwritingFilePath = path + File.separator + filename;
		File f = new File(perhapsOverwritingFilePath);
		// Loops until a free name turns up, bumping a numeric suffix before the last dot: 'a.pdf',
		// then 'a_1.pdf', then 'a_2.pdf'. A name with no dot, such as 'notes', goes to 'notes_1'.
		for (;;) {
			if (!f.exists()) {
				break;
			} else {
				int posDot = filename.lastIndexOf(".");
				if (posDot != -1) {
					String name = filename.substring(0, posDot);
					String extension = filename.substring(posDot + 1, filename.length());
					filename = getStringWithNextNumericSuffix(name, "_") + "." + extension;
				} else {
					filename = getStringWithNextNumericSuffix(filename, "_");
				}
				perhapsOverwritingFilePath = path + File.separator + filename;
				f = new File(perhapsOverwritingFilePath);
			}
		}
		return perhapsOverwritingFilePath;
	}

	private static String getStringWithNextNumericSuffix(String nome, String splitChar) {
		String nuovoNome = nome;
		// Splits at the first '_'. If the rest parses as an int it is incremented; otherwise '_1'
		// is appended to the whole name. So 'a_7' gives 'a_8', 'my_file' gives 'my_file_1', and a
		// second call gives 'my_file_1_1', because 'file_1' is not a number.
		int pos = nome.indexOf(splitChar);
		if (pos != -1) {
			String nomePrima = nome.substring(0, pos);
			String nomeDopo = nome.substring(pos + 1, nome.length());
			try {
				int nomeIndex = Integer.parseInt(nomeDopo);
				nomeIndex++;
				nuovoNome = nomePrima + splitChar + nomeIndex;
			} catch (Exception e) {
				nuovoNome = nome + splitChar + "1";
			}
		} else {
			nuovoNome = nome + splitChar + "1";
		}

		return nuovoNome;
	}

	public static String getUniqueFilePath(String nomeUnicoRiconoscibile,
			String extensionComPuntoDavanti) {
		// Appends the current time in milliseconds. For example, '/t/rep' with '.txt' at 12345
		// gives '/t/rep12345.txt'; if that exists, '/t/rep123450.txt', '/t/rep123451.txt' and so
		// on through 99 are tried. When all of them exist, the path ending in 99 is returned.
		String prefix = nomeUnicoRiconoscibile + System.currentTimeMillis();
		String tempPath = prefix + extensionComPuntoDavanti;

		File tempFile = new File(tempPath);
		boolean exists = tempFile.exists();
		if (exists) {
			for (int i = 0; i < 100; i++) {
				tempPath = prefix + i + extensionComPuntoDavanti;
				tempFile = new File(tempPath);
				exists = tempFile.exists();
				if (!exists) {
					break;
				}
			}
		}
		return tempPath;
	}

}
