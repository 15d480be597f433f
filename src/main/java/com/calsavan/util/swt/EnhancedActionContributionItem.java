package com.calsavan.util.swt;

import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.widgets.ToolItem;

/**
 * An enhanced version of ActionContributionItem that sets text on the 
 * specified ToolItem when necessary.  This is useful if the underlying
 * action whose text changes.
 * 
 * @see EnhancedToolBarManager
 */
public class EnhancedActionContributionItem extends ActionContributionItem {

	/**
	 * Null until the manager binds a tool item, and again after that item is disposed.
	 */
	private ToolItem toolItem;
	private final IAction action;
	private final boolean includeText;
	
	/**
	 * Create an instance of EnhancedActionContributionItem
	 * 
	 * @param action The action being contributed
	 * @param includeText Whether or not the action displays with text
	 */
	public EnhancedActionContributionItem(IAction action, boolean includeText) {
		super(action);
		this.action = action;
		this.includeText = includeText;
	}
	
	/**
	 * Set the underlying ToolItem used by this contribution item
	 * 
	 * @param t The ToolItem
	 */
	void setToolItem(ToolItem t) {
		// Rebinding the same item is skipped, so dispose listeners do not pile up on it.
		if (toolItem != t) {
			toolItem = t;
			t.addDisposeListener(new DisposeListener() {
				public void widgetDisposed(DisposeEvent e) {
					toolItem = null;
				}
			});
			// Pushes the action's current text onto the newly bound item.
			update(IAction.TEXT);
		}
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.jface.action.IContributionItem#update(java.lang.String)
	 */
	public void update(String id) {

		super.update(id);
		
		if (includeText && toolItem != null) {
			boolean textChanged = 
				id == null || id.equals(IAction.TEXT);
			if (textChanged) {
				toolItem.setText(action.getText());
			}
		}
	}
}
