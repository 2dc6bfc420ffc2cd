/*
 * Hosts the app's full-screen views, keeping a static back stack of earlier views and routing
 * menu, activity-result and permission callbacks to MGlobal.m_Canvas or the static MCanvas
 * handlers. onCreate measures the display and requests storage and camera permissions. It then
 * calls startConnection once per process, guarded by the static isSetContentViewExecuted flag; a
 * later instance reattaches the stored m_CurrentView and re-shows dialogs instead. Each view
 * switch in this class passes through the two-argument setContentView. Dialogs are tracked by hash
 * code in MGlobal as one current plus at most one saved dialog, and releaseResources tears the
 * shared static state down.
 */
package net.brileria.mobiledesk;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.util.ArrayList;

public class MobileDeskActivity extends Activity
{
    /**
     * The _windowFeature flags record what requestWindowFeature returned for each feature, and
     * setContentView reads them after each view change to reapply icons, the custom title and
     * progress.
     */
    private boolean _windowFeatureIndeterminateProgressEnabled = false;
    private boolean _windowFeatureProgressEnabled = false;
    private boolean _windowFeatureLeftIconEnabled = false;
    private boolean _windowFeatureRightIconEnabled = false;
    private boolean _windowFeatureNoTitleEnabled = false;
    private boolean _windowFeatureCustomTitleEnabled = false;
    private boolean _windowFeatureActionBarEnabled = false;
    
    /**
     * Text view from the custom title layout, cached once by setWindowFeatureCustomTitle and kept
     * in step with the title by setTitle.
     */
    private View _windowFeatureCustomTitle = null;
    
    /**
     * Set when onPrepareOptionsMenu returns true and cleared when the options panel closes;
     * openOptionsMenu checks it to decide whether to fall back to a context menu.
     */
    private boolean _isOptionsMenuOpened = false;
    /**
     * True while the options menu is being shown as a context menu, so onCreateContextMenu and
     * onContextItemSelected use the options-menu handlers instead of the canvas small menu.
     */
    private boolean _isContextMenuForOptionsMenu = false;
    
    /**
     * Last view passed to registerForContextMenu, kept so onContextMenuClosed can unregister
     * exactly that view.
     */
    private View _viewRegisteredForContextMenu = null;
    
    /**
     * These statics outlive a single activity instance in the process: a recreated activity finds
     * the previous content view in m_CurrentView and the back stack in m_OldViews, and
     * isSetContentViewExecuted tells onCreate that startup already ran.
     */
    public static MobileDeskActivity m_Activity;
    public static Context m_ApplicationContext;
    public static View m_CurrentView;
    /**
     * Back stack of earlier views with the top at the end; saveOldView pushes without duplicates,
     * getOldView peeks and removeOldView pops.
     */
    private static ArrayList<View> m_OldViews = new ArrayList<View>();
    private static MIntent m_intentWithReturn = new MIntent();
    public static boolean isSetContentViewExecuted = false;
    public static boolean isRequestPermissionsExecuted = false;
        
    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    private static final int PERMISSION_REQUEST_CODE_EXTERNAL_STORAGE_AND_CAMERA = 2;
    
    private static ArrayList activities = new ArrayList();
    
    /**
     * Number of trailing versionCode digits that hold the build number; with 2, a versionCode of
     * 12345 means version 123, build 45.
     */
    private static int APPMANAGER_VERSION_CODE_BUILD_NUMDIGIT = 2;
	
    /**
     * Appends the activity to the static list and logs, for each pair of entries, whether they are
     * the same object together with each one's task id; with n entries it writes n(n-1)/2 lines.
     */
    private void addActivity(Activity activity)
	{
		activities.add(activity);
		
		for(int i = 0; i < activities.size(); i++){
			Activity activity1 = (Activity)activities.get(i);
			for(int j = i; j < activities.size(); j++){
				if(j!=i){
					Activity activity2 = (Activity)activities.get(j);
					String s = (activity1 == activity2)+" "+activity1+":"+activity1.getTaskId()+" "+activity2+":"+activity2.getTaskId();
					MGlobal.writeLog(s);
				}
			}
		}
	}
	
