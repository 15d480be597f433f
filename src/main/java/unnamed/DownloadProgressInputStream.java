package unnamed;

import com.calsavan.spin.api.ui.UserInterfaceMessenger;

import java.io.InputStream;

public class DownloadProgressInputStream extends ProgressInputStream 
{	
    /* Identifier sent along with the progress messages. */
    protected String resourceName;

	public DownloadProgressInputStream( InputStream input, long totalSize, String resourceName)
	{
		super( input, totalSize );
		this.resourceName = resourceName;
	}

	/**
     * Signal that the download has finished.
     */
	protected void onFinished()
	{
    	if(!finished){
			UserInterfaceMessenger.sendUIMessage( 1045, resourceName + "|" + percentComplete );
		}
		finished = true;
	}

    /**
     * Signal that data is being downloaded.
     */
    protected void onProgress() 
	{
    	UserInterfaceMessenger.sendUIMessage( 1040, resourceName + "|" + percentComplete );
    }

    /**
     * Signal that download has started.
     */
    protected void onStart() 
	{
		started = true;
    	UserInterfaceMessenger.sendUIMessage( 1030, resourceName );
    }		
    
}
