package unnamed;

import HTTPClient.HTTPResponse;
import HTTPClient.ModuleException;
import HTTPClient.NVPair;

import com.mortbay.HTTP.Handler.Servlet.ServletRequest;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.http.HttpServletRequest;

/**
 * This class is a serializable HTTP message; a wrapper of a message to
 * transfer among selected interconnection layers. The message fields are
 * carried as HTTP headers.
 * 
 */
public class HttpMessage extends Message
{

    // Header names.
    public static final String HEADER_MSG_ID = "MSGID";
    public static final String HEADER_OP_ID = "OPID";
    public static final String HEADER_DST_ID = "DPID";
    public static final String HEADER_SRC_ID = "SPID";
    public static final String HEADER_PROC = "PROC";
    public static final String HEADER_SECURE = "SECD";
    public static final String HEADER_ZIPPED = "ZIPD";
    public static final String HEADER_REQUEST = "RQST";
    public static final String HEADER_REPLY = "RPLS";
    public static final String HEADER_MSG_LEN = "MLEN";
    public static final String HEADER_DATA_LEN = "DLEN";
    public static final String HEADER_MSG_KEY = "MKEY";
    public static final String HEADER_MSG_PKI = "MPKI";
    public static final String HEADER_DATA_MSG = "DMSG";
    public static final String HEADER_CONTENT_LENGTH = "Content-length";
    public static final String HEADER_TACT = "TACT";

    /**
     * Transport Action. Hint to the other machine of what to do after the request
     * has been managed by the other peer.
     */
    private String tact = "";

    public HttpMessage()
    {
        super();
    }

    /**
     * Creates an HttpMessage out of a set of headers
     */
    public HttpMessage(HttpServletRequest req)
    {
        super(0);

        // Any IOException while reading, including a refused MLEN, surfaces as
        // IllegalArgumentException. A missing or non-numeric DLEN header makes Long.parseLong
        // throw NumberFormatException, which is not caught.
        if (!readFrom(req))
            throw new IllegalArgumentException("Request could not be read");
    }

    /**
     * Creates an HttpMessage out of an HTTPResponse object, which is an
     * HTTPClient object.
     */
    public HttpMessage(HTTPResponse resp) throws IOException, ModuleException
    {
        super(0);

        readFrom(resp);
    }

    /**
     * Copies message parameters based on information parsed from other
     * parameters.
     */
    public HttpMessage(Message msg)
    {
        super(0);
        copyFrom(msg);
    }

    /**
     * Creates a reply addressed to the source of this message.
     */
    public Message createReply()
    {
        HttpMessage msg = new HttpMessage();

        // The reply keeps the message id and goes back to the source. replyTo takes the original
        // sender, and this peer becomes both sender and source.
        msg.messageId = messageId;
        msg.destination = source;
        msg.replyTo = sender;
        msg.sender = LOCAL_LOCATION;
        msg.source = LOCAL_LOCATION;
        msg.request = false;

        msg.resolveDestinationInfo();
                
        msg.type = type;

        return msg;
    }

    /**
     * Parses the HTTPResponse into this message.
     * @throws IOException if the response can't be read.
     * @throws ModuleException
     */
    private boolean readFrom(HTTPResponse resp) throws IOException,
        ModuleException
    {
        InputStream inStream = null;

        try
        {
            tact = resp.getHeader(HEADER_TACT);
            messageId = resp.getHeader(HEADER_MSG_ID);

            source = resp.getHeader(HEADER_OP_ID);
            destination = resp.getHeader(HEADER_DST_ID);
            
            sender = resp.getHeader(HEADER_SRC_ID);
            type = resp.getHeader(HEADER_PROC);

            encryptedKey = resp.getHeader(HEADER_MSG_KEY);
            readSignature(resp.getHeader(HEADER_MSG_PKI));
            dataLength = resp.getHeaderAsInt(HEADER_MSG_LEN);
            streamLength = Long.parseLong(resp.getHeader(HEADER_DATA_LEN));

            totalSize = resp.getHeaderAsInt(HEADER_CONTENT_LENGTH);
            // the message data comes in the body: a length the body can't hold is refused
            if (dataLength < 0 || (totalSize >= 0 && dataLength > totalSize))
                throw new IOException("Bad message length " + dataLength);

            // new Boolean(String) is true only for "true", ignoring case, so a missing header
            // gives false.
            encrypted = new Boolean(resp.getHeader(HEADER_SECURE));
            compressed = new Boolean(resp.getHeader(HEADER_ZIPPED));
            request = new Boolean(resp.getHeader(HEADER_REQUEST));
            streaming = new Boolean(resp.getHeader(HEADER_DATA_MSG));

            // The result code is read only for replies.
            if (!request)
                result = resp.getHeaderAsInt(HEADER_REPLY);

            data = new byte[dataLength];

            inStream = resp.getInputStream();

            // read may return fewer bytes than asked for, so the loop runs until dataLength bytes
            // are in. If the body ends early, the rest of data stays zero.
            for (int i = 0; i < dataLength;)
            {
                int re = inStream.read(data, i, dataLength - i);
                if (re == -1)
                    break;
                i = i + re;
            }

            // The stream is handed over only after the message data has been read from it, so it
            // starts at the first byte after the data.
            if (streamLength > 0)
                stream = inStream;
            return true;
        }
        catch (ModuleException ex)
        {
            throw ex;
        }
        catch (IOException ex)
        {
            throw ex;
        }
    }