    /**
     * Returns true while an auto-update is in progress, logging the lifecycle event name and
     * showing MGlobal.currentDialog again so it stays visible across lifecycle callbacks.
     */
    private boolean checkIsInsideAutoUpdate(String eventName)
	{
		if(MGlobal.isInsideAutoUpdate) {
			MGlobal.writeLogAlways(eventName+" durante autoaggiornamento");
			
			if(MGlobal.currentDialog != null){
				showCurrentDialog(MGlobal.currentDialog);
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Walks up from the child's parent while that parent still has a parent, installing a logging
	 * hierarchy-change listener on each ViewGroup on the way; the topmost ancestor gets none, and
	 * any listener already set on those groups is replaced.
	 */
	public void attachToGrandParent(View child)
	{
		ViewParent parent = child.getParent();
		if(parent != null) {
			MGlobal.writeLogAlways("Child: "+child+" <- Parent: "+parent);
		}
		while(parent != null && parent.getParent() != null){
			if(ViewGroup.class.isInstance(parent)){
				((ViewGroup)parent).setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener(){
					@Override
					public void onChildViewAdded(View parent, View child) {
						MGlobal.writeLogAlways("Add to '"+parent+"' the child '"+child+"'");
					}

					@Override
					public void onChildViewRemoved(View parent, View child) {
						MGlobal.writeLogAlways("Remove from '"+parent+"' the child '"+child+"'");
					}});
			}
			MGlobal.writeLog("Child: "+parent+" <- Parent: "+parent.getParent());
			parent = parent.getParent();
		}
	}
	
	/**
	 * Reads this package's versionCode and, unless includeBuild is set, drops the trailing build
	 * digits by string truncation: 12345 becomes "123" and then 123. A two-digit versionCode
	 * leaves an empty string and a shorter one gives a negative substring end; those failures,
	 * like a missing package, come out as RuntimeException.
	 */
	private int _getVersionCode(boolean includeBuild)
	{
		try {
			int versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
			int buildNumDigit = APPMANAGER_VERSION_CODE_BUILD_NUMDIGIT;
			if(buildNumDigit > 0
				  && !includeBuild) {
				//le ultime cifre del versionCode sono il numero di build
				String s = versionCode+"";
				s = s.substring(0, s.length()-buildNumDigit);
				versionCode = Integer.parseInt(s);
			}
			return versionCode;
		}
		catch(Exception ex)
		{
			// lancio una eccezione esterna
	        throw new RuntimeException(ex);
		}
	}
	
    /**
     * Centra il titolo
     */
    private void centerTitle()
	{
		// Has an effect only when the window still shows the standard title TextView.
		View view = findViewById(android.R.id.title);
		if(view != null
				&& view instanceof TextView) {	
			TextView textView = (TextView)view;
			textView.setGravity(Gravity.CENTER);
		}
	}
        
    private void changeActionBar()
    {
        int actionBarTitleId = Resources.getSystem().getIdentifier("action_bar_title", "id", "android");
        findViewById(actionBarTitleId);
    }
    
	/**
	 * Attaches a long-press handler to the window title so the options menu can be opened from it;
	 * on API 14 and later it first logs hasPermanentMenuKey, read by reflection through
	 * MCanvas.invokeMethod with errors ignored.
	 */
	private void changeTitleForMenuKeyNotSupported()
	{
		try {
			if(Build.VERSION.SDK_INT >= 14) {
				int sdkVersion = Build.VERSION.SDK_INT;
				ViewConfiguration viewConfiguration = ViewConfiguration.get(m_ApplicationContext);
				try{
					Object result = MCanvas.invokeMethod(viewConfiguration, 
					    										viewConfiguration.getClass(), 
					    										"hasPermanentMenuKey", 
					    										new Object[]{});
				    MGlobal.writeLog("hasPermanentMenuKey: "+result+" (sdk "+sdkVersion+")");
				}catch(Exception ex){}
			}
			// The platform's title_container id is preferred so the whole title bar reacts;
			// getIdentifier returns 0 when the id is unknown, and then the plain title id is used.
			// If no container view is found, the title view itself gets the handler.
			int textViewId = Resources.getSystem().getIdentifier("title_container", "id", "android");
			if(textViewId<=0){
				textViewId = android.R.id.title;
			}
			View titleContainer = findViewById(textViewId);
			
			View titleOrig = findViewById(android.R.id.title);
			final View title = titleContainer != null ? titleContainer : titleOrig;
			
			if(title != null){
				if(titleOrig != null
						&& titleOrig instanceof TextView) {	
					TextView textView = (TextView)titleOrig;
				}
				//pressione lunga sul titolo: apre il menu opzioni
				title.setOnLongClickListener(new View.OnLongClickListener(){
					@Override
					public boolean onLongClick(View view) {
						
						// Only long presses on the chosen title view are consumed; returning true
						// keeps a normal click from following.
						if(view == title) {
							MGlobal.getActivity().openOptionsMenu();
							return true;
						}
						return false;
					}});
			}else{
				MGlobal.writeLog("Title non trovato");
			}
		} catch (Exception e) {
			// Failures here are only logged, so onCreate carries on without the long-press
			// shortcut.
			MGlobal.writeLogAlways(e);
		}
	}

    public boolean checkPermissions() {
    	return checkPermissions( null );
    }
    
    /**
     * Runs the storage check and then the camera check; the camera call sits on the left of && so
     * it runs even when storage failed, letting both messages reach messageBuffer. The result is
     * true only if both pass.
     */
    public boolean checkPermissions(StringBuffer messageBuffer)
    {
    	boolean result = checkPermissionsExternalStorage( messageBuffer );
    	result = checkPermissionsCamera( messageBuffer) && result;
    	return result;
    }

    public boolean checkPermissionsCamera() {
    	return checkPermissionsCamera( null );
    }

    /**
     * Returns false when CAMERA is not granted and then appends "Accesso a fotocamera non
     * consentito." to messageBuffer if one is given, preceded by a space when the buffer already
     * holds text.
     */
    private boolean checkPermissionsCamera(StringBuffer messageBuffer) {
    	
    	String cameraName = "Fotocamera".toLowerCase();
    	
    	boolean camera = _checkPermission(
    		cameraName, 
    		"", 
    		Manifest.permission.CAMERA, 
    		false
    	);
    	
    	String message = "";
    	
    	if(!camera) {
    		message = message + "" + "Accesso a " + cameraName + " non consentito.";
    	}
    	
    	boolean result = message.length() > 0 ? false : true;
    	
    	if(!result
    			&& messageBuffer != null) {    		
	    	if(messageBuffer.length() > 0) {
	    		messageBuffer.append(" ");
	    	}    		
	    	messageBuffer.append(message);
    	}
        return result;
    }
    
    public boolean checkPermissionsExternalStorage() {
    	return checkPermissionsExternalStorage( null );
    }
    
    /**
     * Checks read and write storage permissions separately and builds one message naming what is
     * missing: both denied gives "lettura/scrittura", otherwise only the denied side is named. An
     * empty message means success; a non-empty one is appended to messageBuffer with a separating
     * space when the buffer already holds text.
     */
    private boolean checkPermissionsExternalStorage(StringBuffer messageBuffer)
    {
    	String externalStorageName = "Scheda di memoria".toLowerCase();
    	String separator = "/";
    	String read = "lettura";
    	String write = "scrittura";
    	String readAndWrite = read + separator + write;
    	boolean readOk = _checkPermission(
    		externalStorageName, 
    		read, 
    		Manifest.permission.READ_EXTERNAL_STORAGE, 
    		false
    	);
    	boolean writeOk = _checkPermission(
    		externalStorageName, 
    		write, 
    		Manifest.permission.WRITE_EXTERNAL_STORAGE, 
    		false
    	);
    	
    	String message = "";
    	
    	if(!readOk && !writeOk) {
    		message = message + "" + "Accesso in " + readAndWrite + " a " + externalStorageName + " non consentito.";
    	} else if(!readOk) {
    		message = message + "" + "Accesso in " + read + " a " + externalStorageName + " non consentito.";
    	} else if(!writeOk) {
    		message = message + "" + "Accesso in " + write + " a " + externalStorageName + " non consentito.";
    	}
    	
    	boolean result = message.length() > 0 ? false : true;
    	
    	if(!result
    			&& messageBuffer != null) {    		
	    	if(messageBuffer.length() > 0) {
	    		messageBuffer.append(" ");
	    	}    		
	    	messageBuffer.append(message);
    	}
        return result;
    }
    
    /**
     * Below API 23 permissions are granted at install time, so this returns true there; from 23 on
     * it asks checkPermission for this process's pid and uid and logs the raw result when it is
     * not PERMISSION_GRANTED. Only permission is read; the other arguments are not consulted.
     */
    private boolean _checkPermission(String name, 
    									String detail, 
    									String permission, 
    									boolean silent)
    {
    	boolean allow = true;
    	
        if(Build.VERSION.SDK_INT >= 23) {
			int checkPerm = checkPermission(
				permission,
				android.os.Process.myPid(),
				android.os.Process.myUid()
	        );
	        
	        allow = checkPerm == PackageManager.PERMISSION_GRANTED ? true : false;
	        
	        if(!allow) {
	        	MGlobal.writeLog("Permission " + permission + ": " + checkPerm);
	        }
        }
        return allow;
    }
    
    /**
     * Posts up to two notifications: id 10 opens the uninstall screen for this package, and id 11,
     * only when MGlobal.autoUpdateIntent is set, launches that intent. Distinct request codes 100
     * and 101 keep the two PendingIntents apart. Each Notification built with the constructor only
     * supplies icon, ticker and time to the Builder.
     */
    private void executeDowngrade()
	{
        Intent intent = new Intent(Intent.ACTION_UNINSTALL_PACKAGE);
		Uri uri = Uri.parse("package:" + getPackageName());
		intent.setData(uri);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		String folder = "/mxdesk";
		String fileName = "mxdesk.exe";
		String path = "http://"+MGlobal.server+":"+MGlobal.port+folder+"/"+fileName;
		
		PendingIntent pendingIntent = null;
		
		Notification notification = new Notification(
			android.R.drawable.ic_dialog_alert, 
			"MobileDesk", 
			System.currentTimeMillis()
		);
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		
		int notificationId = 10;
		CharSequence contentTitle = "MobileDesk";
		String contentText = "";
		int requestCode = 100;
		
		
		//passo 1 disinstallazione versione corrente
		contentText = "Passo 1. Premere per disinstallare versione corrente";
		
		pendingIntent = PendingIntent.getActivity(
			this, 
			requestCode, 
			intent, 
			Intent.FLAG_ACTIVITY_NEW_TASK
		);
						
		notification = new Notification.Builder(this).setSmallIcon(notification.icon).setTicker(notification.tickerText)
			.setWhen(notification.when).setContentTitle(contentTitle).setContentText(contentText)
			.setContentIntent(pendingIntent).setAutoCancel(true).build();
		NotificationManager mNotificationManager =
		    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.notify(notificationId, notification);
		
		
		//passo 2 installazione versione richiesta
		if(MGlobal.autoUpdateIntent != null){
			
			Notification notificationInstall = new Notification(
				android.R.drawable.ic_dialog_alert, 
				"MobileDesk", 
				System.currentTimeMillis()
			);
			notificationInstall.flags = notification.flags | Notification.FLAG_AUTO_CANCEL;
			
			notificationId = 11;
			contentText = "Passo 2. Premere per installare versione richiesta";
			requestCode = 101;
			
			pendingIntent = PendingIntent.getActivity(
				this, 
				requestCode, 
				MGlobal.autoUpdateIntent, 
				Intent.FLAG_ACTIVITY_NEW_TASK
			);
							
			notificationInstall = new Notification.Builder(this).setSmallIcon(notificationInstall.icon).setTicker(notificationInstall.tickerText)
				.setWhen(notificationInstall.when).setContentTitle(contentTitle).setContentText(contentText)
				.setContentIntent(pendingIntent).setAutoCancel(true).build();
			
			mNotificationManager.notify(notificationId, notificationInstall);
		}
		
		//si ripubblica la notifica del passo 1 aggiornandone l'orario
		notification.when = System.currentTimeMillis();
		// Posting again under id 10 replaces the earlier step-one notification instead of adding a
		// third one.
		mNotificationManager.notify(10, notification);
	}
    
    private int getDefaultSoftInputAdjust() {
        return WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
    }
    
    public static MIntent getMIntent() {
        return m_intentWithReturn;
    }
    
    /**
     * Peeks at the top of the back stack without removing it; null when empty, which onBackPressed
     * treats as a case for the platform's default back handling.
     */
    private View getOldView()
    {        
        int nOldViews = m_OldViews.size();
        if (nOldViews > 0)
        {
            View view = m_OldViews.get(nOldViews - 1);
            return view;
        }
        else
        {
            return null;
        }
    }
        
    private int getPassViewSoftInputAdjust() {
        return WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN;
    }
    
    public static Context getStaticApplicationContext() {
        return m_ApplicationContext;
    }
    
    @Override
    public ApplicationInfo getApplicationInfo()
    {
    	return super.getApplicationInfo();
    }
    
    public View getContentView(boolean includeScrollView)
    {
    	if(includeScrollView) {
    		return m_CurrentView;
    	}
    	//se la view corrente è uno ScrollView con un solo figlio, restituisce il figlio
    	if(m_CurrentView instanceof ScrollView
    			&& ((ScrollView)m_CurrentView).getChildCount() == 1) {
    		return ((ScrollView)m_CurrentView).getChildAt(0);
    	}
    	return m_CurrentView;
    }
    
    public View getCurrentView()
    {
    	return m_CurrentView;
    }
    
    public int getOrientation()
    {
    	// Returns the default display's rotation as reported by the older Display.getOrientation
    	// call.
    	return ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getOrientation();
    }
    
    public int getTargetSdkVersion()
    {    	
		try {
			return getPackageManager().getPackageInfo(getPackageName(), 0).applicationInfo.targetSdkVersion;
		}
		catch(Exception ex)
		{
			// lancio una eccezione esterna
	        throw new RuntimeException(ex);
		}
    }
    
    /**
     * Reads versionCode from an APK file on disk rather than the installed package; an unparsable
     * file yields null package info, whose dereference, like any other failure, is rethrown as
     * RuntimeException.
     */
    public int getVersionCode(String file)
    {
		try {
			return getPackageManager().getPackageArchiveInfo(file, 0).versionCode;
		}
		catch(Exception ex)
		{
			// lancio una eccezione esterna
	        throw new RuntimeException(ex);
		}
    }
    
    public int getVersionCodeWithBuild() {
    	return _getVersionCode( true );
    }
    
    /**
     * Splits the installed versionCode into version and build parts joined by newSeparator: with
     * two build digits, 12345 and "." give "123.45". A two-digit code gives an empty version part
     * (".45"), while a one-digit code fails in substring and surfaces as RuntimeException.
     */
    public String getVersionCodeWithBuildString(String newSeparator)
    {
		try {
			int versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
			int buildNumDigit = APPMANAGER_VERSION_CODE_BUILD_NUMDIGIT;
			String result = "";
			
			if(buildNumDigit > 0) {				
				String s = versionCode+"";
				
				String first = s.substring(0, s.length()-buildNumDigit);
				String second = s.substring(s.length()-buildNumDigit, s.length());
				
				result = first + newSeparator + second;
			} else {
				result = versionCode+"";
			}
			return result;
		}
		catch(Exception ex)
		{
			// lancio una eccezione esterna
	        throw new RuntimeException(ex);
		}
    }
    
    public int getVersionCodeWithoutBuild() {
    	return _getVersionCode( false );
    }
    
    public String getVersionName()
    {    	
		try {
			return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		}
		catch(Exception ex)
		{
			// lancio una eccezione esterna
	        throw new RuntimeException(ex);
		}
    }
    
    public String getVersionName(String file)
    {
		try {
			return getPackageManager().getPackageArchiveInfo(file, 0).versionName;
		}
		catch(Exception ex)
		{
			// lancio una eccezione esterna
	        throw new RuntimeException(ex);
		}
    }
    
    /**
     * The ad, mx web app and tile menu checks each compare the current view by identity with the
     * view MScreen holds; a current view that is not an MWebView always answers false.
     */
    public boolean isAdVisible()
    {
    	if(getCurrentView() instanceof MWebView) {
    		View adView = MScreen.getAdView();
    		
    		return getCurrentView() == adView;
    	}

		return false;
    }
    
    public boolean isMxWebAppVisible()
    {
    	if(getCurrentView() instanceof MWebView) {
    		View mxWebAppView = MScreen.getMxWebAppView();
    		
    		return getCurrentView() == mxWebAppView;
    	}

		return false;
    }
    
    /**
     * True when the mx web app is either on screen or buried in the back stack, which makes
     * onPrepareOptionsMenu keep the web app menu while another view is shown on top.
     */
    public boolean isMxWebAppVisibleOrOnStack() {
    	return isMxWebAppVisible() || (MScreen.getMxWebAppView() != null && isViewOnStack(MScreen.getMxWebAppView()));
    }
	
    public boolean isTileMenuVisible()
    {
    	if(getCurrentView() instanceof MWebView) {
    		View tileMenuView = MScreen.getTileMenuView();
    		
    		return getCurrentView() == tileMenuView;
    	}

		return false;
    }

    private boolean isWebView(View view)
	{
		return view instanceof WebView || view instanceof MWebView;
	}

	private boolean isWebViewVisible()
	{
		return isWebView(getCurrentView());
	}
	
	private boolean isWindowFeatureActionBarEnabled() {
		return _windowFeatureActionBarEnabled;
	}
	
	private boolean isWindowFeatureCustomTitleEnabled() {
		return _windowFeatureCustomTitleEnabled;
	}
	
	private boolean isWindowFeatureIndterminateProgressEnabled() {
		return _windowFeatureIndeterminateProgressEnabled;
	}
	
	private boolean isWindowFeatureLeftIconEnabled() {
		return _windowFeatureLeftIconEnabled;
	}
	
	private boolean isWindowFeatureProgressEnabled() {
		return _windowFeatureProgressEnabled;
	}
	
	private boolean isWindowFeatureRightIconEnabled() {
		return _windowFeatureRightIconEnabled;
	}
    
    public boolean isViewOnStack(View view)
    {
        return m_OldViews.contains(view);
    }

    /**
     * Routing: code 4 is handled here even when a canvas exists, codes 1 to 3 go to the canvas on
     * a new thread, and other codes go to the canvas when one exists; without a canvas, results
     * other than 4 are only logged. super runs in every case.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
        //requestCode 4: installazione pacchetto (autoaggiornamento)
        //requestCode 1, 2, 3: risultato elaborato dal canvas in un nuovo thread

        MGlobal.writeLog("onActivityResult: "+requestCode+" "+resultCode+" "+data);
        
        if(MGlobal.m_Canvas == null
        		|| requestCode == 4) {
        	
			if(requestCode == 4){
				
				Object pkgInstalledObj = null;
				
				// EXTRA_INSTALL_RESULT is taken from the extras when present, to add the
				// installer's own result to the error text.
				if(data != null) {
					Bundle bundle = data.getExtras();
					
					pkgInstalledObj = bundle != null ? bundle.get(Intent.EXTRA_INSTALL_RESULT) : null;
				}
				
				MGlobal.writeLogAlways("Risultato autoaggiornamento: "+resultCode);
				
				if(resultCode == RESULT_OK) {
					MGlobal.writeLogAlways("Autoaggiornamento completato");
				}
				
				// A cancelled install shows an alert that then exits; RESULT_FIRST_USER builds a
				// longer alert with the return code and, if present, the installer result after a
				// colon. Other result codes are only logged.
				if(resultCode == RESULT_CANCELED) {
					String aggiornamento = "Autoaggiornamento";
					String alert1 = aggiornamento+" client non completato";
					MobileDeskApp.showAlertThenExit(aggiornamento, alert1);
					MGlobal.writeLogAlways("Autoaggiornamento annullato");
				}
				else if(resultCode == RESULT_FIRST_USER) {					
					String alert1 = ""+resultCode;
					if(pkgInstalledObj != null) {
						alert1 += ":"+pkgInstalledObj;
					}
					String alertLog = "Autoaggiornamento";
					
					MGlobal.writeLogAlways("Errore autoaggiornamento: "+alert1);
					
					alertLog += " client non completato";
					
					String alert2 = alertLog;
					alert2 += "\n(codice di ritorno "+alert1+")";
					
					alert2 += "\n\nSi consiglia di controllare impostazioni installazione app.";
					alert2 += "\nSe il problema persiste: ";
					alert2 += "\n1. Disinstallare MobileDesk";
					String fileName = MGlobal.FILE_NAME+"new"+".apk";
					String filePathPublic = MFileHandler.getPublicDirInSDCard()+fileName;
					alert2 += "\n2. Eseguire il file '"+fileName+"'";
					alert2 += " nella cartella '"+MFileHandler.getPackageNameToUseForPublicDirInSdCard()+"'"+" della scheda di memoria";
					MobileDeskApp.showAlertThenExit("Autoaggiornamento", alert2);
				}
				
				// Whatever the outcome, the auto-update state ends here, so
				// checkIsInsideAutoUpdate stops re-showing the dialog and a later update starts
				// without a stale intent.
				MGlobal.isInsideAutoUpdate = false;
				MGlobal.autoUpdateIntent = null;
				
			}
			else {
				MGlobal.writeLogAlways("ActivityResult non gestito");
				MCanvas.logOnActivityResult(requestCode, resultCode, data);
			}
        }
        else if(requestCode == 1
        		|| requestCode == 2 	
		    	|| requestCode == 3) {
        	
        	MGlobal.m_Canvas.onActivityResultNewThreadWithSynch(requestCode, resultCode, data);
        }
        else{
        	MGlobal.m_Canvas.onActivityResult(requestCode, resultCode, data);
        }
        
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    /**
     * Goes back one view on the static stack. An MWebView may refuse: when hideOnBackPressed
     * returns false nothing changes and the stack is untouched. A plain WebView is destroyed
     * before the switch. With an empty stack the platform default back handling runs.
     */
    @Override
    public void onBackPressed()
    {
    	final View view = getOldView();
    	
    	if (view != null) {
    	
	        if (isWebViewVisible())
			{
	            if (m_CurrentView instanceof MWebView)
	            {
	            	MWebView webView = (MWebView) m_CurrentView;
					if(webView.hideOnBackPressed()) {
						webView.destroy();
						setContentView(view);
						removeOldView();
	            	}
	            }
	            else
	            {
		            WebView webView = (WebView) m_CurrentView;
		            webView.destroy();
		            setContentView(view);
		            removeOldView();
	            }
	        }
			else
	        {
            	setContentView(view);
            	removeOldView();
        	}
	        
	        // Returning to MScreen.getLayout gives the canvas focus again so key input reaches it.
	        if(m_CurrentView == MScreen.getLayout()) {
	        	View canvas = MScreen.getCanvas();
	        	if(canvas != null){
	        		canvas.requestFocus();
	        	}
	        }
    	} else {
    		super.onBackPressed();
    	}
    }
    
    /**
     * When the context menu stands in for the options menu, selection goes to
     * onOptionsItemSelected; otherwise the canvas is told and the default handler decides the
     * return value.
     */
    @Override
	public boolean onContextItemSelected(MenuItem item)
    {
        boolean result;
        
        if(_isContextMenuForOptionsMenu) {
        	result = onOptionsItemSelected(item);
        } else {
	        if(MGlobal.m_Canvas != null) {
	        	MGlobal.m_Canvas.onContextItemSelected(item);
	        }
	        
	        result = super.onContextItemSelected(item);
        }

        return result;
    }
    
	/**
	 * Leaves options-menu mode and unregisters the view that showOptionsMenuAsContextMenu
	 * registered, so a later long press on that view no longer opens a context menu; errors are
	 * ignored.
	 */
	@Override
	public void onContextMenuClosed(Menu menu)
	{
		try {
			_isContextMenuForOptionsMenu = false;
			unregisterForContextMenu();
		} catch(Exception ex) {
			
		}
	}

    @Override
    public void onCreate(Bundle savedInstanceState)
	{
    	try {
	        super.onCreate(savedInstanceState);
	        
	        // Static references are set first because changeTitleForMenuKeyNotSupported, called
	        // below, reads m_ApplicationContext.
	        m_Activity = this;
	        m_ApplicationContext = this;
	        
	        // The new handler keeps the previous default handler and falls back to it when its own
	        // handling throws.
	        Thread.setDefaultUncaughtExceptionHandler(
				new MUncaughtExceptionHandler(Thread.getDefaultUncaughtExceptionHandler())
		    );
	        
	        MGlobal.updateDirInstall();
	        MGlobal.updateSettingsFromIni();
	        
	        checkIsInsideAutoUpdate("onCreate()");
	        
			// requestWindowFeature only works before content is added, so the feature is requested
			// before any setContentView in this method.
			requestWindowFeatureIndeterminateProgress();
			
			changeTitleForMenuKeyNotSupported();
	        
	        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
	
	        Display display = wm.getDefaultDisplay();
	        
	        int orientation = display.getOrientation();
			
			MGlobal.fullScreenWidth = display.getWidth();
			MGlobal.fullScreenHeight = display.getHeight();
			MGlobal.screenWidth = MGlobal.fullScreenWidth;
			MGlobal.screenHeight = MGlobal.fullScreenHeight;
			
	        DisplayMetrics metrics = new DisplayMetrics();
	        display.getMetrics(metrics);
	        float fXDpi = metrics.xdpi;
	        float fYDpi = metrics.ydpi;
	        // Physical size from pixels and dpi: 720×1280 px at 320 dpi on both axes gives 2.25 by
	        // 4.0 inches and a diagonal of about 4.59 inches.
	        float fWidthInches = MGlobal.fullScreenWidth / metrics.xdpi;
	        float fHeightInches = MGlobal.fullScreenHeight / metrics.ydpi;
	        double diagonal = Math.sqrt(Math.pow(fWidthInches, 2) + Math.pow(fHeightInches, 2));
        	MGlobal.widthInInches = fWidthInches;
	        MGlobal.heightInInches = fHeightInches;
	        MGlobal.diagonalInInches = diagonal;
	        
	        double diagonalInCentimetres = Math.sqrt(Math.pow(fWidthInches*2.54f, 2) + Math.pow(fHeightInches*2.54f, 2));
	        	        
	        // A zero height means none is configured; at 320 dpi the default works out to
	        // (int)(320*0.4) = 128 px. ReferenceView can later replace it with a measured button
	        // height.
	        if(MGlobal.buttonHeight == 0){
	        	//default per i pulsanti: 0.4 di pollice, per poter essere toccati con un dito
	        	MGlobal.buttonHeight = (int)(fXDpi * 0.4);
	        }
	        
	        MGlobal.calculateButtonsDimension();
	        
	        // The startup view uses pan mode, the same mode returnToPassView and
	        // setContentViewAndWindowSoftInputAdjust apply to MScreen.getLayout.
	        setWindowSoftInputAdjust(getPassViewSoftInputAdjust());
	        
	        // First instance in the process creates the application object and starts up; a later
	        // instance, with the flag already set, takes the else branch and reuses the stored
	        // view.
	        if (!isSetContentViewExecuted)
	        {
	        	try
	        	{
		            MGlobal.application = new MobileDeskApp();
		            
		            // The connection starts when storage and camera are already granted, or during
		            // an auto-update regardless of permissions; otherwise permissions are
		            // requested at most once per process and startConnection is left to
		            // onRequestPermissionsResult.
		            if(checkPermissions()
		            	|| MGlobal.isInsideAutoUpdate) {
			            startConnection();
		            }
		            else {
						if(!isRequestPermissionsExecuted) {
							requestPermissionsExternalStorageAndCamera(new String[]{ 	
									Manifest.permission.READ_EXTERNAL_STORAGE,
					    			Manifest.permission.WRITE_EXTERNAL_STORAGE,
					    			Manifest.permission.CAMERA
								}
							);
							
							isRequestPermissionsExecuted = true;
						}
		            }
	        	}
	        	catch(Throwable ex)
	        	{
	                // Startup errors show the collected log and the stack trace in a dialog
	                // instead of ending the activity.
	                String log = MLogger.getLog();
	                AlertDialog dialog = new AlertDialog.Builder(this).create();
	                dialog.setMessage(log + "\n" + Log.getStackTraceString(ex));
	                showCurrentDialog(dialog);
	        	}
	        }
	        else
	        {
                ((ViewGroup)m_CurrentView.getParent()).removeView(m_CurrentView);
                
                // A later instance reuses the previous view: it is first detached from the old
                // window's parent, because a view that still has a parent cannot be added again,
                // then set as content on this window.
                if (!(m_CurrentView instanceof MWebView)) {
                    setContentView(m_CurrentView);
                }
                else {
                    setContentView(m_CurrentView);
                }

	            // The saved dialog is shown before the current one so the current one ends up on
	            // top, and neither dismisses the other because dismissPrevious is false.
	            Dialog currentDialog = MGlobal.currentDialog;
	            
	            if (currentDialog != null)
	            {
	            	Dialog savedDialog = MGlobal.savedDialog;
	            	
		            if(savedDialog != null) {
		            	showCurrentDialog(savedDialog, false);
		            }
		            
		            showCurrentDialog(currentDialog, false);
	            }
	        }
		}
		catch(Throwable ex)
		{
			// Any failure in onCreate is logged and shown through showAlertThenExit with the stack
			// trace.
			String stackTrace = Log.getStackTraceString(ex);
			MGlobal.writeLog(stackTrace);
			
			MobileDeskApp.showAlertThenExit("MobileDesk", stackTrace);
		}
	}
    
    /**
     * In options-menu mode the context menu is filled by onPrepareOptionsMenu and cleared when
     * that returns false; otherwise the canvas supplies its small menu.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info)
    {
        super.onCreateContextMenu(menu, view, info);
        
        if(_isContextMenuForOptionsMenu) {
        	
        	boolean showMenu = onPrepareOptionsMenu(menu);
        	
        	if(!showMenu) {
                menu.clear();
            }
        } else {
	        if(MGlobal.m_Canvas != null)
	        {
	            MGlobal.m_Canvas.prepareSmallMenu(menu);
	        }
        }
    }
    
	/**
	 * showCurrentDialog passes the dialog's hash code to showDialog, and this returns
	 * MGlobal.currentDialog for that id. The platform keeps a created dialog per id until
	 * removeDialog, which dismissCurrentDialog calls.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{	
		if (id == MGlobal.currentDialogId) {
			return MGlobal.currentDialog;
		}
		return null;
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu)
    {        
    	return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy()
    {
		MGlobal.writeLogActivityState("onDestroy() "+isFinishing());

        super.onDestroy();
        
        // A saved dialog still showing is dismissed after super.onDestroy, with any error ignored.
        try{
	        if(MGlobal.savedDialog != null
	        		&& MGlobal.savedDialog.isShowing()) {
	        	MGlobal.savedDialog.dismiss();
	        }
        }catch(Throwable th){}
	}
    
    @Override
	public boolean onMenuItemSelected(int featureId, MenuItem item)
    {
		return super.onMenuItemSelected(featureId, item);
	}
	
	/**
	 * Item handling goes to the canvas when one exists, else to the static MCanvas handler; the
	 * default result is returned either way.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
    {
		if(MGlobal.m_Canvas != null)
	    {
		    MGlobal.m_Canvas.onOptionsItemSelected(item);
	    }
	    else
	    {
	        MCanvas.onOptionsItemSelectedStatic(item);
	    }

        return super.onOptionsItemSelected(item);
    }
	
	@Override
	public void onOptionsMenuClosed(Menu menu)
	{
		super.onOptionsMenuClosed(menu);
		
		_isOptionsMenuOpened = false;
	}

	@Override
    protected void onPause()
    {
		MGlobal.writeLogActivityState("onPause() "+isFinishing());
		super.onPause();
	}
    
	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
	}

    /**
     * Picks which menu MCanvas builds: none while the ad view is shown, the mx web app menu when
     * that app is visible or stacked, then the tile menu, then the main menu; without a canvas the
     * static menu is built.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {	
    	boolean result = false;
    	
    	if(MGlobal.m_Canvas != null)
        {
    		if(!isAdVisible()) {
				//se siamo all'interno di mxWebApp
    			if(isMxWebAppVisibleOrOnStack())
    			{
    				MCanvas.prepareRightMenu(menu, false, true);
					result = true;
    			} else if(isTileMenuVisible()) {
					//..altrimenti, allora richiediamo il menu di TileMenu
    				MCanvas.prepareRightMenu(menu, false, false, true);
					result = true;
				} else {
					//..altrimenti, allora richiediamo il menu di MobileDesk
					MCanvas.prepareRightMenu(menu, true);
					result = true;
				}
    		}
        }
        else
        {
        	MCanvas.prepareRightMenu(menu, false);
        	result = true;
        }
    	
    	// The app's choice and the default result are reconciled: when they differ the app's value
    	// wins, and when they agree that value is returned. _isOptionsMenuOpened is set whenever
    	// the returned value is true.
    	boolean defaultBehavior = super.onPrepareOptionsMenu(menu);
    	if(defaultBehavior != result) {
    		if(result) {
    			//il menu è stato preparato dall'app: si mantiene il risultato dell'app
				_isOptionsMenuOpened = true;
    		}
    	} else {
    		if(defaultBehavior) {
				_isOptionsMenuOpened = true;
    		}
    		result = defaultBehavior;
    	}
    	
    	return result;
    }
    
    /**
     * Handles only the storage-and-camera request. For each denied permission it asks whether a
     * rationale may still be shown; nextAllowed stays true only if each denied one can still be
     * asked again, and shutdownMobileDesk records that something was denied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
    		String permissions[],
    		int[] grantResults)
	{
    	if(requestCode == PERMISSION_REQUEST_CODE_EXTERNAL_STORAGE_AND_CAMERA){
    		
    		if(grantResults != null
    				&& grantResults.length > 0) {
    			
    			boolean[] resultsPostRequest = new boolean[grantResults.length];
    			boolean nextAllowed = true;
    			boolean shutdownMobileDesk = false;
    			
    			for(int iResult = 0; iResult < grantResults.length; iResult++) {
    				int position = iResult+1;
    				MGlobal.writeLog(position+". "
    						+permissions[iResult]+": "+grantResults[iResult]);
    				
    				boolean notifyRationale = grantResults[iResult] == PackageManager.PERMISSION_DENIED;
    				if(notifyRationale) {
						resultsPostRequest[iResult] = shouldShowRequestPermissionRationale_2(permissions[iResult]);
    					
    					nextAllowed = nextAllowed && resultsPostRequest[iResult];
    					shutdownMobileDesk = true;
    				}
    			}
    			
    			// The connection step is wrapped so it can either run at once or be handed to the
    			// OK dialog.
    			Runnable connect = new Runnable(){
					@Override
					public void run() {
						startConnection();
					}};
    				    			
    			
    			// With all permissions granted, or with a denial for which no rationale may be
    			// shown, connect runs directly. When each denied permission can still be asked
    			// again, the permissions are checked anew and, if still missing, a warning naming
    			// storage, camera or both is shown with connect passed to the dialog.
    			if(shutdownMobileDesk) {
					if(nextAllowed) {
						
						StringBuffer buffer = new StringBuffer();
						
						boolean externalStorage = checkPermissionsExternalStorage( buffer );
						boolean camera = checkPermissionsCamera( buffer );

						boolean allowed = externalStorage && camera;
						
						if(!allowed) {
							buffer.append("\n\nAttenzione \n\nSenza consenso all'uso della ");
							
							if(!externalStorage && !camera) {
								buffer.append(
									"Scheda di memoria".toLowerCase()
								);
								buffer.append(" e della ");
								buffer.append(
									"Fotocamera".toLowerCase()
								);
							} else if( !externalStorage ) {
								buffer.append(
										"Scheda di memoria".toLowerCase()
								);
							} else if( !camera ) {
								buffer.append(
										"Fotocamera".toLowerCase()
								);
							} else {
								buffer.append(
									"..."
								);
							}
							
							buffer.append(" alcune funzionalità dell'applicazione MobileDesk saranno limitate.");
							
							String title = "MobileDesk";
							String message = buffer.toString();
							
							MGlobal.application.showOkDialogInUiThread(
								title, 
								message, 
								connect
							);
						}
					} else {
						connect.run();
					}
				} else {
					connect.run();
				}
    		}
    		else {
                // Null or empty results are only logged, and no connection is started from here.
                if(grantResults == null) {
                	MGlobal.writeLog("request permissions results: array null");
                }
                else if(grantResults.length == 0) {
                	MGlobal.writeLog("request permissions results: array empty");
                }
                else {
                	MGlobal.writeLog("request permissions results: "+grantResults);
                }
                
			}
    	}
	}
    
    @Override
	protected void onRestart()
	{
		MGlobal.writeLogActivityState("onRestart()");
		
		// Like onStart and onResume, re-shows the current dialog while an auto-update runs, before
		// the super call.
		checkIsInsideAutoUpdate("onRestart()");
		
		super.onRestart();
	}
	
    @Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		MGlobal.writeLogActivityState("onRestoreInstanceState(): " + savedInstanceState);
		super.onRestoreInstanceState(savedInstanceState);
	}
      
    @Override
	protected void onResume()
	{
		MGlobal.writeLogActivityState("onResume()");
		
		checkIsInsideAutoUpdate("onResume()");

		super.onResume();
	}
	
    @Override
	public void onSaveInstanceState(Bundle bundle)
	{
		MGlobal.writeLogActivityState("onSaveInstanceState(): " + bundle);
		super.onSaveInstanceState(bundle);
	}

	@Override
    protected void onStart()
    {		
		MGlobal.writeLogActivityState("onStart()");
		
		checkIsInsideAutoUpdate("onStart()");

		super.onStart();
	}

    @Override
    protected void onStop()
    {
		MGlobal.writeLogActivityState("onStop() "+isFinishing());
		super.onStop();
	}
    
    @Override
    public void openContextMenu(View view)
    {
    	super.openContextMenu(view);
    }
    
    /**
     * After the platform attempt, if onPrepareOptionsMenu did not mark the menu as opened, the
     * same items are offered as a context menu on the current view.
     */
    @Override
	public void openOptionsMenu()
    {
    	super.openOptionsMenu();
    	
    	if(!_isOptionsMenuOpened) {
    		showOptionsMenuAsContextMenu();
    		
    		_isOptionsMenuOpened = false;
    	}
    }
    
    public void refreshTitle() {
		setTitle(getTitle());
	}
	
	/**
	 * Remembers the view so the argument-less unregisterForContextMenu can undo exactly this
	 * registration.
	 */
	@Override
	public void registerForContextMenu(View view)
	{
		_viewRegisteredForContextMenu = view;
		super.registerForContextMenu(view);
	}
	
    /**
     * Clears the shared static state: canvas, parser and dispatcher release their own resources
     * before their references are dropped, and application.parser is cleared before application
     * itself. Resetting isSetContentViewExecuted makes the next onCreate run full startup. Socket
     * close errors are ignored so the session reference is still cleared.
     */
    private void releaseResources()
    {
    	m_Activity = null;
        m_ApplicationContext = null;
        m_CurrentView = null;
        isSetContentViewExecuted = false;
        MGlobal.m_Canvas.releaseResources();
        MGlobal.m_Parser.releaseResources();
        MGlobal.m_Dispatcher.releaseResources();
        MGlobal.m_Dispatcher = null;
        MGlobal.m_Parser = null;
        MGlobal.application.parser = null;
        MGlobal.application = null;
        MScreen.releaseResources();
        MGlobal.m_Canvas = null;
        if (MGlobal.currentSession != null) {
        	try {
        		MGlobal.currentSession.getSocket().close();
        	}
        	catch (Exception exc) {
        	}
        	MGlobal.currentSession = null;
        }
        MGlobal.currentDialog = null;
        MGlobal.currentDialogId = 0;
    }
	
	/**
	 * Older back handling: switches to the top stacked view without asking the web view, destroys
	 * a plain WebView but not an MWebView, shows and cancels an empty ProgressDialog, then pops
	 * the stack.
	 */
	private void onBackPressedOld()
	{
        WebView aWebView = null;
        MWebView aMWebView = null;

        if (m_CurrentView instanceof MWebView)
        {
	        aMWebView = (MWebView) m_CurrentView;
	        aWebView = null;
        }
        else if (m_CurrentView instanceof WebView)
        {
	        aMWebView = null;
	        aWebView = (WebView) m_CurrentView;
        }

        setContentView(getOldView());

        if ((aMWebView != null) || (aWebView != null))
        {
        	if (aMWebView == null)
        	{
	            aWebView.destroy();
        	}

            ProgressDialog progressDialog = ProgressDialog.show(MGlobal.getActivity(), "", "");
            progressDialog.show();
            progressDialog.cancel();
        }

        removeOldView();
	}
    
    /**
     * Pops the top of the back stack, returning null when it is empty.
     */
    private View removeOldView()
    {
    	int nOldViews = m_OldViews.size();
        if (nOldViews > 0)
        {
            View view = m_OldViews.remove(nOldViews - 1);
            return view;
        }
        else
        {
            return null;
        }
    }
    
	private void requestPermissionsExternalStorageAndCamera(String[] arrayPermissions)
	{
		if(Build.VERSION.SDK_INT >= 23) {
			//invocazione per reflection: il metodo esiste solo da API 23
			try{
				Method thisMethod = getClass().getMethod(
			    	"requestPermissions",             
					new Class[] {               
						String[].class, 
						Integer.TYPE           
					}
				);
				
				// The call passes the permission array and the fixed request code; any exception
				// from lookup or invocation is ignored, in which case no request is made and no
				// onRequestPermissionsResult follows.
				thisMethod
				    .invoke(
				       this,        
				       new Object[] {     
				    	arrayPermissions, 
				    	PERMISSION_REQUEST_CODE_EXTERNAL_STORAGE_AND_CAMERA    
				       }
				    );
			}catch (Exception ex) {}
		}
	}

	/**
	 * Reflective call to shouldShowRequestPermissionRationale; false below API 23 or when the call
	 * fails, which onRequestPermissionsResult handles like a denial that cannot be asked again.
	 */
	private boolean shouldShowRequestPermissionRationale_2(String permission)
	{
		if(Build.VERSION.SDK_INT >= 23) {

			try{
				Method thisMethod = getClass().getMethod(
			    	"shouldShowRequestPermissionRationale",             
					new Class[] {               
						String.class
					}
				);
				
				Object result = thisMethod
				    .invoke(
				       this,        
				       new Object[] {
				    	  permission     
				       }
				    );
				
				return (Boolean)result;
			}catch (Exception ex) {}
		}
		
		return false;
	}
	
	/**
	 * Each requestWindowFeature helper stores the platform's answer in the matching flag; like any
	 * window feature request it has to run before content is set.
	 */
	private void requestWindowFeatureActionBar() {
		
		if(Build.VERSION.SDK_INT >= 11){
			_windowFeatureActionBarEnabled = requestWindowFeature( Window.FEATURE_ACTION_BAR );
		} else {
			MGlobal.writeLog("ActionBar non supportata (sdk "+Build.VERSION.SDK_INT+")");
		}
	}
	
	/**
	 * Abilita l'opzione di utilizzare un titolo personalizzato.
	 * 
	 * @see <code>setWindowFeatureCustomTitle()</code>
	 */
	private void requestWindowFeatureCustomTitle() {
		_windowFeatureCustomTitleEnabled = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
	}
	
	private void requestWindowFeatureIndeterminateProgress() {
		_windowFeatureIndeterminateProgressEnabled = requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
	}
	
	private void requestWindowFeatureLeftIcon() {
		_windowFeatureLeftIconEnabled = requestWindowFeature(Window.FEATURE_LEFT_ICON);
	}
	
	private void requestWindowFeatureNoTitle() {
		_windowFeatureNoTitleEnabled = requestWindowFeature(Window.FEATURE_NO_TITLE);
	}
	
	private void requestWindowFeatureOptionsPanel() {
		boolean value = requestWindowFeature( Window.FEATURE_OPTIONS_PANEL );
		Log.e("MobileDesk", "FEATURE_OPTIONS_PANEL: "+value);
	}
	
	private void requestWindowFeatureProgress() {
		_windowFeatureProgressEnabled = requestWindowFeature(Window.FEATURE_PROGRESS);
	}
	
	private void requestWindowFeatureRightIcon() {
		_windowFeatureRightIconEnabled = requestWindowFeature(Window.FEATURE_RIGHT_ICON);
	}
	
    /**
     * Copies the current dialog into the saved slot, but only when one is current, since id 0
     * means none.
     */
    private void saveCurrentDialog()
	{
			if(MGlobal.currentDialogId != 0) {
				setSavedDialog(MGlobal.currentDialogId,
					MGlobal.currentDialog
				);
			}
	}
	
    /**
     * Pushes only if the view is not already stacked, so a view appears at most once in the back
     * stack.
     */
    private void saveOldView(View view)
    {
    	if(!isViewOnStack(view)) {
            m_OldViews.add(view);
    	}
    }
    
    @Override
    public void setContentView(View view) {
        setContentView(view, false);
    }
    
    /**
     * Order matters here: the layer type is fixed before the view is attached, the keyboard is
     * hidden from the outgoing view, the outgoing view is optionally pushed, then the platform
     * call runs and window feature icons, title and progress are reapplied. m_CurrentView is
     * updated last, so the steps above still see the outgoing view.
     */
    public void setContentView(View view, boolean saveOldView)
    {						
  			setLayerTypeBeforeAttachViewToWindow( view );

        	//must be before overwrite m_CurrentView
        	if(m_CurrentView != null) {
        		MGlobal.application.hideSoftKeyboard(m_CurrentView);
        	}
        	
			if(saveOldView) {
	           saveOldView(m_CurrentView);
			}
           
            super.setContentView(view);
            
           	if(MGlobal.getActivity().isWindowFeatureLeftIconEnabled()) {
           		MGlobal.getActivity().getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.icon);
           	}
           	
           	if(MGlobal.getActivity().isWindowFeatureRightIconEnabled()) {
           		MGlobal.getActivity().getWindow().setFeatureDrawableResource(Window.FEATURE_RIGHT_ICON, R.drawable.icon);
           	}
           	
           	if(MGlobal.getActivity().isWindowFeatureCustomTitleEnabled()){
           		setWindowFeatureCustomTitle();
           	}
           	
           	if(MGlobal.getActivity().isWindowFeatureProgressEnabled()){
           		getWindow().setFeatureInt(Window.FEATURE_PROGRESS, 5*1000);
           	}
           	
            m_CurrentView = view;
            
            MobileDeskActivity.isSetContentViewExecuted = true;
    }
    
    /**
     * Switches view and picks the keyboard mode: pan for MScreen.getLayout, resize for any other
     * view; failures while adjusting are ignored.
     */
    public void setContentViewAndWindowSoftInputAdjust(View view)
    {
    	setContentView(view);
    	try {
    		setWindowSoftInputAdjust(view == MScreen.getLayout() ? getPassViewSoftInputAdjust()
    				: getDefaultSoftInputAdjust());
    	} catch(Exception ex) {}
    }
    
    /**
     * The id is the dialog's hash code as set by showCurrentDialog; 0 means there is no current
     * dialog.
     */
    public void setCurrentDialog(int currentDialogId, Dialog currentDialog)
    {
    	MGlobal.currentDialogId = currentDialogId;
    	MGlobal.currentDialog = currentDialog;
    }
    
    /**
     * From API 11 on, turns on window hardware acceleration once and puts non-web views on a
     * software layer, leaving WebView and MWebView to draw with hardware. It is called before
     * super.setContentView so the layer type is set before the view is attached.
     */
    @SuppressLint("NewApi")
	private void setLayerTypeBeforeAttachViewToWindow(View view)
    {
        if(MGlobal.isAndroidGTE(11)) {
        	
			Window window = getWindow();
			WindowManager.LayoutParams params = window.getAttributes();
        	
			int enableHardwareAccelerationFlag = 
				WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED;
			
			if((params.flags & enableHardwareAccelerationFlag) == 0) {
				window.setFlags(enableHardwareAccelerationFlag, enableHardwareAccelerationFlag);
			}
			
			if(!isWebView(view)) {
				if(view.getLayerType() != View.LAYER_TYPE_SOFTWARE) {
					view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
				}
			}
        }
    }
    
    public static void setMIntent(MIntent arg_MIntent)
    {
    	m_intentWithReturn = arg_MIntent;
    }
    
    public void setSavedDialog(int savedDialogId, Dialog savedDialog)
    {
    	MGlobal.savedDialogId = savedDialogId;
    	MGlobal.savedDialog = savedDialog;
    }
    
	@Override
	public void setTitle(CharSequence title)
	{
		super.setTitle(title);
		if(_windowFeatureCustomTitle != null
				&& _windowFeatureCustomTitle instanceof TextView) {
			((TextView)_windowFeatureCustomTitle)
				.setText(title);
		}
	}
	
	@Override
	public void setTitleColor(int textColor)
	{
		super.setTitleColor(textColor);
	}
	
	/**
	 * Installs R.layout.title as the custom title and caches its title_text view; once cached it
	 * does nothing more. If the view is not found the field stays null and the next setContentView
	 * tries again.
	 */
	private void setWindowFeatureCustomTitle()
	{	
		if(_windowFeatureCustomTitle == null) {
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);
	        View customTitle = findViewById(R.id.title_text);

	        if(customTitle != null){
	        	_windowFeatureCustomTitle = customTitle;
	        	setTitle( getTitle() );
	        }
		}
	}
	
