/*
 * Table view that fills its superclass-created tableViewer from an AllPeopleContentProvider that
 * leaves out the current user, labelling rows with PersonTableLabelProvider.
 */
package com.calsavan.util.swt;

import org.eclipse.swt.widgets.Composite;

public class AllPeopleTableView extends PersonTableView {

    public AllPeopleTableView(
        Composite parent,
        final boolean checkboxes,
        final int border) {
        super(parent, checkboxes, border);

        tableViewer.setContentProvider(
            new AllPeopleContentProvider(false, tableViewer));
        tableViewer.setLabelProvider(
            new PersonTableLabelProvider());

    }

}
