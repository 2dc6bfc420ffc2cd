/*
 * Drives the client's connection setup and shared UI helpers. A configuration form chooses server
 * farm or private server, checks the required fields and writes them to ini files through
 * MConfigurationFile and PreDesk. It then runs either an asynchronous PreDesk callback chain (DNS
 * SRV lookup, certificate negotiation, domain query, phases 0–3) or a login view. Both paths end
 * in connect(), which installs the canvas and starts an MParser. The forms and callbacks pass
 * their results through static MGlobal fields (server, port, login, canvas, parser), which
 * connect() later reads. Alert and confirm dialogs are always shown on the UI thread and can block
 * a background caller through wait/notify on a private lock.
 */
package net.brileria.mobiledesk;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.net.InetSocketAddress;
import java.util.ArrayList;

import net.brileria.predesk.PreDesk;

/**
 * Static helpers such as exit and alerts reach the UI through MGlobal.application and
 * MobileDeskActivity.m_Activity, so the activity must exist before they are called.
 */
public class MobileDeskApp
{
	/**
	 * Result codes returned by showConfirmDialog: SI for the positive button, NO for the negative
	 * button or the back key.
	 */
	public static final int CONFIRM_DIALOG_SI = 1;
	public static final int CONFIRM_DIALOG_NO = 2;
	public static final int CONFIRM_DIALOG_ANNULLA = 3;

	/**
	 * Replaced by each connect() call; only the first call, when the canvas is created, also
	 * stores it in MGlobal.m_Parser.
	 */
	public MParser parser;

	/**
	 * Delegates with false, so the process is killed through Process.killProcess rather than
	 * System.exit.
	 */
	public static void exitToConnectionList()
	{
		exitToConnectionList(false);
	}

	/**
	 * Both branches end the process. With application_exit false the root view is hidden first, so
	 * the screen does not show a stale layout while the process dies.
	 */
	public static void exitToConnectionList(boolean application_exit)
	{
		if (MGlobal.application != null)
		{
			MGlobal.application.hideSoftKeyboard();
		}
		if (application_exit == true)
		{
			MGlobal.writeLog("Chiusura applicazione");
			System.exit(0);// Forza la terminazione dell'applicazione
		}
		else
		{
			// nascondo il layout prima di terminare il processo
			if (MGlobal.application != null)
			{
				// invokeAndWait blocks a background caller until the UI thread has run this
				// runnable, so the layout is already invisible when killProcess runs.
				MGlobal.application.invokeAndWait(new Runnable()
				{
					@Override
					public void run()
					{
						// Guards the case where no layout or root view exists yet, for example
						// when exiting from the configuration screen before any connection.
						if ((MScreen.getLayout() != null) && (MScreen.getLayout().getRootView() != null))
							MScreen.getLayout().getRootView().setVisibility(View.INVISIBLE);
					}
				});
			}

			MGlobal.writeLog("Chiusura applicazione");
			// Kills the app's own pid; no code after this call is expected to run.
			int pid = android.os.Process.myPid();
			android.os.Process.killProcess(pid);// Forza la terminazione dell'applicazione
		}
	}

	private static void finish()
	{
		// Closes the activity held in MobileDeskActivity.m_Activity without ending the process.
		MobileDeskActivity.m_Activity.finish();
	}

	private ProgressDialog progress;

	/**
	 * Requires parser to be non-null, that is, connect() must have run at least once.
	 */
	public void start()
	{
		parser.start();
	}
	
	// sto sulla ui thread
	public boolean startConnectionOld()
	{
		showConnectionChooser();
		return true;
	}

	/**
	 * Passing true asks the configuration view to press its Next button as soon as it is shown, so
	 * stored settings can proceed to the connection without user input.
	 */
	public boolean startConnection()
	{
		showConfigConnection(true);
		return true;
	}

	// sto sulla ui thread
	public void showConfigConnection()
	{
		showConfigConnection(false);
	}

