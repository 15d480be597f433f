package com.calsavan.util.swt;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

/**
 * An enhanced version of ToolBarManager that displays text for buttons in the tool bar.
 * If the specify text, tool tip, and description on the Action class the result will be
 * that they appear in the toolbar next to the icons that are already there.
 * 
 * @see EnhancedActionContributionItem
 */
public class EnhancedToolBarManager extends ToolBarManager {
	
	/**
	 * Null until createControl runs; until then the setup methods do nothing.
	 */
	private ToolBar toolBar;

	/**
	 * Create an instance of our ContributionManager subclass with a default style
	 * of SWT.FLAT.
	 */
	public EnhancedToolBarManager() {
		super(SWT.FLAT);
	}
	
	/**
	 * Add an action to this manager. Include text to display next to
	 * the action icon.
	 * 
	 * @param action The action to add to the toolbar
	 * @param includeText Whether or not to display text next to the icon
	 */
	public void add(IAction action, boolean includeText) {
		EnhancedActionContributionItem item =
			new EnhancedActionContributionItem(action, includeText);
		super.add(item);
		// Binds only if a tool item for this contribution already exists; otherwise the next
		// update(boolean) or createControl binds it.
		setupContributionItem(item);
	}
	
	/**
	 * Add an action under the specified group id
	 * 
	 * @param groupId The id that this group is added under
	 * @param action The action contribution to add to the toolbar
	 * @param includeText Whether or not to display text next to the icon
	 */
	public void appendToGroup(String groupId, IAction action, boolean includeText) {
		EnhancedActionContributionItem item =
			new EnhancedActionContributionItem(action, includeText);
		super.appendToGroup(groupId, item);
		setupContributionItem(item);
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.jface.action.IContributionManager#update(boolean)
	 */
	public void update(boolean force) {
		super.update(force);
		// The superclass update can create new tool items, so every enhanced item is rebound after
		// it.
		setupContributionItems();
	}
	
	public ToolBar createControl(Composite parent) {
		toolBar = super.createControl(parent);
		setupContributionItems();
		return toolBar;
	}
	
	/**
	 * Set up a contribution item to display text in the toolbar.
	 * 
	 * @param citem The contribution item to set up
	 */
	private void setupContributionItem(EnhancedActionContributionItem citem) {
		if (toolBar != null) {
			ToolItem[] items = toolBar.getItems();
			for (int i = 0; i < items.length; i++) {
				ToolItem ti = items[i];
				Object data = ti.getData();
				// ActionContributionItem stores itself as its tool item's data, and the match is
				// made on that.
				if (data == citem) {
					citem.setToolItem(ti);
					return;
				}					
			}
		}
	}
	
	/**
	 * Set up all contribution items to display text in the toolbar.
	 */
	private void setupContributionItems() {
		if (toolBar != null) {
			ToolItem[] items = toolBar.getItems();
			for (int i = 0; i < items.length; i++) {
				ToolItem ti = items[i];
				Object data = ti.getData();
				// Tool items from other contribution types are left alone.
				if (data instanceof EnhancedActionContributionItem) {
					EnhancedActionContributionItem eci = 
						(EnhancedActionContributionItem)data;
					eci.setToolItem(ti);
				}
			}
		}
	}
}
