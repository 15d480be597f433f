/*
 * Drives the update flow. Creating the wizard marks an update as running and takes the client
 * offline before any page appears. An info page is followed by a download page fed with the
 * installer size and stream. Finish is allowed once the download page is complete; it launches the
 * installer from the setup folder, closes every shell and shuts the application down. Cancel asks
 * for confirmation, then cancels the download and leaves the client running offline.
 */
package unnamed;

import com.calsavan.spin.Spin;
import com.calsavan.spin.api.common.Brand;
import com.calsavan.spin.api.common.Log;
import com.calsavan.util.swt.DisplayUtils;

import java.io.File;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Shell;

public class UpgradeProcessorWizard extends Wizard {

   String newVersion;
   int major,minor,build;
   long size;
       InputStream is;
       UpgradeInfoPage info;
       UpgradeDownloadPage download;
       private static Thread worker;

   /**
    * Static, so shared by all instances: set true by the constructor and back to false only at the
    * end of performFinish.
    */
   private static boolean running=false;
       private boolean cancelConfirmed;
   boolean finished=false;
    
    /**
     * Services stop here, so merely creating the wizard takes the client offline even if the
     * update is later cancelled.
     */
    public UpgradeProcessorWizard(String newVersion, long size, InputStream is){
        running=true;
        this.newVersion=newVersion;
        this.size=size;
        this.is=is;
        stopServices();
    }
    public void addPages(){
        
        setWindowTitle(Brand.getName()+" "+ "update");
        try {
            
            // The default page image comes from images/Logo.bmp under the working directory; a
            // malformed URL is only logged and the pages are still added.
            setDefaultPageImageDescriptor(ImageDescriptor.createFromURL(new URL("file:" + System.getProperty("user.dir")
                    + File.separator + "images" + File.separator + "Logo.bmp")));
            getShell().setImages(DisplayUtils.getApplicationIcons());
        } catch (MalformedURLException e) {
            Log.err("UpgradeProcessorWizard:addPages:Problems loading images", e);
        }
        
        // The info page receives a fixed current-version string and the new version.
        info=new UpgradeInfoPage(Brand.getName()+" "+"update information", "1.00.1000",newVersion);
        if(info==null){
System.out.println("Information page null");
		        }
         addPage(info);
        
        
        
        // The download page receives the size and stream given to the constructor.
        download=new UpgradeDownloadPage("Download "+Brand.getName()+" update", size,is);
        if(download==null) System.out.println("downloadPage null");
        addPage(download);

        
       
        
    }
    public boolean performFinish()
    {
    	String file = null;
    	// The installer depends on the platform: a brand-named .pkg on Mac, setup.exe elsewhere,
    	// both under setup in the working directory.
    	if (Spin.onMac) {
    		 file=System.getProperty("user.dir") + File.separator + "setup" + File.separator + Brand.getName() + "Install.pkg";
    	}
    	else {
    		file=System.getProperty("user.dir") + File.separator + "setup" + File.separator + "setup.exe";
    	}
        
        // A failed launch shows an error dialog, and shutdown goes ahead either way.
        boolean launched=Program.launch(file);
        if(!launched)
            MessageDialog.openError(null, "FATAL ERROR", "Couldn't launch "+file);
        
        Shell[] shells=DisplayUtils.checkoutGlobalDisplay().getShells();
        // Each shell is closed inside its own try, so one failing close doesn't stop the rest.
        for(int i=0;i<shells.length;i++){
            try{
                if(shells[i]!=null && !shells[i].isDisposed()){
			        Log.dev("UpgradeProcessor:dispaly", "Close Shell: "+shells[i].getText());
			        shells[i].close();
                }
            }catch(Throwable t){
                Log.err("Problems closing a shell...", t);
            }
        }
        Spin.shutdown();
        running=false;
         return true;
    }
    public boolean performCancel()
    {
        final Shell finalshell=getShell();
            // syncExec runs the confirmation on the display thread and waits, so cancelConfirmed
            // is set before it is read below.
            getShell().getDisplay().syncExec(new Runnable(){
                    public void run()
                    {
                             
                            cancelConfirmed=MessageDialog.openConfirm(finalshell,"Validate Cancel",Brand.getName()+" won't update at this time and will continue to run in \"Standalone Mode\" until you restart the application.");
                    }
            });
                
                // Only a confirmed cancel stops the download; returning false keeps the wizard
                // open.
                if(cancelConfirmed){
                        download.cancel();
                    return super.performCancel();
                } else return false;
    }
    public boolean canFinish(){
        // Finish is enabled exactly when the download page reports itself complete.
        return download.isPageComplete();
    }
    /**
     * Splits a dotted version into three ints, e.g. "2.1.305" gives major 2, minor 1, build 305;
     * any other number of parts throws, and so does a non-numeric part.
     */
    private void parseVersion(String v) throws Exception {
        String[] parts=v.split("\\.");
        if(parts.length!=3){
            throw new Exception("Bad version format: "+v);
        }
        major=Integer.parseInt(parts[0]);
        minor=Integer.parseInt(parts[1]);
        build=Integer.parseInt(parts[2]);
		
    }
       private void stopServices()
       {
           // Takes every person offline, then disables HTTP transport jobs, then stops TDServer.
           PersonManager.getInstance().goOfflineAll();
               HttpTransportJob.setNetworkingEnabled(false);
           TDServer.stopServer();
       }
}
