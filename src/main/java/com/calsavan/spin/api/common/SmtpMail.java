/*
 * Collects sender, recipients, subject, text and HTML bodies, and attachments through setters,
 * then sends them as one HTTP POST on its own daemon thread. run adds the body and attachment
 * sizes into a content length and describes the attachments in a header. It then posts an
 * HttpOutputStream with the header pairs and streams the text, then the HTML, then each attachment
 * into it. The outcome is kept in success and exception; sendMail(true) waits so both are final
 * when it returns.
 */
package com.calsavan.spin.api.common;

import HTTPClient.HTTPConnection;
import HTTPClient.HTTPResponse;
import HTTPClient.HttpOutputStream;
import HTTPClient.NVPair;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Vector;

import unnamed.DirectoryConnection;

/**
 *  Send mail via an HTTP POST
 *
 */
public class SmtpMail extends Thread {

    protected static String smtpHost;
    /**
     * Kept in insertion order. run walks this list twice, once to sum sizes and build
     * AttachmentList and once to stream the data, so the streamed bytes follow the order of the
     * header entries.
     */
    protected Vector attachments = new Vector();
    protected static boolean authenticate = false;

    private String senderEmail;
    private String recipEmail;
    private String messageSubject;
    /**
     * Holds the bytes from getBytes() in the platform default charset. The byte length, not the
     * string length, is what goes into textLength.
     */
    private byte[] messageText;
    private byte[] messageHTML;
    /**
     * Holds the last failure caught by sendMail or run. It stays null if neither failed.
     */
    private Exception exception;
    /**
     * Becomes true only on the last step of run, after the server result header equals 200.
     */
    private boolean success = false;

    
    public SmtpMail(){
        super("SmtpMail");
    }

    /** Set the senders address
     * 
     * @param from  senders email address
     */
    public void setFromAddress(String from) {
       senderEmail = from;
    }

    /** Add a recipient for the mail
     * 
     * @param to  recipients email address
     */
    public void addToAddress(String to) {
        // Repeated calls join addresses with "; ". For example, adding "a@x" and then "b@y" gives
        // "a@x; b@y".
        if (recipEmail == null) {
           recipEmail = to;
        } 
        else {
           recipEmail = recipEmail + "; " + to;
        }
    }
    /**
     *  Set the message subject
     * @param subject  messages subject
     */
    public void setSubject(String subject) {
      messageSubject = subject;
    }

    /**
     *  Set the message body as text
     * @param text  message body as text
     */
    public void setBodyText(String text) {
       messageText = text.getBytes();
    }

    /**
     *  Set the message body as HTML text
     * @param text  message body as html text
     */
    public void setBodyHTML(String text) {
       messageHTML = text.getBytes();
    }

    /**
     *  Add an attachment to the mail
     *  
     * @param attachment  Attachment data
     * @param name        Attachment Name
     * @param type        Attachment Content Type
     */
    public void addAttachment(byte[] attachment, String name, String type) {
       // The size is taken from the array length, so the declared size always equals the number of
       // bytes the wrapping stream yields.
       attachments.add(new Attachment(new ByteArrayInputStream(attachment),attachment.length, name, type));
    }
    /**
     *  Add an attachment to the mail
     *  
     * @param is          InputStream with attachment data
     * @param size        Size of attachment data
     * @param name        Attachment Name
     * @param type        Attachment Content Type
     */
    public void addAttachment(InputStream is, long size, String name, String type) {
       // The size must equal the number of bytes the stream actually delivers. It is used in
       // Content-length and AttachmentList before any data is streamed.
       attachments.add(new Attachment(is,size, name, type));
    }


    /**
     *  Send the mail
     *
     */
    public void sendMail(boolean join_thread) {
    	
        try {
            this.setName("Sending mail to " + recipEmail);
            // Daemon status means an unfinished send does not keep the JVM alive on exit.
            this.setDaemon(true);            
            // A Thread can be started only once. A second sendMail on the same object therefore
            // throws IllegalThreadStateException, which is caught below and stored in exception.
            this.start();
            // Without joining, the caller must check getSendMailSuccess later, because run may
            // still be working.
            if(join_thread)this.join();       
        } catch (Exception e) {
            Log.err("SmtpMail","Did not work!");
            Log.err("SmtpMail",e);
            exception = e;
        }    
    }
    public boolean getSendMailSuccess() {
       return success;
    }
    public Exception getSendMailException() {
       return exception;
    }