    /**
     * The mask keeps only the adjust bits of softInputMode; XOR with the masked value clears
     * exactly those bits and OR puts the requested value in their place, leaving the state bits
     * alone. If the mode holds a state S plus RESIZE and PAN is requested, the result is S plus
     * PAN. The window is updated only when the adjust value changes.
     */
    public void setWindowSoftInputAdjust(int softInputAdjust){
    	int softInputMode = getWindow().getAttributes().softInputMode;
    	int sizeMask = 0x000000F0;
    	int initialSoftInputAdjust = softInputMode & sizeMask;
    	
    	softInputMode = softInputMode ^ initialSoftInputAdjust;
    	softInputMode = softInputMode | softInputAdjust;
    	if(softInputAdjust != initialSoftInputAdjust) {
    		getWindow().setSoftInputMode(softInputMode);
    	}
    }
    
    private void showDisplayProperties()
	{
        MGlobal.writeLog(MGlobal.getDisplayInfo());
    }
    
    /**
     * Shows a dialog with one level of stacking. If a dialog is current and another is already
     * saved, the new one is dropped; otherwise the current one moves to the saved slot unless it
     * is a temporary MFileTransferDialog, and the new dialog becomes current.
     */
    public void showCurrentDialog(Dialog arg_Dialog)
    {
    	if(MGlobal.currentDialogId != 0) {
    		boolean _temporary = false;
    		
    		if(MGlobal.currentDialog instanceof MFileTransferDialog) {
    			_temporary = ((MFileTransferDialog)MGlobal.currentDialog).isTemporary();
    		}
    		
    		//c'è già un dialog salvato: non si mostra il nuovo per non perdere quello salvato
    		if(MGlobal.savedDialogId != 0) {
    			return;
    		}
    		
    		if(!_temporary) {
    			saveCurrentDialog();
    		}
    	}
        
    	showCurrentDialog(arg_Dialog, true);
    }
    
