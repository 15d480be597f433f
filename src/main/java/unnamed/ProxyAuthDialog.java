/*
 * Modal Swing dialog that asks for a proxy username and password. Components sit at fixed pixel
 * positions in a null layout. OK and Quit each store a result code through setResult and hide the
 * dialog, which lets a blocked show() return so the caller can read getResult, getUsername and
 * getPassword.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

public class ProxyAuthDialog extends JDialog
{
	JPanel contentPanel = new JPanel();
	BorderLayout layout = new BorderLayout();
	JLabel messageLabel = new JLabel();
	JTextField usernameField = new JTextField();
	JPasswordField passwordField = new JPasswordField();
	JLabel usernameLabel = new JLabel();
	JLabel passwordLabel = new JLabel();
	JButton okButton = new JButton();
	JButton quitButton = new JButton();
	public static final int RESULT_OK = 0;
	public static final int RESULT_CANCEL = 1;
	public static final int RESULT_OTHER = 2;
	private String message;
	/**
	 * Defaults to RESULT_CANCEL, so closing the window without a button reads as a cancel.
	 */
	private int result = RESULT_CANCEL;

	public ProxyAuthDialog(Frame owner, String title, String message, boolean modal)
	{
		super(owner, title, modal);
		// Any exception while building is printed and swallowed, leaving the dialog as far as it
		// got.
		try
		{
			this.message = message;
			setSize(400, 200);
			initComponents();
			doLayout();
			pack();

			setLocationRelativeTo(null);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public int getResult()
	{
		return result;
	}

	public String getUsername()
	{
		return usernameField.getText();
	}

	/**
	 * pack sizes the window to this preferred size, so the dialog stays 400 by 200.
	 */
	public Dimension getPreferredSize()
	{
		return new Dimension(400, 200);
	}

	public void setUsername(String username)
	{
		usernameField.setText(username);
	}

	public String getPassword()
	{
		// Copies the field's char array into a new String on each call.
		return new String(passwordField.getPassword());
	}

	public void setPassword(String password)
	{
		passwordField.setText(password);
	}

	void initComponents() throws Exception
	{
		contentPanel.setLayout(layout);
		// With a null layout, each component below needs explicit bounds to appear.
		getContentPane().setLayout(null);

		messageLabel.setHorizontalAlignment(SwingConstants.CENTER);
		messageLabel.setHorizontalTextPosition(SwingConstants.CENTER);
		messageLabel.setText(message);
		messageLabel.setBounds(new Rectangle(0, 0, 390, 35));

		usernameField.setBounds(new Rectangle(103, 52, 181, 24));
		passwordField.setBounds(new Rectangle(103, 94, 181, 24));

		usernameLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		usernameLabel.setHorizontalTextPosition(SwingConstants.RIGHT);
		usernameLabel.setText("Username");
		usernameLabel.setBounds(new Rectangle(12, 56, 90, 24));

		passwordLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		passwordLabel.setHorizontalTextPosition(SwingConstants.RIGHT);
		passwordLabel.setText("Password");
		passwordLabel.setBounds(new Rectangle(16, 97, 86, 24));

		okButton.setHorizontalTextPosition(SwingConstants.CENTER);
		okButton.setText("OK");
		okButton.setBounds(new Rectangle(79, 133, 70, 24));
		
		okButton.addActionListener( new ActionListener() 
		{
		    public void actionPerformed(ActionEvent evt) 
		    {
		        // The result is stored before hide because hiding a modal dialog releases the
		        // thread blocked in show, which reads it next.
		        setResult(ProxyAuthDialog.this, RESULT_OK);
		        ProxyAuthDialog.this.hide();
		    }
		});

		quitButton.setHorizontalTextPosition(SwingConstants.CENTER);
		quitButton.setText("Quit");
		quitButton.setBounds(new Rectangle(192, 133, 70, 24));
		
		quitButton.addActionListener( new ActionListener() 
		{
		    public void actionPerformed(ActionEvent evt) 
		    {
		        setResult(ProxyAuthDialog.this, RESULT_CANCEL);
		        ProxyAuthDialog.this.hide();
		    }
		});

		// The content panel has no children and no bounds set, so it takes up no space.
		getContentPane().add(contentPanel, null);
		getContentPane().add(usernameField, null);
		getContentPane().add(usernameLabel, null);
		getContentPane().add(passwordField, null);
		getContentPane().add(passwordLabel, null);
		getContentPane().add(okButton, null);
		getContentPane().add(quitButton, null);
		getContentPane().add(messageLabel, null);
		getContentPane().doLayout();
	}


	/**
	 * Lets the anonymous listeners set the private result field; returns the stored value.
	 */
	static int setResult(ProxyAuthDialog dialog, int result)
	{
		dialog.result = result;
		return result;
	}
	
}