    public void run() {

       try {
       int contentLength = 0;
       int bodyTextLength = 0;
       int bodyHTMLLength = 0;
       long attachmentLength = 0;

       String attachmentList = new String();

       if (messageText != null) {
          bodyTextLength = messageText.length;
          contentLength += messageText.length;
       }
       if (messageHTML != null) {
          bodyHTMLLength = messageHTML.length;
          contentLength += messageHTML.length;
       }
       if (attachments.size() > 0) {
          Attachment tmpAttachment;
          Enumeration e = attachments.elements();
          while (e.hasMoreElements()) {
             tmpAttachment = (Attachment) e.nextElement();
             attachmentLength += tmpAttachment.getSize();
             contentLength += tmpAttachment.getSize();
             if (attachmentList.length() > 0) {
                // Entries are separated by "?". For example, files of 10 and 20 bytes give
                // "10:a.txt:text/plain?20:b.png:image/png" before encoding.
                attachmentList = attachmentList + "?";
             }
             attachmentList = attachmentList +
                   tmpAttachment.getSize() + ":" +
                   tmpAttachment.getName() + ":" +
                   tmpAttachment.getType();
          }
       }

       // The stream is created with a fixed length. Text 5 bytes, no HTML and one 100-byte
       // attachment make 105, and exactly that many bytes must be written below.
       HttpOutputStream os = new HttpOutputStream(contentLength);
       // The metadata travels as header pairs. textLength and HTMLLength tell the receiver where
       // the text, HTML and attachment bytes divide within the single body.
       NVPair[] nvpairs = {
           new NVPair("METHOD",Integer.toString(25)),
           new NVPair("Content-length",Integer.toString(contentLength)),
           new NVPair("fromAddress",senderEmail),
           new NVPair("toAddress",recipEmail),
           new NVPair("subject",messageSubject),
           new NVPair("textLength",Integer.toString(bodyTextLength)),
           new NVPair("HTMLLength",Integer.toString(bodyHTMLLength)),
           new NVPair("AttachmentList",URLEncoder.encode(attachmentList,"UTF-8"))
       };
       // The target host and port come from the "spin.directory" property, and the connection is
       // opened with the SSL flag true.
       HTTPConnection smc = new DirectoryConnection(TDProperties.getInstance().getLocationProperty("spin.directory"), true);
       if (smc == null)
               throw new Exception("Network connection unavailable. Invitation queued.");
       // Post returns before the body is sent. The parts are then written into os in the same
       // order in which their sizes were summed.
       HTTPResponse rp = smc.Post("/servlet/DirectoryServiceServlet", os, nvpairs);

         if (messageText != null) {
             copy(new ByteArrayInputStream(messageText),os);
         }
         if (messageHTML != null) {
             copy(new ByteArrayInputStream(messageHTML),os);
         }
         if (attachments.size() > 0) {
            Attachment tmpAttachment;
            Enumeration e = attachments.elements();
            while (e.hasMoreElements()) {
               tmpAttachment = (Attachment) e.nextElement();
               Log.dev("SmtpMail:AddingAttachment", tmpAttachment.getName());
               copy(tmpAttachment.getInputStream(),os);
            }
         }

         // Closing os finishes the request body. The result header is read only after this point.
         os.close();
         // The server reports its result in the SpinDirectoryResult header. Any value other than
         // 200 is thrown, caught below and stored in exception.
         if(rp.getHeaderAsInt("SpinDirectoryResult") != 200) {
            throw new Exception("Error: " + rp.getHeaderAsInt("SpinDirectoryResult"));
         }
         success = true;
       } catch (Exception e) {
          Log.err("SmtpMail","Problem sending mail");
          Log.err("SmtpMail",e);
          exception = e;
       }
    }
     /**
      * Copies in 8192-byte chunks until read returns -1. It always closes the input, even on
      * failure, but leaves the output open so later parts can append to it.
      */
     private void copy(InputStream is, OutputStream os)
          throws IOException
      {

          try
          {
              byte[] buf = new byte[8192];
              int len;

              while((len = is.read(buf)) >= 0)
                  os.write(buf, 0, len);

          }
          finally
          {
              try
              {
                  is.close();
              }
              catch(Exception e)
              {
              }
          }
      }

    /**
     * Pairs a data stream with the size, name and type that run puts in AttachmentList. Its stream
     * is read once, when run sends the mail.
     */
    class Attachment {
       InputStream in;
       long size;
       String name;
       String type;

       public Attachment (InputStream in, long size, String name, String type) {
          this.in = in;
          this.size = size;
          this.name = name;
          this.type = type;
       }
       
       public InputStream getInputStream() {
			return in;
		}
		public void setInputStream(InputStream in) {
			this.in = in;
		}
		public long getSize() {
			return size;
		}
		public void setSize(long size) {
			this.size = size;
		}
		public String getName() {
			return name;
		}
		public void setName(String name) {
			this.name = name;
		}
		public String getType() {
			return type;
		}
    }

}