    /**
     * Uses the hash code as dialog id. The previous dialog is dismissed only when dismissPrevious
     * is set, it differs from the new one and it is not the saved dialog, so a saved dialog stays
     * open beneath. The id is stored before showDialog so onCreateDialog can return the matching
     * dialog.
     */
    private void showCurrentDialog(Dialog arg_Dialog, boolean dismissPrevious)
    {
    	if(arg_Dialog != null)
        {            
            int aIDDialog = arg_Dialog.hashCode();

            if ((MGlobal.currentDialogId != 0)
            		&& (MGlobal.currentDialogId != aIDDialog)
            		&& MGlobal.currentDialogId != MGlobal.savedDialogId)
            {
            	if(dismissPrevious) {
            		dismissCurrentDialog(MGlobal.currentDialog);
            	}
            }

        	setCurrentDialog(aIDDialog, arg_Dialog);

        	showDialog( aIDDialog );
        }
    }
    
    /**
     * Removes the cached dialog for this id and dismisses it if still showing, ignoring errors.
     * With a saved dialog present, dismissing the saved one keeps the current one and dismissing
     * any other promotes the saved one; the saved slot is emptied either way. Without one, no
     * dialog remains current.
     */
    public void dismissCurrentDialog(DialogInterface dialogInterface)
    {
    	int aIDDialog = dialogInterface.hashCode();
    	
    	removeDialog(aIDDialog);
    	
    	try {
    		if(dialogInterface instanceof Dialog
    				&& ((Dialog)dialogInterface).isShowing()) {
    			((Dialog)dialogInterface).dismiss();
    		}
    	} catch(Throwable th) {}
    	
    	//se c'è un dialog salvato, lo si ripristina come corrente
    	if(MGlobal.savedDialogId != 0) {
    		if(aIDDialog == MGlobal.savedDialogId) {
    			setCurrentDialog(MGlobal.currentDialogId, MGlobal.currentDialog);
    		} else {
    			setCurrentDialog(MGlobal.savedDialogId, MGlobal.savedDialog);
    		}
    		setSavedDialog(0, null);
    	} else {
    		setCurrentDialog(0, null);
    	}
    }
    
