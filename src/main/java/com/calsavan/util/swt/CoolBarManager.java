/*
 * Tool bar manager whose flat tool bar sits inside one cool item: createControl builds a CoolBar
 * on the parent, lets the superclass create the tool bar, moves it under the cool bar and sizes
 * the item to fit it.
 */
package com.calsavan.util.swt;

import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.CoolBar;
import org.eclipse.swt.widgets.CoolItem;
import org.eclipse.swt.widgets.ToolBar;

/**
 * A tool bar manager that places its tool bar inside a cool bar.
 */
public class CoolBarManager extends ToolBarManager {


    private CoolBar coolBar;

    public CoolBarManager() {
        super(SWT.FLAT);
    }
    

    public ToolBar createControl(Composite parent) {
        coolBar = new CoolBar(parent, SWT.NONE);
        ToolBar tb = super.createControl(parent);
        // The superclass creates the tool bar as a child of parent, so it is reparented before the
        // CoolItem takes it as its control.
        tb.setParent(coolBar);
        CoolItem item = new CoolItem(coolBar, SWT.DROP_DOWN);
        
        item.setControl(tb);
        
        Point preferred =
            tb.computeSize(SWT.DEFAULT, SWT.DEFAULT);
        // Turns the tool bar's preferred size into the item's full size, including the item's own
        // trim.
        item.setSize(
            item.computeSize(preferred.x, preferred.y)
        );
        
        return tb;
    }

}
