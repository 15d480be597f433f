/*
 * A wizard page that only explains an available update. It shows one wrapped label naming the new
 * version and what Next and Cancel do, and it moves focus to its container each time it is shown.
 */
package unnamed;

import com.calsavan.spin.api.common.Brand;
import com.calsavan.spin.api.common.Log;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;

public class UpgradeInfoPage extends WizardPage {
	
	Composite container;
        String version;
        String newVersion;
	
	public UpgradeInfoPage(String pageName,String v,String nv) {
		// The page name is used as the title as well, with no image.
		super(pageName,pageName,null);
                this.version=v;
                this.newVersion=nv;
				
	}
	
	public void createControl(Composite parent) {
                container = new Composite(parent, SWT.NONE);
                
                // A 3-pixel margin surrounds the label, which is attached only at the top and so
                // keeps its preferred size; its text breaks lines with explicit CRLFs.
                FormLayout fl=new FormLayout();
                fl.marginWidth=3;fl.marginHeight=3;
                container.setLayout(fl);
                Label l=new Label(container,SWT.WRAP);
                l.setText("We have detected a newer version of "+Brand.getName()+" - "+newVersion+".\r\n\r\n"+
									"Press \"Next\" to download the "+Brand.getName()+" update and run the automated\r\n" +
									"updater or \"Cancel\" to continue using " +Brand.getName()+" in \"Standalone\" mode.\r\n\r\n" +
									"Standalone Mode: This means that you can continue to do work locally,\r\n" +
									"but will not be communicating with other "+Brand.getName()+" users.");
                FormData fd=new FormData();
                fd.top=new FormAttachment(0,0);
                l.setLayoutData(fd);
                // JFace shows a wizard page only through the control set here.
                setControl(container);
                
		// Only Show is registered, so the switch handles just that case: it logs and gives the
		// container focus.
		container.addListener(SWT.Show, new Listener(){
			public void handleEvent(Event e) {
				switch(e.type){
				case SWT.Show: 
                                        Log.dev("UpgradeWizardProcessor:ShowInfoPage", "Displaying Info Page");
					container.setFocus();
					break;
				}
			}
		});
                
	}
	public void setVisible(boolean yn) {
		super.setVisible(yn);
	}

}