    /**
     * Enters options-menu mode before opening so onCreateContextMenu fills the menu from
     * onPrepareOptionsMenu; onContextMenuClosed undoes both the mode and the registration.
     */
    private void showOptionsMenuAsContextMenu()
    {
    	_isContextMenuForOptionsMenu = true;
    	
		registerForContextMenu( m_CurrentView );
		openContextMenu( m_CurrentView );
    }
    
    /**
     * Shows the mx web app view and pushes the outgoing view on the back stack, unless the web app
     * view is already stacked, in which case nothing happens.
     */
    public void showMxWebAppView()
    {
    	View mxWebAppView = MScreen.getMxWebAppView();
    	if(mxWebAppView != null
    			&& !MGlobal.getActivity().isViewOnStack(mxWebAppView)) {
    		MGlobal.getActivity().setContentView(mxWebAppView, true);
    	}
    }
    
    @Override
	public void startActivityForResult(Intent intent, int requestCode)
    {
        MGlobal.writeLog("startActivityForResult: "+intent+" "+requestCode);
    	
    	super.startActivityForResult(intent, requestCode);
    }
    
    /**
     * Starts the connection once per process: the static flag is set only when
     * MGlobal.application.startConnection returns true, so a false result leaves a later call free
     * to try again. Errors show the log and stack trace in a dialog.
     */
    private void startConnection()
    {
    	if(!isSetContentViewExecuted)
    	{
    		try
    		{
				if(MGlobal.application.startConnection())
				{
					isSetContentViewExecuted = true;
				}
    		}
    		catch(Throwable ex)
    		{
                String log = MLogger.getLog();
                AlertDialog dialog = new AlertDialog.Builder(this).create();
                dialog.setMessage(log + "\n" + Log.getStackTraceString(ex));
                showCurrentDialog(dialog);
    		}
    	}
    }
    
