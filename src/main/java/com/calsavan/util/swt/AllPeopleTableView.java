package com.calsavan.util.swt;

import org.eclipse.swt.widgets.Composite;

public class AllPeopleTableView extends PersonTableView {

    public AllPeopleTableView(
        Composite parent,
        final boolean useSysImages,
        final int flags) {
        super(parent, useSysImages, flags);

        tableViewer.setContentProvider(
            new AllPeopleContentProvider(false, tableViewer));
        tableViewer.setLabelProvider(
            new PersonTableLabelProvider());

    }

}
