/*
 * Background thread that sends the WorkerThread's current variables to the server as status
 * reports. It waits on the WorkerThread's monitor until it is notified or 30 seconds pass, then
 * takes a snapshot of the variables under that lock. It skips the report when no link or server
 * URL is set, when the server address names GM_Factory or FW_Upgrade, or while a web config pause
 * is active.
 */
package torletro;

public class StatusProcessor extends Thread {
	WorkerThread wt;
	private boolean stop = false;

	/** true if we're waiting for a web config from the server */

	public static boolean pausingForWebConfig = false;

	StatusProcessor(WorkerThread wt) {
		this.wt = wt;
	}

	public void stopProcessing() {
		stop = true;
		// The notify wakes run from its wait, so it sees stop at once instead of after up to 30
		// seconds.
		synchronized (wt) {
			wt.notify();
		}
	}

	@Override
	public void run() {
		while (!stop) {
			try {
				byte[] status;
				synchronized (wt) {
					wt.wait(30000L);
					if (stop) {
						return;
					}
					status = wt.getCurrentVariables();
				}

				if ((wt.currentLinkID == null) || (TorleTro.serverURL == null)) {
					continue;
				}
				TorleTroClient webService = new TorleTroClient(null, wt.currentLinkID);
				String addr = webService.getCurrentServerAddress();
				if (addr.contains("GM_Factory")) {
					continue;
				}
				if (addr.contains("FW_Upgrade")) {
					continue;
				}

				if (pausingForWebConfig) {
					continue;
				}
				if (wt.currentLinkID != null) {

					int result = webService.sendStatusReport(status);
					// Reply 240 sets the pause flag, and nothing in this class clears it, so later
					// reports are skipped until other code resets the flag.
					if (result == 240) {
						pausingForWebConfig = true;
						KeySessionHandler.needsWebConfig = true;
					} else if (result == 241) {
						TorleTro.needsDedicatedKeyForVault = false;
					} else if (result == 242) {
						TorleTro.needsDedicatedKeyForVault = true;
						wt.uiHandler.postStatus(AppRenderer.instance.render("status.vault.presentDedicatedkey"));
					}
					webService.closeIdleConnection();
					webService = null;
				}
			} catch (InterruptedException ioe) {
				System.out.println("StatusProcessor I was interrupted! " + ioe);
			}

			/* Make sure we catch anything */
			catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}
}
