/*
 * Runnable that builds an MWebView for a file, configures it and makes it the activity's content
 * view; MParserBrowseTaskReady, registered as page-ready callback, later shows the menu button.
 */
package net.brileria.mobiledesk;

import java.io.File;

class MParserBrowseTask implements Runnable
{
	private final String url;
	private final String fileNameToBrowse;
	
	MParserBrowseTask(String url, String fileNameToBrowse)
	{
		this.url               = url;
		this.fileNameToBrowse  = fileNameToBrowse;
	}
	
	public void run()
	{
		MWebView browser = new MWebView(MGlobal.getActivity().getContentView(true).getContext());
		
		browser.enableFileAccess();
		browser.enableJavascriptInterface();
		browser.setPageReadyRunnable(new MParserBrowseTaskReady(this, browser));
		browser.setFirstFileUrl(url);
		browser.setFrameColors(
			MColor.CLR_CVTIT_S, MColor.CLR_CVTIT_P, 
			MColor.CLR_CVTIT_S, MColor.CLR_CVTIT_S,
			MColor.CLR_CVTIT_P);   
		// Only the last path segment is shown: "/data/docs/report.html" gives the title
		// "report.html".
		browser.showTitle((new File(fileNameToBrowse)).getName());
		
		// Mostra il browser come vista corrente
		MGlobal.getActivity().setContentView(browser, true);
	}
}
