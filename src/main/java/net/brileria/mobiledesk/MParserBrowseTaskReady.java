/*
 * Page-ready callback for MParserBrowseTask: running it shows the browser's menu button; the task
 * argument is not kept.
 */
package net.brileria.mobiledesk;

class MParserBrowseTaskReady implements Runnable
{
	private final MWebView browser;

	MParserBrowseTaskReady(MParserBrowseTask parserBrowseTask, final MWebView browser)
	{
		this.browser = browser;
	}

	public void run()
	{
		browser.showMenuButton();
	}
}