    /**
     * Unregisters the view remembered by registerForContextMenu and forgets it.
     */
    private void unregisterForContextMenu()
    {
    	unregisterForContextMenu(_viewRegisteredForContextMenu);
    	_viewRegisteredForContextMenu = null;
    }
    
    @Override
	public void unregisterForContextMenu(View view)
	{
		super.unregisterForContextMenu(view);
	}
	
	@Override
	protected void finalize() throws Throwable{
		MGlobal.writeLogInFinalize(this);
		super.finalize();
	}
	
	/**
	 * finish() only schedules the end of the activity, so the static state is released at once
	 * while lifecycle callbacks such as onPause and onDestroy still follow.
	 */
	public void finishWithReleaseResources()
	{
		finish();
		releaseResources();
	}
    
    /**
     * Switches to the ad view without pushing the outgoing view, so the back stack stays as it is.
     */
    public void returnToAdView()
    {
    	View adView = MScreen.getAdView();
		if(adView != null) {          	
			MGlobal.getActivity().setContentView(adView, false);
		}
    }
    
    public void returnToPassView() {
    	returnToPassView(false);
    }
    
    /**
     * Returns to MScreen.getLayout without stacking, restores pan mode and focuses the canvas so
     * key input goes to it; with sendShF10 the canvas is then asked to send that key. An empty
     * ProgressDialog is shown and cancelled in between.
     */
    public void returnToPassView(boolean sendShF10)
    {
    	View passView = MScreen.getLayout();
    	
    	setContentView(passView, false);
    	
    	ProgressDialog progressDialog = ProgressDialog.show(MGlobal.getActivity(), "", "");
        progressDialog.show();
        progressDialog.cancel();
        
    	int aWindowSoftInputAdjust = getPassViewSoftInputAdjust();
    	MGlobal.getActivity().setWindowSoftInputAdjust(aWindowSoftInputAdjust);
    	
    	View canvas = MScreen.getCanvas();
    	
    	canvas.requestFocus();
    	
    	MGlobal.writeLog("Ritorno a Examplesoft. "+canvas+" isInTouchMode: "+canvas.isInTouchMode());
    	    	
    	if(sendShF10) {
    		MScreen.getCanvas().sendShF10();
    	}
    }
    
