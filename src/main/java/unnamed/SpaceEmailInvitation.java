/*
 * Builds and sends an invitation email for a space. The constructor gathers everything at once:
 * the space name and description, the sender's name and address, a comma-separated list of member
 * aliases, URLs from TDProperties, the invite link and the subject. Last of all it loads the body
 * from a classpath template chosen by the kind of invite. The subject and body are filled with
 * MessageFormat from the same ordered fields, so loadBody must run after those fields are set.
 * send() then mails the prepared subject and body, with the binary attachment if one was set
 * beforehand.
 */
package unnamed;

import com.calsavan.spin.api.common.Log;
import com.calsavan.spin.api.common.MetaData;
import com.calsavan.spin.api.common.SmtpMail;
import com.calsavan.spin.api.common.TDProperties;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.StringTokenizer;

public class SpaceEmailInvitation {
    protected String downloadUrl = "";
    protected String instructionsUrl = "";
    protected String informationUrl = "";
    protected Space space;
    protected String spaceId;
    protected String personId;
    protected String senderAddress;
    protected String recipientAddress;
    protected byte[] attachment;
    protected String senderName;
    protected String spaceName;
    protected String description;
    protected String memberList;
    protected String subject;
    protected String body;
    protected String inviteUrl;
    protected boolean userInvite;

    /**
     * @param personId    id of the person sending the invitation
     * @param userAddress email address of the person being invited
     */
    public SpaceEmailInvitation(String spaceId, String personId, String userAddress, String inviteKey, boolean userInvite) {
        try {
            this.space = SpaceManager.getInstance().getSpace(spaceId);
            this.spaceName = URLDecoder.decode(this.space.getEncodedName(), "UTF-8");
        } catch (Exception e) {
            Log.err("SpaceEmailInvitation", "Problem retrieving spaceName for email invite");
            Log.err("SpaceEmailInvitation", e);

            this.spaceName = "";
            // If the space or its name can't be loaded, the constructor stops here, so spaceId,
            // the recipient, the sender, the subject and the body all stay unset.
            return;
        }

        try {
            MetaData objInfo = new MetaData();
            SpinResourceManager.getInstance().loadSpaceResourcesByType(spaceId, "objinfo", objInfo);
            // The first key of the loaded objinfo entries is taken as the resource id. If nothing
            // loads or the description is absent, the catch below sets an empty description.
            String resourceId = (String) objInfo.keys().nextElement();
            SpinResourceManager.getInstance().fillResourceData(resourceId, objInfo);

            this.description = URLDecoder.decode((String) objInfo.get("description"), "UTF-8");
        } catch (Exception e) {
            Log.err("SpaceEmailInvitation", "Problems retrieving objective description for invitation");
            this.description = "";
        }

        this.spaceId = spaceId;
        this.personId = personId;
        this.recipientAddress = userAddress;
        this.userInvite = userInvite;

        Person person = PersonManager.getInstance().getPerson(personId);
        // An empty username falls back to the email address as the display name.
        this.senderName = person.getUsername().length() > 0 ? person.getUsername() : person.getEmail();
        this.senderAddress = person.getEmail();

        // Needs spaceId to be set above, because loadMemberList looks the space up again by that
        // field.
        this.loadMemberList();

        try {
            TDProperties props = TDProperties.getInstance();
            this.downloadUrl = props.getProperty("spin.download.url");
            this.instructionsUrl = props.getProperty("spin.instructions.url");
            this.informationUrl = props.getProperty("spin.information.url");

            // A key of the form ENCRYPTED#value is reduced to value. A key whose first token is
            // anything else is used whole, so abc#def stays abc#def.
            StringTokenizer tokens = new StringTokenizer(inviteKey, "#");
            String type = tokens.nextToken();
            if (type != null && type.equalsIgnoreCase("ENCRYPTED")) {
                inviteKey = tokens.nextToken();
            }

            this.inviteUrl = "https://" + props.getProperty("InitialPeerContactIPAddress");
            // The invite key and the address are URL-encoded. The host and objective ids are
            // appended as the space returns them.
            this.inviteUrl += "/servlet/thinclient?invite=" + URLEncoder.encode(inviteKey, "UTF-8") + "&host=" + this.space.getHostId() + "&objective=" + this.space.getSpaceId() + "&email=" + (userAddress != null ? URLEncoder.encode(userAddress, "UTF-8") : null);

            // A failure anywhere in this block leaves the fields after it unset, such as inviteUrl
            // and subject, but the body is still loaded.
            this.subject = this.formatSubject(props.getProperty("invite.subject"));
        } catch (Exception e) {
            Log.err("SpaceEmailInvitation", "Problems loading spin properties");
            Log.err("SpaceEmailInvitation", e);
        }

        this.loadBody();
    }

