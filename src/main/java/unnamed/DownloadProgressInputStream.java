package unnamed;

import com.calsavan.spin.api.ui.UserInterfaceMessenger;

import java.io.InputStream;

/**
 * Turns progress of the wrapped stream into UI messages; progress and finish messages carry
 * resourceId and percentComplete joined by "|".
 */
public class DownloadProgressInputStream extends ProgressInputStream 
{	
    /* Identifier sent along with the progress messages. */
    protected String resourceId;

	public DownloadProgressInputStream( InputStream input, long totalSize, String resourceId)
	{
		super( input, totalSize );
		this.resourceId = resourceId;
	}

	/**
     * Signal that the download has finished.
     */
	protected void onFinished()
	{
    	// The finished flag makes the finish message go out at most once, even when onFinished is
    	// called again.
    	if(!finished){
			UserInterfaceMessenger.sendUIMessage( 1045, resourceId + "|" + percentComplete );
		}
		finished = true;
	}

    /**
     * Signal that data is being downloaded.
     */
    protected void onProgress() 
	{
    	UserInterfaceMessenger.sendUIMessage( 1040, resourceId + "|" + percentComplete );
    }

    /**
     * Signal that download has started.
     */
    protected void onStart() 
	{
		started = true;
    	UserInterfaceMessenger.sendUIMessage( 1030, resourceId );
    }		
    
}