	// sto sulla ui thread
	public void showConfigConnection(boolean click)
	{
		MobileDeskActivity.m_Activity.setTitle("MobileDesk");

		// One PreDesk instance is captured by the DNS, test and Next runnables, so all three read
		// and write the same launcher and PreDesk ini state.
		final PreDesk preDesk = new PreDesk();
		// These three values prefill the server-farm part of the form.
		String brileria_startserver = preDesk.readRecordSrvFromLauncherIni();
		String brileria_servername = preDesk.readAddressFromLauncherIni();
		String brileria_dominioserver = preDesk.readDominioFromPreDeskIni();

		// Private server values come from INIFILEPRIVATE and default to the current MGlobal.server
		// and MGlobal.port when the key is missing.
		String private_server_address = MConfigurationFile.getIniString(MGlobal.INIFILEPRIVATE, "MxDesk", "Address", MGlobal.server);
		String private_server_port = MConfigurationFile.getIniString(MGlobal.INIFILEPRIVATE, "MxDesk", "Porta", MGlobal.port + "");
		String private_server_alias_server = MConfigurationFile.getIniString(MGlobal.INIFILEPRIVATE, "MobileDesk", "AliasServer", "");
		// Only the exact string "1" enables alias mode; any other value, including an empty one,
		// leaves it off.
		boolean alias_server = private_server_alias_server.equals("1") ? true : false;
		String private_server_alias_ip = MConfigurationFile.getIniString(MGlobal.INIFILEPRIVATE, "MobileDesk", "AliasAddress", "");
		String private_server_alias_port = MConfigurationFile.getIniString(MGlobal.INIFILEPRIVATE, "MobileDesk", "AliasPorta", "");

		MDecorationView decorationView = MConfigConnectionView.getConfigConnectionViewWithDecoration(MGlobal.getActivity());
		final MConfigConnectionView config = (MConfigConnectionView) decorationView.getMainView();

		// The DNS button first saves the current form fields to the ini files, because preDesk()
		// reads the SRV record and address back from there rather than from the form. offerServer
		// is false, so the DNS lookup always runs and the callback receives the start-server name.
		config.setDNSRunnable(new Runnable()
		{
			@Override
			public void run()
			{
				PreDesk.CallbackReturnValue callback = new PreDesk.CallbackReturnValue()
				{
					@Override
					public void returnValue(final Object value)
					{
						// The callback may arrive on another thread, so the view update is posted
						// to the UI thread.
						MobileDeskActivity.m_Activity.runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								if (value instanceof String)
								{
									String indirizzoLive = (String) value;
									config.setIndirizzoLive(indirizzoLive);
								}
								else
								{
									// Any non-String result, such as a failed lookup, blanks the
									// live address field.
									config.setIndirizzoLive("");
								}
							}
						});
					}
				};

				preDesk.writeRecordSrvToLauncherIni(config.getRecordSrv());
				preDesk.writeAddressToLauncherIni(config.getIndirizzoLive());
				preDesk.writeDominioInPreDeskIni(config.getDominio());
				preDesk(false, callback, false);
			}
		});

		config.setTestUrlEncodingRunnable(new Runnable()
		{
			@Override
			public void run()
			{
				// Shows whatever string testUrlEncode returns as a plain alert.
				showAlert("MobileDesk", preDesk.testUrlEncode());
			}
		});

		config.setRunnable(new Runnable()
		{
			@Override
			public void run()
			{
				// Screen size is taken from the form's parent once it is laid out; a height or
				// width of 0 keeps the previous MGlobal values.
				MGlobal.buttonHeight = config.getAndroidButtonHeight();
				MGlobal.calculateButtonsDimension();
				MGlobal.screenHeight = (((View) config.getParent()).getHeight() > 0 ? ((View) config.getParent()).getHeight() : MGlobal.screenHeight);
				MGlobal.screenWidth = (((View) config.getParent()).getWidth() > 0 ? ((View) config.getParent()).getWidth() : MGlobal.screenWidth);

				boolean showAlert = false;
				String value = "";
				// User choice 1 selects the server farm; any other value takes the private-server
				// branch.
				if (config.getUserChoice() == 1)
				{
					// Checks run in order and the first empty field wins. If both the SRV record
					// and the domain are blank, only the SRV label is reported. trim() makes
					// whitespace-only input count as empty.
					if ((config.getRecordSrv() == null) || (config.getRecordSrv().trim().length() == 0))
					{
						value = config.getLabelRecordSrv();
						showAlert = true;
					}
					else if ((config.getDominio() == null) || (config.getDominio().trim().length() == 0))
					{
						value = config.getLabelDominio();
						showAlert = true;
					}

					if (showAlert == true)
					{
						showAlert("MobileDesk", value + " \u00e8 un campo obbligatorio");
					}
					else
					{
						// Server-farm mode saves the farm parameters and blanks every
						// private-server and alias entry, so the private settings do not linger
						// for the next start.
						MGlobal.setIsServerFarm(true);
						MGlobal.createIniFile();

						preDesk.writeRecordSrvToLauncherIni(config.getRecordSrv());
						preDesk.writeAddressToLauncherIni(config.getIndirizzoLive());
						preDesk.writeDominioInPreDeskIni(config.getDominio());

						// azzero i parametri del server privato
						MConfigurationFile.putIniString(MGlobal.INIFILEPRIVATE, "MxDesk", "Address", "");
						MConfigurationFile.putIniString(MGlobal.INIFILEPRIVATE, "MxDesk", "Porta", "");
						MConfigurationFile.putIniString(MGlobal.INIFILEPRIVATE, "MxDesk", "Login", "");
						// Metto in default anche il flag dell'alias
						MConfigurationFile.putIniString(MGlobal.INIFILEPRIVATE, "MobileDesk", "AliasServer", "");
						MConfigurationFile.putIniString(MGlobal.INIFILEPRIVATE, "MobileDesk", "AliasAddress", "");
						MConfigurationFile.putIniString(MGlobal.INIFILEPRIVATE, "MobileDesk", "AliasPorta", "");

						// With brileria true, showConnection runs the full PreDesk chain with
						// offerServer true.
						showConnection(true, false);
					}
				}
				else
				{
					// Alias mode corresponds to alias choice 4 and makes the alias address and
					// port required as well.
					boolean alias_server = (config.getUserChoiceAlias() == 4);
					if ((config.getPrivateServerAddress() == null) || (config.getPrivateServerAddress().trim().length() == 0))
					{
						value = config.getLabelPrivateServerAddress();
						showAlert = true;
					}
					else if ((config.getPrivateServerPort() == null) || (config.getPrivateServerPort().trim().length() == 0))
					{
						value = config.getLabelPrivateServerPort();
						showAlert = true;
					}
					else if (alias_server)
					{
						if ((config.getPrivateServerAliasAddress() == null) || (config.getPrivateServerAliasAddress().trim().length() == 0))
						{
							value = config.getLabelPrivateServerAliasAddress();
							showAlert = true;
						}
						else if ((config.getPrivateServerAliasPort() == null) || (config.getPrivateServerAliasPort().trim().length() == 0))
						{
							value = config.getLabelPrivateServerAliasPort();
							showAlert = true;
						}
					}

					if (showAlert == true)
					{
						showAlert("MobileDesk", value + " \u00e8 un campo obbligatorio");
					}
					else
					{
						// Private mode clears the farm flag before the ini file is created, then
						// stores the address and port in MGlobal and in INIFILE.
						MGlobal.setIsServerFarm(false);
						MGlobal.createIniFile();

						MGlobal.server = config.getPrivateServerAddress();
						MConfigurationFile.putIniString(MGlobal.INIFILE, "MxDesk", "Address", MGlobal.server);
						try
						{
							// If the port is not numeric, MGlobal.port keeps its previous value
							// and the Porta key is not rewritten, but the address above is already
							// saved.
							MGlobal.port = Integer.parseInt(config.getPrivateServerPort());
							MConfigurationFile.putIniString(MGlobal.INIFILE, "MxDesk", "Porta", MGlobal.port + "");
						}
						catch (Exception e)
						{

						}

						// Metto in default anche il flag dell'alias
						MConfigurationFile.putIniString(MGlobal.INIFILE, "MobileDesk", "AliasServer", (alias_server ? "1" : "0"));
						String ip = config.getPrivateServerAliasAddress();
						MConfigurationFile.putIniString(MGlobal.INIFILE, "MobileDesk", "AliasAddress", ip);
						String port = config.getPrivateServerAliasPort();
						MConfigurationFile.putIniString(MGlobal.INIFILE, "MobileDesk", "AliasPorta", port);
						// In alias mode the alias address and port replace the ones used to
						// connect. If the alias port is not numeric, parseInt throws before the
						// server is assigned, so neither value changes.
						if (alias_server == true)
						{
							try
							{
								MGlobal.port = Integer.parseInt(port);
								MGlobal.server = ip;
							}
							catch (Exception ex)
							{
								ex.toString();
							}
						}
						// Private mode does not use the domain or the login, so both are blanked
						// before the login view opens.
						preDesk.writeDominioInPreDeskIni("");
						preDesk.writeLoginInPreDeskIni("");
						showConnection(false, false);
					}
				}
			}
		});

		// The form is filled only after all runnables are attached.
		config.setParametersBrileriaServer(brileria_startserver, brileria_servername, brileria_dominioserver);
		config.setParametersPrivateServer(private_server_address, private_server_port);
		config.setParametersPrivateServerAlias(private_server_alias_ip, private_server_alias_port, alias_server);

		// The ScrollView lets the form scroll when the soft keyboard shrinks the window;
		// fillViewport stretches a short form to the full height.
		ScrollView scrollView = new ScrollView(MGlobal.getActivity());
		scrollView.setFillViewport(true);
		scrollView.addView(decorationView);

		// The automatic Next click is requested before the view is installed as content.
		if (click)
			config.clickNextButtonAtShow();
		MGlobal.getActivity().setContentViewAndWindowSoftInputAdjust(scrollView);
	}

	// sto sulla ui thread
	public void showConnectionChooser()
	{
		// Each chooser button sets the farm flag, creates the ini file and calls showConnection. A
		// long press on the first button selects the test variant, which passes predeskVersion2
		// true.
		final ConnectionChooserView connectionChooser = new ConnectionChooserView(MGlobal.getActivity());

		connectionChooser.setRunnable(new Runnable()
		{
			@Override
			public void run()
			{
				MGlobal.buttonHeight = connectionChooser.getAndroidButtonHeight();
				MGlobal.calculateButtonsDimension();
				// Unlike the configuration form, the chooser's own size is used, even when it is
				// 0.
				MGlobal.screenHeight = connectionChooser.getHeight();
				MGlobal.screenWidth = connectionChooser.getWidth();

				int userChoice = connectionChooser.getUserChoice();
				if (userChoice == ConnectionChooserView.USER_CHOICE_BRILERIA)
				{
					MGlobal.setIsServerFarm(true);
					MGlobal.createIniFile();
					showConnection(true, false);
				}
				else if (userChoice == ConnectionChooserView.USER_CHOICE_BRILERIA_TEST)
				{
					MGlobal.setIsServerFarm(true);
					MGlobal.createIniFile();
					showConnection(true, true);
				}
				else
				{
					MGlobal.setIsServerFarm(false);
					MGlobal.createIniFile();
					showConnection(false, false);
				}
			}
		});

		MGlobal.getActivity().setContentView(connectionChooser);
	}

	// SYNC                                               sto su altra thread
	public int showConnectionChooser2(final Runnable onclick)
	{
		final Object lock = new Object();
		// A one-element array lets the UI-thread handler hand the choice to the waiting thread
		// through the shared lock.
		final int[] choice = new int[] { -1 };

		MGlobal.getActivity().runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				final ConnectionChooserView connectionChooser = new ConnectionChooserView(MGlobal.getActivity());

				connectionChooser.setRunnable(new Runnable()
				{
					@Override
					public void run()
					{
						synchronized (lock)
						{
							choice[0] = connectionChooser.getUserChoice();
							lock.notify();
						}
					}
				});

				MGlobal.getActivity().setContentView(connectionChooser);
			}
		});

		int userChoice = -1;
		synchronized (lock)
		{
			try
			{
				lock.wait();
				userChoice = choice[0];
			}
			catch (Exception ex)
			{
				throw new RuntimeException(ex);
			}
		}
		return userChoice;
	}

	// sto sulla ui thread
	public void showConnection(boolean brileria, boolean predeskVersion2)
	{
		// Both paths start the same remote command under a fixed connection name.
		MGlobal.connectionName = "Connessione";
		MGlobal.command = "mx00.exe";
		if (brileria == true)
		{
			// offerServer is true, so the chain ends after phase 3 and the callback receives the
			// PreDesk object itself. Its first server address, port and token become the
			// connection target.
			preDesk(predeskVersion2,
			            new PreDesk.CallbackReturnValue()
			            {
				            @Override
				            public void returnValue(Object value)
				            {
					            PreDesk preDesk = (PreDesk) value;
					            MGlobal.server = preDesk.getFirstServerAddress();
					            MGlobal.port = preDesk.getFirstServerPort();
					            MGlobal.setTokenForServerFarm(preDesk.getServerToken());
					            // The PreDesk callback may run off the UI thread, so connect() is
					            // posted there.
					            connectOnUIThread();
				            }
			            },
			            true
			);
		}
		else
		{
			// The private path needs no PreDesk negotiation and goes straight to the login form.
			mxDesk();
		}
	}

	// sto sulla ui thread
	public void mxDesk()
	{
		final String ip = MGlobal.server;
		final String port = new String(MGlobal.port + "");
		final String intCommand = "mx00.exe";
		// Both keys fall back to the current MGlobal values when INIFILE lacks them.
		final String lastLoginName = MConfigurationFile.getIniString(MGlobal.INIFILE, "MxDesk", "UltimoNomeLogin", MGlobal.loginPass);
		final String lastLogin = MConfigurationFile.getIniString(MGlobal.INIFILE, "MxDesk", "Login", MGlobal.login);
		MDecorationView decoration = MLoginView.getLoginViewWithDecoration(MGlobal.getActivity());

		final MLoginView loginView = (MLoginView) decoration.getMainView();
		loginView.setParameters(ip, port, intCommand, lastLogin, lastLoginName);
		loginView.setConnettiRunnable(new Runnable()
		{
			@Override
			public void run()
			{
				// Connect copies all credentials into MGlobal for the parser, but only the login
				// name is persisted to the ini file.
				MGlobal.loginPass = loginView.getLoginPass();
				MGlobal.passwordPass = loginView.getPasswordPass();

				MGlobal.login = loginView.getLogin();
				MConfigurationFile.putIniString(MGlobal.INIFILE, "MxDesk", "Login", MGlobal.login);
				MGlobal.password = loginView.getPassword();

				connect();
			}
		});
		loginView.setConfigRunnable(new Runnable()
		{
			@Override
			public void run()
			{
				// The config button returns to the configuration form without an automatic Next
				// click.
				showConfigConnection();
			}
		});

		ScrollView scrollView = new ScrollView(MGlobal.getActivity());
		scrollView.addView(decoration);
		scrollView.setFillViewport(true);
		MGlobal.getActivity().setContentViewAndWindowSoftInputAdjust(scrollView);
	}

	// ///////////////////
	// CON CALLBACK
	// ///////////////////
	// sto sulla ui thread
	public void preDesk(final boolean predeskVersion2,
	                    final PreDesk.CallbackReturnValue callbackPreDesk, final boolean offerServer)
	{
		final PreDesk preDesk = new PreDesk();
		// DNS lookup is skipped only when offerServer is true and a nonblank live address is
		// already stored; then the chain starts directly at phase 1.
		boolean lookup_dns = true;
		final String srvName = preDesk.readRecordSrvFromLauncherIni();
		String serverName = preDesk.readAddressFromLauncherIni();
		if (offerServer == true && (serverName != null) && (serverName.trim().length() > 0))
		{
			lookup_dns = false;
		}
		if (lookup_dns == true)
		{
			// The DNS path runs LookupDNS on the SRV name, then NegoziaCertificati2 against the
			// first SRV host, then QueryDominio, and each step starts from the previous callback.
			// Any failure shows an alert and never invokes callbackPreDesk.
			preDesk.LookupDNS(srvName, new PreDesk.CallbackReturnValue()
			{
				@Override
				public void returnValue(Object value)
				{
					if (value instanceof DnsLookup.DnsEntrySRV[])
					{
						DnsLookup.DnsEntrySRV[] result = (DnsLookup.DnsEntrySRV[]) value;
						InetSocketAddress[] dnsRecords = preDesk.DnsEntrySRVArrayToInetSocketAddressArray(result, true);

						if ((dnsRecords != null) && (dnsRecords.length > 0))
						{
							// Only the first converted SRV entry is used; the others are ignored.
							InetSocketAddress dnsRecord = dnsRecords[0];

							String hostName = dnsRecord.getHostName();
							int port = dnsRecord.getPort();

							MGlobal.writeLog("Risposta DNS: " + hostName + " " + port);

							// The stored domain is loaded before the query server is set, so
							// QueryDominio runs with the domain saved in the PreDesk ini.
							preDesk.setDominioServer(preDesk.readDominioFromPreDeskIni());

							preDesk.setNameQueryDominioServer(hostName, port);

							final String wdir = MobileDeskActivity.m_ApplicationContext.getFilesDir().getAbsolutePath();

							final PreDesk.CallbackReturnValue callbackQueryDominio = new PreDesk.CallbackReturnValue()
							{
								@Override
								public void returnValue(Object value)
								{
									if (value instanceof String)
									{
										String msg = (String) value;
										if (msg.equals("OK") == true)
										{
											String nome_server = preDesk.getAddressLiveReturnedByQueryDominio();
											boolean locale = preDesk.isAddressLiveReturnedByQueryDominioLocale();

											// The live address returned by the domain query
											// becomes the start server for the phases that follow.
											preDesk.setNameStartServer(nome_server, true);
											MGlobal.writeLog("MobileDesk", "Risposta QueryDominio: " + nome_server + " locale: " + locale);

											if (offerServer == true)
											{
												String dominio = preDesk.getDominioReturnedByQueryDominio();
												// A returned domain overrides the stored one only if
												// it is non-empty, and a returned user is adopted
												// only together with such a domain.
												if ((dominio != null) && (dominio.length() > 0))
												{
													preDesk.setDominioServer(dominio, true);

													String utente = preDesk.getUtenteReturnedByQueryDominio();
													if ((utente != null) && (utente.length() > 0))
														preDesk.setLoginServer(utente);
												}

												preDeskWithoutDNS(preDesk, predeskVersion2, callbackPreDesk);
											}
											else
												callbackPreDesk.returnValue(preDesk.getNameStartServer());
										}
										else
										{
											showAlert("MobileDesk", "MobileDesk fase QueryDominio: " + msg);
										}
									}
									else
									{
										showAlert("MobileDesk",
										            "MobileDesk fase QueryDominio: valore non gestito (" +
										                    value + ")");
									}
								}
							};

							PreDesk.CallbackReturnValue callbackCertificati = new PreDesk.CallbackReturnValue()
							{
								@Override
								public void returnValue(Object value)
								{
									if (value instanceof String)
									{
										String msg = (String) value;
										if (msg.equals("OK") == true)
										{
											// The domain query runs only after certificate
											// negotiation with the query server has returned "OK".
											preDesk.QueryDominio(wdir, callbackQueryDominio);
										}
										else
										{
											showAlert("MobileDesk", "MobileDesk fase CertificatoQueryDominio: " +
											            msg);
										}
									}
									else if (value instanceof String[])
									{
										String[] error = (String[]) value;
										showAlert("MobileDesk", "MobileDesk fase CertificatoQueryDominio: " +
										            error[0]);
									}
									else
									{
										// An unexpected result type ends the application after the
										// alert, unlike a reported error, which only shows an
										// alert.
										showAlertThenExit("MobileDesk", "MobileDesk fase CertificatoQueryDominio: " +
										            "valore non gestito (" +
										            value + ")");
									}
								}
							};

							preDesk.NegoziaCertificati2(wdir, preDesk.getNameQueryDominioServer(), callbackCertificati,
							            true);

						} // end dnsRecords.length() > 0
						else
						{
							// The message names the SRV record and the name servers that were
							// queried.
							showAlert("MobileDesk", "MobileDesk fase LookupDNS: Record SRV '" + srvName + "' non trovato in '" + DnsLookup.getInstance().getNameServerUrls() + "'");
						}
					}
					else if (value instanceof Throwable)
					{
						Throwable ex = ((Throwable) value);
						if (ex != null)
						{
							// The full stack trace goes to the log unconditionally; the alert
							// shows only the message PreDesk extracts.
							MGlobal.writeLogAlways("fase LookupDNS: \n" + Log.getStackTraceString(ex));
						}
						showAlert("MobileDesk", "MobileDesk fase LookupDNS: " + preDesk.getMessageFromException(ex));
					}
					else
					{
						showAlert("MobileDesk", "MobileDesk fase LookupDNS: valore non gestito (" + value + ")");
					}
				}
			});
		}
		else
		{
			preDeskWithoutDNS(preDesk, predeskVersion2, callbackPreDesk);
		}
	}

	/**
	 * Runs phases 1, 2 and 3 in nested callbacks, each advancing only on the string "OK", and
	 * finally hands the PreDesk object to callbackPreDesk.
	 */
	public void preDeskWithoutDNS(final PreDesk preDesk, final boolean predeskVersion2,
	                    final PreDesk.CallbackReturnValue callbackPreDesk)
	{
		preDeskFase1(preDesk, predeskVersion2, new PreDesk.CallbackReturnValue()
		{
			@Override
			public void returnValue(Object value)
			{
				if (value instanceof String)
				{
					String msg = (String) value;
					if (msg.equals("OK") == true)
					{
						preDeskFase2(preDesk, new PreDesk.CallbackReturnValue()
						{
							@Override
							public void returnValue(Object value)
							{
								if (value instanceof String)
								{
									String msg = (String) value;
									if (msg.equals("OK") == true)
									{
										preDeskFase3(preDesk, new PreDesk.CallbackReturnValue()
										{
											@Override
											public void returnValue(Object value)
											{
												if (value instanceof String)
												{
													String msg = (String) value;
													if (msg.equals("OK") == true)
													{
														callbackPreDesk.returnValue(preDesk);
													}
													else
													{
														showAlertThenExit("MobileDesk", "MobileDesk fase 3: " + msg);
													}
												}
												else
												{
													showAlertThenExit("MobileDesk", "MobileDesk fase 3: valore non gestito (" + value + ")");
												}
											}
										});
									}
									else
									{
										showAlertThenExit("MobileDesk", "MobileDesk fase 2: " + msg);
									}
								}
								else if (value instanceof Integer)
								{
									// An Integer result from phase 2 sends the user back to the
									// configuration form instead of failing.
									showConfigConnection();
								}
								else
								{
									showAlertThenExit("MobileDesk", "MobileDesk fase 2: valore non gestito (" + value + ")");
								}
							}
						});
					}
					else
					{
						
						// The counter belongs to this instance and is not reset in this class, so
						// failures add up. Example: first failure 1, alert; second 2, alert; third
						// 3, alert then exit.
						numeroTentativiPredeskFase1++;// dopo 3 tentativi esco dal mobiledesk
						final String msgfinale = "MobileDesk fase 1: " + msg;
						if (numeroTentativiPredeskFase1 < 3)
						{
							showAlert("MobileDesk", msgfinale);
						}
						else
						{
							showAlertThenExit("MobileDesk", msgfinale);
						}
					}
				}
				else if (value instanceof String[])
				{
					String[] error = (String[]) value;
					// Errors reported as String[] show an alert but do not count toward the three
					// attempts.
					showAlert("MobileDesk", "MobileDesk fase 1: " + error[0]);
				}
				else
				{
					showAlertThenExit("MobileDesk", "MobileDesk fase 1: valore non gestito (" + value + ")");
				}
			}
		}, true // bool enableShowAlert
		);
	}

	/**
	 * Counts phase 1 failures that came back as a non-OK string.
	 */
	private int numeroTentativiPredeskFase1 = 0;

	public void preDeskFase1(final PreDesk preDesk, final boolean predeskVersion2,
	                    final PreDesk.CallbackReturnValue callbackPreDesk, final boolean enableShowAlert)
	{
		// The start-server address is loaded from the launcher ini before certificate negotiation
		// uses getNameStartServer().
		preDesk.setAddressAfterReadFromLauncherIni();

		if (predeskVersion2)
		{
			// Version 2 first shows the launcher UI (phase 0) and ignores its return value. It
			// then saves the possibly edited address and negotiates certificates with the start
			// server.
			preDeskFase0(preDesk, new PreDesk.CallbackReturnValue()
			{
				@Override
				public void returnValue(Object value)
				{
					preDesk.writeAddressToLauncherIni();

					String appData = MobileDeskActivity.m_ApplicationContext.getFilesDir().getAbsolutePath();
					// The negotiation result goes straight to the caller's callback, which checks
					// it for "OK".
					preDesk.NegoziaCertificati2(appData, preDesk.getNameStartServer(), callbackPreDesk,
					            enableShowAlert
					);
				}
			}, true // bool clearTxt
			);
		}
		else
		{
			String appData = MobileDeskActivity.m_ApplicationContext.getFilesDir().getAbsolutePath();
			preDesk.NegoziaCertificati2(appData, preDesk.getNameStartServer(), callbackPreDesk, enableShowAlert);
		}
	}

	public void preDeskFase0(PreDesk preDesk, final PreDesk.CallbackReturnValue callbackPreDesk, boolean clearTxt)
	{
		String appData = MobileDeskActivity.m_ApplicationContext.getFilesDir().getAbsolutePath();
		// The launcher UI reports back through callbackPreDesk once the user finishes with it.
		preDesk.ShowLauncherThreadUI(appData, callbackPreDesk);
	}

	public void preDeskFase2(final PreDesk preDesk, final PreDesk.CallbackReturnValue callbackPreDesk)
	{
		// Only the pieces the alias did not supply are loaded from the PreDesk ini. If both came
		// from the alias, nothing is read; if only the domain did, the login is read; otherwise
		// both are read.
		if ((preDesk.isDominioAndUtenteReturnedByAlias()) == false)
		{
			if (preDesk.isDominioReturnedByAlias() == true)
			{
				preDesk.setLoginAfterReadFromPreDeskIni();
			}
			else
			{
				preDesk.setLoginAndDominioAfterReadFromPreDeskIni();
			}
		}

		String appData = MobileDeskActivity.m_ApplicationContext.getFilesDir().getAbsolutePath();
		preDesk.ShowQueryLoginThreadUI(appData, new PreDesk.CallbackReturnValue()
		{
			@Override
			public void returnValue(Object value)
			{
				if (value instanceof String)
				{
					// After a String result the same pieces are written back, so edits made in the
					// login UI persist. Any result is then passed on unchanged.
					if ((preDesk.isDominioAndUtenteReturnedByAlias()) == false)
					{
						if (preDesk.isDominioReturnedByAlias() == true)
						{
							preDesk.writeLoginToPreDeskIni();
						}
						else
						{
							preDesk.writeLoginAndDominioToPreDeskIni();
						}
					}
					callbackPreDesk.returnValue(value);
				}
				else
					callbackPreDesk.returnValue(value);
			}
		});

	}

	public void preDeskFase3(PreDesk preDesk, final PreDesk.CallbackReturnValue callbackPreDesk)
	{
		String appData = MobileDeskActivity.m_ApplicationContext.getFilesDir().getAbsolutePath();
		// Token creation is phase 3; the caller treats the string "OK" as success.
		preDesk.CreaToken(appData, callbackPreDesk);
	}

	public void preDeskFaseQueryDominio(PreDesk preDesk, final PreDesk.CallbackReturnValue callbackPreDesk, boolean clearTxt)
	{
		String appData = MobileDeskActivity.m_ApplicationContext.getFilesDir().getAbsolutePath();
		// Runs QueryDominio on its own using the app files directory as the working directory.
		preDesk.QueryDominio(appData, callbackPreDesk);
	}

	public void connectOnUIThread()
	{
		// Lets callbacks from other threads start connect() safely on the UI thread.
		MobileDeskActivity.m_Activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				connect();
			}
		});
	}

	public void connect()
	{
		boolean createCanvas = false;

		MCanvas canvas;
		// The canvas is created once and reused afterwards through MGlobal.m_Canvas.
		if (MGlobal.m_Canvas == null)
		{
			canvas = MScreen.createCanvas();

			createCanvas = true;
		}
		else
		{
			canvas = MGlobal.m_Canvas;
		}

		// The content view is the canvas's parent, so the canvas must already be attached to a
		// ViewGroup.
		ViewGroup viewGroup = (ViewGroup) (canvas.getParent());

		MobileDeskActivity.m_Activity.setContentViewAndWindowSoftInputAdjust(viewGroup);

		if (createCanvas == true)
		{
			parser = new MParser(canvas);

			MGlobal.m_Parser = parser;
		}
		else
		{
			// When the canvas already exists, the previous parser is reinitialised before a new
			// one is built on the same canvas. This needs parser to have been set by an earlier
			// connect().
			parser.init();
			parser = new MParser(canvas);
		}

		// The connection is started only after the canvas view is on screen.
		parser.connect();

	}

	// esegue il runnable sulla ui thread e ne attende la fine
	public void invokeAndWait(final Runnable runnable)
	{
		try
		{
			final Object lock = new Object();
			// The lock is held while the runnable is posted, so the UI side cannot enter its
			// synchronized block and notify until wait() releases the lock, and the notify cannot
			// be missed.
			synchronized (lock)
			{
				MobileDeskActivity.m_Activity.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						synchronized (lock)
						{
							runnable.run();
							lock.notify();
						}
					}
				});

				// sulla ui thread il runnable e' gia' stato eseguito
				if (Looper.getMainLooper().getThread() != Thread.currentThread())
				{
					lock.wait();
				}
			}
		}
		catch (Exception ex)
		{

		}
	}

	public void invokeLater(Runnable runnable)
	{
		// Posts without waiting, even when already on the UI thread, where Activity runs it
		// immediately.
		MobileDeskActivity.m_Activity.runOnUiThread(runnable);
	}

	/**
	 * Blocking alert whose Ok ends the process through exitToConnectionList.
	 */
	public static void showAlertThenExit(String title, String message)
	{
		showAlert(title, message, true, true, true);
	}

	public static void showAlert(String title, String message)
	{
		showAlert(title, message, false, true, true);
	}

	public static void showInfo(String title, String message)
	{
		showAlert(title, message, false, true, false); // senza icona di avviso
	}

	/**
	 * Posts the dialog to the UI thread. Only when wait is true and the caller is a background
	 * thread does the caller block on the lock until Ok or back is pressed. With esci true, Ok
	 * kills the process instead of notifying.
	 */
	public static void showAlert(final String title, final String message, final boolean esci, final boolean wait, final boolean mostraLA_ALERT)
	{
		// verifico se sono sulla ui thread
		final boolean isUiThread = (Looper.getMainLooper().getThread() == Thread.currentThread());

		final Object lock;
		if (wait == true)
		{
			lock = new Object();
		}
		else
			lock = null;

		MobileDeskActivity.m_Activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				final AlertDialog dialog = new AlertDialog.Builder(MobileDeskActivity.m_ApplicationContext).create();
				if (mostraLA_ALERT == true)
					dialog.setIcon(android.R.drawable.ic_dialog_alert);
				dialog.setTitle(title);
				dialog.setMessage(message);

				dialog.setButton(AlertDialog.BUTTON_POSITIVE, "Ok", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialogInterface, int i)
					{
						if (esci == true)
						{
							exitToConnectionList();
						}
						else if (isUiThread == false)
						{

							if (wait == true)
							{
								synchronized (lock)
								{
									if (wait == true)
										lock.notify();
								}
							}
						}

						// rimuovo dialog
						MGlobal.getActivity().dismissCurrentDialog(dialog);
					}
				});

				// il tasto back equivale a premere Ok
				DialogInterface.OnKeyListener onKeyListener = new DialogInterface.OnKeyListener()
				{
					public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent)
					{
						// Only the key-up of back is handled, so one press fires Ok once; the
						// key-down is left to the default handling.
						if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_BACK && keyEvent.getAction() == KeyEvent.ACTION_UP)
						{
							dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
							return true;
						}
						else
							return false;
					}
				};
				dialog.setOnKeyListener(onKeyListener);

				// Together with the back mapping, Ok is the only way to close the dialog.
				dialog.setCanceledOnTouchOutside(false); // disabilito click dal touchscreen fuori dal dialog

				// visualizzo il dialog
				MGlobal.getActivity().showCurrentDialog(dialog);
			}
		});

		// The UI thread never waits here, because blocking it would stop the dialog from ever
		// being shown.
		if (wait == true && isUiThread == false)
		{
			synchronized (lock)
			{
				try
				{
					lock.wait();
				}
				catch (Exception ex)
				{
					throw new RuntimeException(ex);
				}
			}
		}
	}

	/**
	 * From a background thread, blocks and returns CONFIRM_DIALOG_SI or CONFIRM_DIALOG_NO. Called
	 * on the UI thread, it returns -1 at once and the buttons record nothing.
	 */
	public int showConfirmDialog(final String title, final String message)
	{
		final boolean isUiThread = (Looper.getMainLooper().getThread() == Thread.currentThread());

		// ritorno di risposta

		final ArrayList returnValue = new ArrayList();
		final Object lock = new Object();

		MobileDeskActivity.m_Activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				final AlertDialog dialog = new AlertDialog.Builder(MobileDeskActivity.m_ApplicationContext).create();

				dialog.setTitle(title);
				dialog.setMessage(message);

				dialog.setButton(AlertDialog.BUTTON_POSITIVE, "S\u00ec", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialogInterface, int i)
					{
						if (isUiThread == false)
						{
							synchronized (lock)
							{
								returnValue.add(CONFIRM_DIALOG_SI);

								// Notify and dismiss both happen while holding the lock, so the
								// waiting thread resumes only after this handler leaves the
								// synchronized block.
								lock.notify();

								MGlobal.getActivity().dismissCurrentDialog(dialog);
							}
						}
					}
				});

				dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "No", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialogInterface, int i)
					{
						if (isUiThread == false)
						{
							synchronized (lock)
							{
								returnValue.add(CONFIRM_DIALOG_NO);

								lock.notify();

								MGlobal.getActivity().dismissCurrentDialog(dialog);
							}
						}
					}
				});

				// il tasto back equivale a premere No
				DialogInterface.OnKeyListener onKeyListener = new DialogInterface.OnKeyListener()
				{
					public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent)
					{
						if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_BACK && keyEvent.getAction() == KeyEvent.ACTION_UP)
						{
							// Back maps to No, the negative button, unlike showAlert, where it
							// maps to Ok.
							dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
							return true;
						}
						else
							return false;
					}
				};
				dialog.setOnKeyListener(onKeyListener);

				dialog.setCanceledOnTouchOutside(false); // disabilito click dal touchscreen fuori dal dialog

				// visualizzo il dialog
				MGlobal.getActivity().showCurrentDialog(dialog);
			}
		});

		int userChoice = -1;
		if (isUiThread == false)
		{
			synchronized (lock)
			{
				try
				{
					lock.wait();

					userChoice = (Integer) returnValue.get(0);
				}
				catch (Exception ex)
				{
					throw new RuntimeException(ex);
				}
			}
		}

		return userChoice;
	}

	/**
	 * Non-blocking variant for the UI thread: Yes dismisses the dialog and then runs runnableIfOk;
	 * No or back only dismiss it.
	 */
	public void showConfirmDialogInUiThread(String title, String message, final Runnable runnableIfOk)
	{
		final AlertDialog dialog = new AlertDialog.Builder(MobileDeskActivity.m_ApplicationContext).create();

		dialog.setTitle(title);
		dialog.setMessage(message);

		dialog.setButton(AlertDialog.BUTTON_POSITIVE, "S\u00ec", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialogInterface, int i)
			{
				MGlobal.getActivity().dismissCurrentDialog(dialog);

				runnableIfOk.run();
			}
		});

		dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "No", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialogInterface, int i)
			{
				MGlobal.getActivity().dismissCurrentDialog(dialog);
			}
		});

		// il tasto back equivale a premere No
		DialogInterface.OnKeyListener onKeyListener = new DialogInterface.OnKeyListener()
		{
			public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent)
			{
				if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_BACK && keyEvent.getAction() == KeyEvent.ACTION_UP)
				{
					dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
					return true;
				}
				else
					return false;
			}
		};
		dialog.setOnKeyListener(onKeyListener);

		dialog.setCanceledOnTouchOutside(false); // disabilito click dal touchscreen fuori dal dialog

		// visualizzo il dialog
		MGlobal.getActivity().showCurrentDialog(dialog);
	}

	/**
	 * setCancelable(false) disables back, so the dialog can only close through Ok, which always
	 * runs runnableIfOk.
	 */
	public void showOkDialogInUiThread(String title, String message, final Runnable runnableIfOk)
	{
		final AlertDialog dialog = new AlertDialog.Builder(MobileDeskActivity.m_ApplicationContext).create();

		dialog.setTitle(title);
		dialog.setMessage(message);

		dialog.setButton(AlertDialog.BUTTON_POSITIVE, "Ok", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialogInterface, int i)
			{
				MGlobal.getActivity().dismissCurrentDialog(dialog);

				runnableIfOk.run();
			}
		});

		dialog.setCancelable(false); // disabilito tasto back
		dialog.setCanceledOnTouchOutside(false); // disabilito click dal touchscreen fuori dal dialog

		// visualizzo il dialog
		MGlobal.getActivity().showCurrentDialog(dialog);
	}

	// nascondo la tastiera sullo schermo
	public void hideSoftKeyboard()
	{
		// Does nothing until a canvas exists, because the canvas window token is needed.
		if (MGlobal.m_Canvas != null)
		{
			InputMethodManager inputMngr = (InputMethodManager) MobileDeskActivity.m_ApplicationContext.getSystemService(Context.INPUT_METHOD_SERVICE);
			inputMngr.hideSoftInputFromWindow(MGlobal.m_Canvas.getWindowToken(), 0);
		}
	}

	// nascondo la tastiera della view indicata
	public void hideSoftKeyboard(View view)
	{
		// The view must be attached to a window for its token to refer to one.
		InputMethodManager inputMngr = (InputMethodManager) MobileDeskActivity.m_ApplicationContext.getSystemService(Context.INPUT_METHOD_SERVICE);
		inputMngr.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	// mostro la tastiera sullo schermo
	public void showSoftKeyboard()
	{
		if (MGlobal.m_Canvas != null)
		{
			InputMethodManager inputMngr = (InputMethodManager) MobileDeskActivity.m_ApplicationContext.getSystemService(Context.INPUT_METHOD_SERVICE);
			// The canvas takes focus first, because showSoftInput acts on the focused view.
			MGlobal.m_Canvas.requestFocus();

			boolean showSoftInput = inputMngr.showSoftInput(MGlobal.m_Canvas, InputMethodManager.SHOW_FORCED);
			// The three logged values only help diagnose keyboard problems; the method returns
			// nothing.
			MGlobal.writeLog("showSoftInput: " + showSoftInput);

			boolean activeForCanvas = inputMngr.isActive(MGlobal.m_Canvas);
			MGlobal.writeLog("isActive(canvas): " + activeForCanvas);

			boolean activeGeneric = inputMngr.isActive();
			MGlobal.writeLog("isActive: " + activeGeneric);

		}
	}

	// mostro o nascondo la tastiera sullo schermo
	public void toggleSoftKeyboard()
	{
		if (MGlobal.m_Canvas != null)
		{
			InputMethodManager inputMngr = (InputMethodManager) MobileDeskActivity.m_ApplicationContext.getSystemService(Context.INPUT_METHOD_SERVICE);
			// SHOW_FORCED keeps a keyboard opened here from closing automatically.
			inputMngr.toggleSoftInputFromWindow(MGlobal.m_Canvas.getWindowToken(), InputMethodManager.SHOW_FORCED, 0);
		}
	}

	// la visibilita' della tastiera non viene rilevata: ritorna sempre false
	public boolean isSoftKeyboardVisible()
	{
		return false;
	}

	// traccio la finalizzazione nel log
	@Override
	protected void finalize() throws Throwable
	{
		MGlobal.writeLogInFinalize(this);
		super.finalize();
	}

	public void handleException(Throwable ex, Class CallingActivity)
	{
		// The full stack trace is always logged, then appended with a timestamp to exception.log
		// through MFileHandler. A failure to write the file does not propagate.
		String msg = Log.getStackTraceString(ex);

		MGlobal.writeLogAlways(msg);

		try
		{
			MFileHandler.copyStringToFileinSdCard(MLogger.getCurrentTime() + " " + msg, "exception.log");
		}
		catch (Exception e)
		{

		}
	}

	/**
	 * Vertical chooser with a title and two buttons; a press records the choice and then calls the
	 * runnable set by the owner.
	 */
	public class ConnectionChooserView extends LinearLayout
	{
		public static final int USER_CHOICE_BRILERIA = 1;
		public static final int USER_CHOICE_BRILERIA_TEST = 2;
		public static final int USER_CHOICE_PRIVATE = 3;

		private Button referenceButton;
		/**
		 * Stays -1 until a button is pressed.
		 */
		private int userChoice = -1;
		/**
		 * Buttons call this without a null check, so setRunnable must be called before the user
		 * can press anything.
		 */
		private Runnable runnable;

		public ConnectionChooserView(Context context)
		{
			super(context);
			this.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

			// impostare layout verticale
			this.setOrientation(LinearLayout.VERTICAL);

			TextView title = new TextView(context);
			title.setText("Connessione a server");

			Button button1 = new Button(context);
			button1.setText("Acme");
			button1.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					userChoice = USER_CHOICE_BRILERIA;
					runnable.run();
				}
			});

			// la pressione prolungata seleziona la modalita' di test
			button1.setOnLongClickListener(new View.OnLongClickListener()
			{
				@Override
				public boolean onLongClick(View view)
				{
					userChoice = USER_CHOICE_BRILERIA_TEST;
					runnable.run();

					return true;
				}
			});

			Button button2 = new Button(context);
			button2.setText("Privato");
			button2.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					userChoice = USER_CHOICE_PRIVATE;
					runnable.run();
				}
			});

			// The first button serves as the sample for the platform button height read by
			// getAndroidButtonHeight.
			referenceButton = button1;

			this.addView(title);
			this.addView(referenceButton);
			this.addView(button2);
		}

		public int getAndroidButtonHeight()
		{
			// Returns 0 until the view has been laid out.
			return referenceButton.getHeight();
		}

		public int getUserChoice()
		{
			return userChoice;
		}

		public void setRunnable(Runnable runnable)
		{
			this.runnable = runnable;
		}

	}

}