    /**
     * Takes the same path as the back key, including the MWebView's chance to refuse.
     */
    public void returnToPreviousView()
    {
    	onBackPressed();
    }
    
    /**
     * Logs the VM shutdown with the stack trace of a freshly created exception, which records the
     * thread running this code, and writes a timestamped line to shutdown.log on the memory card,
     * ignoring write errors.
     */
    public static class MShutdownHook extends Thread {

        @Override
        public void run() {
        	
        	MGlobal.writeLogAlways("Shutdown VM");
        	
        	MGlobal.writeLogAlways("Dettagli: "+Log.getStackTraceString(new Exception()));
        	
        	try{
	        	MFileHandler.copyStringToFileinSdCard(
	        		MLogger.getCurrentTime() + " " + "Shutdown VM", 
	        		"shutdown.log"
	        	);
        	}catch(Exception ex){}
        	
        }

    }
    
    /**
     * Hands the error first to the application's exception handling and then calls
     * exitToConnectionList; only when one of those throws an Exception does the previously
     * installed handler receive the original error.
     */
    public static class MUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

    		Thread.UncaughtExceptionHandler defaultUncaughtExceptionHandler;
    		
    		public MUncaughtExceptionHandler(Thread.UncaughtExceptionHandler defaultUncaughtExceptionHandler){
    			this.defaultUncaughtExceptionHandler = defaultUncaughtExceptionHandler;
    		}
    	