    public void setAttachment(byte[] attach) {
        this.attachment = attach;
    }

    public void send() {
        SmtpMail mail = new SmtpMail();
        mail.setFromAddress(this.senderAddress);
        mail.addToAddress(this.recipientAddress);
        mail.setSubject(this.subject);
        mail.setBodyText(this.body);
        if (this.attachment != null) {
            mail.addAttachment(this.attachment, "invite.spin", "application/octet-stream");
        }
        mail.sendMail(false);
    }

    /**
     * Aliases are joined with commas and no trailing separator, so ids a, b, c give
     * alias(a),alias(b),alias(c). If the space lookup fails, the list is empty.
     */
    protected void loadMemberList() {
        StringBuffer buf = new StringBuffer();
        Enumeration e = null;
        try {
            Space space = SpaceManager.getInstance().getSpace(this.spaceId);
            e = space.getMemberIds();
        } catch (Exception ex) {
            Log.err("SpaceEmailInvitation", "Problem retrieving space for email invite member list");
            Log.err("SpaceEmailInvitation", ex);
        }

        if (e != null) {
            while (e.hasMoreElements()) {
                String id = (String) e.nextElement();
                buf.append(PersonManager.getInstance().getAlias(id));

                if (e.hasMoreElements()) {
                    buf.append(",");
                }
            }

            this.memberList = buf.toString();
        } else {
            this.memberList = "";
        } 
    }

    /**
     * A user invite takes priority. Otherwise a thin-client space gets its own text, and every
     * other space gets the non-user text.
     */
    protected void loadBody() {
        try {
            String filename = null;
            if (this.userInvite) {
                // getResource gives a URL, so its path is decoded, for example %20 back to a
                // space, before it is used as a file name. A missing resource throws, and the
                // outer catch logs it.
                filename = URLDecoder.decode(this.getClass().getResource("/userinvite.txt").getFile(), "UTF-8");
            } else if (this.space.isThinClient()) {
                filename = URLDecoder.decode(this.getClass().getResource("/thinclientinvite.txt").getFile(), "UTF-8");
            } else { 
                filename = URLDecoder.decode(this.getClass().getResource("/nonuserinvite.txt").getFile(), "UTF-8");
            }

            File file = null;
            if (filename != null) {
                file = new File(filename);
            }

            // The template is loaded only when it resolves to a readable file on disk; otherwise
            // body stays null.
            if (file != null && file.canRead()) {
                FileInputStream fis = new FileInputStream(file);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                byte[] ba = new byte[1024];
                int rd;

                try {
                    // Reads in 1024-byte chunks until read returns -1.
                    while ((rd = fis.read(ba)) >= 0) {
                        baos.write(ba, 0, rd);
                    }
                    fis.close();
                    baos.close();

                    // The bytes are decoded with the platform's default charset.
                    this.body = this.formatBody(new String(baos.toByteArray()));
                    return;
                } catch (IOException e) {
                    Log.dev("SpaceEmailInvitation", "Problem reading invite body file: " + file.getName());
                } finally {
                    // The finally block closes both streams again on every path, including after
                    // the return above.
                    fis.close();
                    baos.close();
                } 
            }
        } catch (Exception e) {
            Log.err("SpaceEmailInvitation", "Problem loading body of invite");
            Log.err("SpaceEmailInvitation", e);
        }
    }

    /**
     * Placeholders map by index: {0} sender name, {1} space name, {2} member list, {3} download
     * URL, {4} instructions URL, {5} information URL, {6} description, {7} invite URL. Under
     * MessageFormat rules a single quote in the template starts a quoted section, so a literal
     * apostrophe must be doubled.
     */
    protected String formatBody(String template) {
        String[] params = {
            senderName,
            spaceName,
            this.memberList,
            this.downloadUrl,
            this.instructionsUrl,
            this.informationUrl,
            this.description,
            this.inviteUrl
        };

        String body = MessageFormat.format(template, params);
        return body;
    }

    /**
     * Uses the same indices as formatBody but stops at {6}. The subject has no invite URL, and a
     * {7} would be left in as literal text.
     */
    protected String formatSubject(String template) {
        String[] params = {
            senderName,
            spaceName,
            this.memberList,
            this.downloadUrl,
            this.instructionsUrl,
            this.informationUrl,
            this.description,
        };

        String body = MessageFormat.format(template, params);
        return body;
    }

    public static void main(String[] args) {
    }
}
