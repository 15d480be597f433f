package unnamed;

import HTTPClient.NVPair;

import com.calsavan.spin.api.common.Log;
import com.calsavan.util.StreamUtilities;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Receiving end of the messages that peers post to
 * /servlet/NetworkMessageServlet: the message is read from the request and
 * processed by the transport, and the reply is written back in the response.
 * A request with PING=true only keeps the connection alive.
 */
public class NetworkMessageServlet extends HttpServlet {

	protected void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		if (isPing(request)) {
			response.setStatus(HttpServletResponse.SC_OK);
			response.setContentLength(0);
			return;
		}
		super.doGet(request, response);
	}

	protected void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		if (isPing(request)) {
			doGet(request, response);
			return;
		}

		HttpMessage message;
		try {
			message = new HttpMessage(request);
		} catch (RuntimeException e) {
			Log.err("NetworkMessageServlet", "Unreadable message from " + request.getRemoteAddr() + ": " + e);
			response.sendError(HttpServletResponse.SC_BAD_REQUEST);
			return;
		}

		HttpMessage reply = (HttpMessage) Transport.getInstance().transport.process(message);
		if (reply == null) {
			response.setStatus(HttpServletResponse.SC_NO_CONTENT);
			return;
		}

		NVPair[] headers = reply.getHeaders();
		for (int i = 0; i < headers.length; i++) {
			if (headers[i].getValue() != null
					&& !HttpMessage.HEADER_CONTENT_LENGTH.equalsIgnoreCase(headers[i].getName())) {
				response.setHeader(headers[i].getName(), headers[i].getValue());
			}
		}
		response.setHeader(HttpMessage.HEADER_CONTENT_LENGTH, Long.toString(reply.getTotalLength()));
		response.setStatus(HttpServletResponse.SC_OK);

		reply.signalSent();
		OutputStream out = response.getOutputStream();
		if (reply.getDataLength() > 0) {
			out.write(reply.getData(), 0, reply.getDataLength());
		}
		if (reply.getStreamLength() > 0 && reply.getStream() != null) {
			StreamUtilities.copy(reply.getStream(), out, reply.getStreamLength());
		}
		out.flush();
		reply.signalDone();
		// a connection kept as flipped connection may now carry our requests
		if (message.getConnection() != null) {
			message.getConnection().releaseNotifyLock();
		}
	}

	private boolean isPing(HttpServletRequest request) {
		String query = request.getQueryString();
		return query != null && query.indexOf("PING=true") != -1;
	}
}