			@Override
			public void uncaughtException(Thread thread, Throwable ex) {

				String log = "Thread "+thread+"\n"+Log.getStackTraceString(ex);
				
				try{
			        MGlobal.application.handleException(
		        		ex,
		        		ex.getClass()
					);
					
	                MobileDeskApp.exitToConnectionList();
				}
				catch(Exception ex3){
					//gestione non riuscita: si passa al gestore di default
					defaultUncaughtExceptionHandler.uncaughtException(thread, ex);
				}
			}
    }
    
    public void simulateException() {
	}
    
    /**
     * A full-size red vertical layout holding an invisible "WWW" button; an INVISIBLE view still
     * takes layout space, so the button gets a real measured height.
     */
    public class ReferenceView extends LinearLayout
	{
    	private Button referenceButton;
    	
		public ReferenceView(Context context)
		{
            super(context);
            setBackgroundColor(new MColor(255, 0, 0).getRGB());
            setLayoutParams(new ViewGroup.LayoutParams(
								ViewGroup.LayoutParams.FILL_PARENT,
								ViewGroup.LayoutParams.FILL_PARENT));
            setOrientation(LinearLayout.VERTICAL);
            referenceButton = new Button(context);
			referenceButton.setText("WWW");
			referenceButton.setVisibility(View.INVISIBLE);
			addView(referenceButton);
		}

		public int getReferenceButtonHeight()
		{
			return referenceButton.getHeight();
		}
		
		/*
		 The window gains focus after it is first displayed, by supplying true on gain focus, and false on loss of focus.
		 */
		@Override
		public void onWindowFocusChanged(boolean hasFocus)
		{
			super.onWindowFocusChanged(hasFocus);
			// On each window focus change the measured button height replaces
			// MGlobal.buttonHeight, including the dpi-based default from onCreate, button
			// dimensions are recalculated, and this view's size becomes the usable screen size.
			MGlobal.buttonHeight = getReferenceButtonHeight();
			MGlobal.calculateButtonsDimension();
			MGlobal.screenHeight = getHeight();
			MGlobal.screenWidth = getWidth();
		}
    }
}
