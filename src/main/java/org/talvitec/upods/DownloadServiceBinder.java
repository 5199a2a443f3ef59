/*
 * Hands the bound DownloadService to clients; onBind fills it in.
 */
package org.talvitec.upods;

import android.os.Binder;

public class DownloadServiceBinder extends Binder{
	
	public DownloadService downloadService = null;

}