    /**
     * Parses the HttpServletRequest into this message.
     * @param req
     * @return <code>false</code> if the request could not be read.
     */
    private boolean readFrom(HttpServletRequest req)
    {
        try
        {
            // getHeader returns null for a missing header, so tact and the other string fields may
            // end up null. The tact handlers in HttpTransport test for null.
            tact = req.getHeader(HEADER_TACT);
            messageId = req.getHeader(HEADER_MSG_ID);

            source = req.getHeader(HEADER_OP_ID);
            destination = req.getHeader(HEADER_DST_ID);

            sender = req.getHeader(HEADER_SRC_ID);
            type = req.getHeader(HEADER_PROC);
            encryptedKey = req.getHeader(HEADER_MSG_KEY);
            readSignature(req.getHeader(HEADER_MSG_PKI));

            // getIntHeader returns -1 for a missing header, which the length check below refuses.
            // getContentLength is -1 when the length is unknown, which skips the upper bound.
            dataLength = req.getIntHeader(HEADER_MSG_LEN);
            streamLength = Long.parseLong(req.getHeader(HEADER_DATA_LEN));
            totalSize = req.getContentLength();
            // the message data comes in the body: a length the body can't hold is refused
            if (dataLength < 0 || (totalSize >= 0 && dataLength > totalSize))
                throw new IOException("Bad message length " + dataLength);

            encrypted = new Boolean(req.getHeader(HEADER_SECURE));
            compressed = new Boolean(req.getHeader(HEADER_ZIPPED));
            request = new Boolean(req.getHeader(HEADER_REQUEST));
            streaming = new Boolean(req.getHeader(HEADER_DATA_MSG));

            if (!request)
                result = req.getIntHeader(HEADER_REPLY);

            data = new byte[dataLength];

            InputStream inStream = req.getInputStream();
            for (int i = 0; i < dataLength;)
            {
                int re = inStream.read(data, i, dataLength - i);
                if (re == -1)
                    break;
                i = i + re;
            }

            // Unlike the HTTPResponse version, a positive DLEN also forces streaming to true here.
            if (streamLength > 0)
            {
                stream = inStream;
                streaming = true;
            }

            // The request must be the imported ServletRequest class. Any other type throws
            // ClassCastException, which is not caught.
            setSocket(((ServletRequest) req).getRequestSocket());

            return true;
        }
        catch (IOException ex)
        {
            return false;
        }
    }

    public NVPair[] getHeaders()
    {
        // Header names must match both readFrom methods: OPID carries source, SPID the sender and
        // DPID the destination. MPKI is null when there is no signer.
        NVPair[] nvPair =
            {
                new NVPair(HEADER_MSG_ID, messageId),
                new NVPair(HEADER_OP_ID, source), new NVPair(HEADER_DST_ID,
                    destination), new NVPair(HEADER_SRC_ID, sender),
                new NVPair(HEADER_PROC, type),
                new NVPair(HEADER_MSG_LEN, Integer.toString(dataLength)),
                new NVPair(HEADER_DATA_LEN, Long.toString(streamLength)),
                new NVPair(HEADER_REQUEST, new Boolean(request).toString()),
                new NVPair(HEADER_ZIPPED, new Boolean(compressed).toString()),
                new NVPair(HEADER_SECURE, new Boolean(encrypted).toString()),
                new NVPair(HEADER_DATA_MSG, new Boolean(streaming).toString()),
                new NVPair(HEADER_MSG_KEY, encryptedKey),
                new NVPair(HEADER_MSG_PKI, (signer != null && signer.length() > 0) ? signer + "|" + signature : null),
                new NVPair(HEADER_REPLY, Integer.toString(result)),
                new NVPair(HEADER_CONTENT_LENGTH, Long.toString(getTotalLength())),
                new NVPair(HEADER_TACT, tact) };
        return nvPair;
    }

    // signer and signature of an encrypted message (MessageSecurity): "signer|signature"
    private void readSignature(String pki)
    {
        // indexOf > 0 requires a non-empty signer. Without a '|' after the first character, the
        // old signer and signature stay. The split is at the first '|', so the signature may
        // contain more of them.
        if (pki != null && pki.indexOf('|') > 0)
        {
            signer = pki.substring(0, pki.indexOf('|'));
            signature = pki.substring(pki.indexOf('|') + 1);
        }
    }

    public void setTact(String tact)
    {
        this.tact = tact;
    }

    public String getTact()
    {
        return tact;
    }

    /**
     * Returns the data of this message as a string, or null without data.
     */
    public String getContent()
    {
        if (data == null)
            return null;
        // Decoded with the platform default charset.
        return new String(data);
    }

    public void markRelayed()
    {
        super.markRelayed();
        // prepareFlip skips relayed messages, so a relayed message leaves with an empty tact
        // unless one is set again.
        tact = "";
        if (stream != null)
            stream = new SourceStream(stream);
    }
}
